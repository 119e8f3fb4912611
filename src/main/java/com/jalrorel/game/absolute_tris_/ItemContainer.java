/*
 * A dialog form whose items are the child views of contentLayout, each view's tag pointing back to
 * its FormItem. Constructor items are appended in array order, and a null array gives an empty
 * form.
 */
package com.jalrorel.game.absolute_tris_;

public final class ItemContainer extends DialogForm {

	public ItemContainer(String title, FormItem[] formItems) {
		setTitle(title);
		if (formItems != null) {
			for (int i = 0; i < formItems.length; i++) {
				addItem(formItems[i]);
			}
		}
	}

	/**
	 * Compares tags by identity, so a distinct but equal FormItem is not found.
	 */
	private boolean containsItem(FormItem fi) {
		int count = contentLayout.getChildCount();
		int i = 0;
		while (i < count) {
			Object f = contentLayout.getChildAt(i).getTag();
			if (f != fi) {
				i++;
			} else {
				return true;
			}
		}
		return false;
	}

	public final int getItemCount() {
		return contentLayout.getChildCount();
	}

	/**
	 * Appends at the end and throws on null or an item already present. It marks this form as
	 * owner and returns the new index, for example 2 when two items existed.
	 */
	public final int addItem(FormItem fi) {
		int pos = contentLayout.getChildCount();
		if (fi == null) {
			throw new NullPointerException();
		} else if (pos < 0 || pos > contentLayout.getChildCount()) {
			throw new IndexOutOfBoundsException();
		} else if (containsItem(fi)) {
			throw new IllegalStateException();
		} else {
			fi.owner = this;
			contentLayout.addView(fi.getContainer(), pos);
			return contentLayout.getChildCount() - 1;
		}
	}

	public final void removeItem(int pos) {
		if (pos < 0 || pos >= contentLayout.getChildCount()) {
			throw new IndexOutOfBoundsException();
		} else if (pos < 0 || pos >= contentLayout.getChildCount()) {
			throw new IndexOutOfBoundsException();
		} else {
			FormItem fi = (FormItem) contentLayout.getChildAt(pos).getTag();
			// Ownership is cleared only if this form holds it.
			if (fi.owner == this) {
				fi.owner = null;
			}
			contentLayout.removeView(fi.getContainer());
		}
	}

	public final void setItemListener(LoginForm lf) {
		parentForm = lf;
	}
}
