/*
 * Builds anti-aliased text paints from face, style and size and caches each combination, so later
 * getFont calls return the same object. Drawing code sets color and alignment on that shared
 * paint, so those settings carry between uses.
 */
package com.jalrorel.game.absolute_tris_;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TextFont {
	
	private static final Hashtable cache = new Hashtable();
	/**
	 * Medium size is the default paint text size plus 8, with small and large 2 pixels either
	 * side.
	 */
	private final static int baseSize = (int) (new Paint(Paint.ANTI_ALIAS_FLAG).getTextSize() + 8);
	private final static int smallSize = baseSize - 2, largeSize = baseSize + 2;
	
	private static String lastKey = null;
	private static String defaultKey = "0";
	
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// face 32 is monospace; style bits: 1 bold, 2 italic, 4 underlined; size 8 is small, 16 is large
	private TextFont(final int face, final int style, final int size) {
		Typeface typeface = null;
		if (face == 32) {
			typeface = Typeface.MONOSPACE;
		} else {
			typeface = Typeface.DEFAULT;
		}
		int fontStyle = 0;
		if ((style & 1) != 0) {
			fontStyle |= Typeface.BOLD;
		}
		if ((style & 2) != 0) {
			fontStyle |= Typeface.ITALIC;
		}
		paint.setTypeface(Typeface.create(typeface, fontStyle));
		if ((style & 4) != 0) {
			paint.setUnderlineText(true);
		}
		// Size 0 keeps the medium size.
		int textSize = TextFont.baseSize;
		if (size == 8) {
			textSize = smallSize;
		} else if (size == 16) {
			textSize = largeSize;
		}
		
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
	}

	public static TextFont getDefault() {
		return getFont(0, 0, 0);
	}

	public static TextFont getFont(final int face, final int style, final int size) {
		// Only styles 0 to 7 and sizes 0, 8 and 16 are accepted; face is not checked.
		if (style < 0 || style > 7 || (size != 8 && size != 0 && size != 16)) {
			throw new IllegalArgumentException();
		}
		// Style bits, size and face never overlap (size uses bits 8 and 16, the faces 32 and 64),
		// so their sum is a unique cache key, e.g. bold large is 17.
		final int fontFlags = (style | face) | size;
		lastKey = fontFlags != 0 ? String.valueOf(fontFlags) : defaultKey;
		TextFont f = (TextFont) cache.get(lastKey);
		if (f == null) {
			f = new TextFont(face, style, size);
			cache.put(lastKey, f);
		}
		return f;
	}

	public final int charWidth(final char ch) {
		return stringWidth(new String(new char[]{ch}));
	}

	public final int stringWidth(final String s) {
		
		return (int) paint.measureText(s);
	}

	/**
	 * Adds 8 to the text size, so a medium font reports the default paint size plus 16.
	 */
	public final int getHeight() {
		return (int) paint.getTextSize() + 8;
	}
}
