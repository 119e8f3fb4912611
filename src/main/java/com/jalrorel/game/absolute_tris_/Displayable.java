/*
 * Base screen type whose hooks do nothing and whose size queries return 0. It keeps a title and a
 * command listener, and addCommand only rejects null.
 */
package com.jalrorel.game.absolute_tris_;

public abstract class Displayable {
	protected String title = null;
	protected CommandListener listener = null;

	public void addCommand(final Command cmd) {
		if (cmd == null) {
			throw new NullPointerException();
		}
	}

	public void setListener(final CommandListener lis) {
		listener = lis;
	}

	protected void sizeChanged(int w, int h) {}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public void setTitle(final String s) {
		title = s;
	}

	protected void showNotify() {}

	protected void hideNotify() {}
}
