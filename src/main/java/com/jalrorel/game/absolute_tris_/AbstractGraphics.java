/*
 * Base drawing surface holding the state its drawing calls share: a Paint for color and fill
 * style, a TextFont for text, and an origin. Its drawing and clip methods only log a debug message
 * and draw nothing, and the clip getters return 0, so a subclass such as CanvasGraphics overrides
 * them to render. setColor and setFont are final and behave the same for every subclass.
 */
package com.jalrorel.game.absolute_tris_;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class AbstractGraphics
{
	/**
	 * One matrix is shared by every instance. applyOrientation resets it before building a
	 * transform, so nothing carries over from an earlier call.
	 */
	protected static Matrix scratchMatrix = new Matrix();
	protected Paint paint = new Paint();
	protected int originX = 0;
	protected int originY = 0;
	protected TextFont font = TextFont.getDefault();

	protected AbstractGraphics() {
	}

	/**
	 * Rebuilds the matrix from an orientation code. Codes 1, 2, 4 and 7 first mirror horizontally.
	 * Then 5 and 7 rotate 90 degrees, 1 and 3 rotate 180, and 4 and 6 rotate 270. Code 0 leaves
	 * the identity, so 7 mirrors and then turns 90 degrees.
	 */
	protected static void applyOrientation(Matrix matrix, int orientation) {
		matrix.reset();
		if (orientation != 0) {
			if (orientation == 2 || orientation == 7 || orientation == 1 || orientation == 4) {
				matrix.preScale(-1.0f, 1.0f);
			}
			if (orientation == 5 || orientation == 7) {
				matrix.postRotate(90.0f);
			} else if (orientation == 3 || orientation == 1) {
				matrix.postRotate(180.0f);
			} else if (orientation == 6 || orientation == 4) {
				matrix.postRotate(270.0f);
			}
		}
	}

	public int getClipX() {
		Log.d("ABSTR_GRAPHX", "empty getClipX()");
		return 0;
	}

	public final void setColor(int RGB) {

		// Forces the alpha byte to 0xFF so a 24-bit RGB value draws opaque; 0x00FF00 becomes
		// 0xFF00FF00.
		RGB |= -16777216;

		paint.setColor(RGB);
	}

	public void clipRect(int x, int y, int width, int height) {
		Log.d("ABSTR_GRAPHX", "empty clipRect");
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		Log.d("ABSTR_GRAPHX", "empty drawRoundRect");
	}

	public final void setFont(TextFont font) {
		// A null font falls back to the default font rather than being stored.
		if (font == null) {
			font = TextFont.getDefault();
		}
		this.font = font;
	}

	public void drawImage(GameImage img, int x, int y, int anchor) {
		Log.d("ABSTR_GRAPHX", "empty drawImage");
	}

	public void drawRegion(GameImage src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		Log.d("ABSTR_GRAPHX", "empty drawRegion");
	}

	public void drawString(String str, int x, int y, int anchor) {
		Log.d("ABSTR_GRAPHX", "empty drawString(" + str + ", " + x + ", " + y + ", " + anchor + ")");
	}

	public int getClipY() {
		Log.d("ABSTR_GRAPHX", "empty getClipY()");
		return 0;
	}

	public void setClip(int x, int y, int width, int height) {
		Log.d("ABSTR_GRAPHX", "empty setClip");
	}

	public int getClipWidth() {
		Log.d("ABSTR_GRAPHX", "empty getClipWidth()");
		return 0;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		Log.d("ABSTR_GRAPHX", "empty drawLine");
	}

	public int getClipHeight() {
		Log.d("ABSTR_GRAPHX", "empty getClipHeight()");
		return 0;
	}

	public void fillRect(int x, int y, int width, int height) {
		Log.d("ABSTR_GRAPHX", "empty fillRect");
	}

	public void drawRect(int x, int y, int width, int height) {
		Log.d("ABSTR_GRAPHX", "empty drawRect");
	}
}
