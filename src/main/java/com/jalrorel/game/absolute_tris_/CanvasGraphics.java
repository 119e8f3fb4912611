package com.jalrorel.game.absolute_tris_;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics
		extends AbstractGraphics {
	protected Canvas canvas = null;
	private GameImage image = null;
	private RectF dstRect = new RectF();
	private Rect rect = new Rect();
	private Rect clipBounds = new Rect();


	public CanvasGraphics() {
		// The Path created here is discarded.
		new Path();
		this.image = null;
		this.canvas = null;
	}

	public CanvasGraphics(GameImage composedImage) {
		new Path();
		this.image = composedImage;
		// Drawing goes into the bitmap of the given image; the no-argument constructor leaves
		// canvas null, so every draw call would throw until one is set.
		this.canvas = new Canvas(image.bitmap);
	}


	/**
	 * Get the x-coordinate of the top left of the clipping rectangle.
	 *
	 * @return the x-coordinate of the clip rect
	 */
	@Override
	public final int getClipX() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.left;
	}

	/**
	 * Intersects the current clip with the rectangle given by the arguments. Negative sizes are treated as zero.
	 *
	 * @param x      the x coordinate of the rectangle
	 * @param y      the y coordinate of the rectangle
	 * @param width  the width of the rectangle
	 * @param height the height of the rectangle
	 */
	@Override
	public final void clipRect(int x, int y, int width, int height) {
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
	}

	/**
	 * Draws the outline of a round-cornered rectangle using the current color, with a fixed corner radius of 8. If the
	 * width or height is 1, a line is drawn instead.
	 *
	 * @param x         the x-coordinate of the left edge of the rounded rectangle
	 * @param y         the y-coordinate of the top edge of the rounded rectangle
	 * @param width     the width of the rounded rectangle
	 * @param height    the height of the rounded rectangle
	 * @param arcWidth  unused
	 * @param arcHeight unused
	 */
	@Override
	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if ((width == 1) || (height == 1)) {
			canvas.drawLine(x, y, x + width, y + height, paint);
		} else {
			// The outline is inset by one pixel so its right and bottom edges fall inside width by
			// height.
			dstRect.set(x, y, x + width - 1, y + height - 1);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(dstRect, 8, 8, paint);
		}
	}

	/**
	 * Draws the image positioned by the anchor: bit 1 centers and bit 8 right-aligns horizontally, bit 2 centers and
	 * bit 32 bottom-aligns vertically.
	 *
	 * @param img    image to draw
	 * @param x      the x coordinate of the anchor point
	 * @param y      the y coordinate of the anchor point
	 * @param anchor the anchor point for positioning the image
	 * @throws NullPointerException if the image is null
	 */
	@Override
	public final void drawImage(GameImage img, int x, int y, int anchor) {
		if (img == null) {
			throw new NullPointerException("Image is null");
		}
		// Centering takes precedence over right alignment, and vertical centering over bottom
		// alignment.
		int drawX = (anchor & 1) == 1 ? x - (img.getWidth() >> 1) : (anchor & 8) == 8 ? x - img.getWidth() : x;
		int drawY = (anchor & 2) == 2 ? y - (img.getHeight() >> 1) : (anchor & 32) == 32 ? y - img.getHeight() : y;
		canvas.drawBitmap(img.bitmap, drawX, drawY, paint);
	}

	/**
	 * Copies the source region of the image to the destination position, clipped to the region's size. The transform
	 * and anchor are not applied.
	 *
	 * @param src       source image to draw
	 * @param x_src     The x coordinate of the upper left corner of the source region being copied.
	 * @param y_src     The y coordinate of the upper left corner of the source region being copied.
	 * @param width     The width of the source region; negative counts as zero.
	 * @param height    The height of the source region; negative counts as zero.
	 * @param transform unused
	 * @param x_dest    destination x coordinate
	 * @param y_dest    destination y coordinate
	 * @param anchor    unused
	 * @throws NullPointerException if src is null
	 */
	@Override
	public final void drawRegion(GameImage src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		if (src == null) {
			throw new NullPointerException("src is null");
		}
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}

		// Orientation 0 only resets the matrix, so the source rectangle is mapped unchanged.
		applyOrientation(scratchMatrix, 0);
		dstRect.set(x_src, y_src, x_src + width, y_src + height);
		scratchMatrix.mapRect(dstRect);
		// Shifts the bitmap so the source region's top-left lands on the destination point, e.g.
		// source (10,5) to dest (100,50) translates by (90,45).
		scratchMatrix.postTranslate(x_dest - dstRect.left, y_dest - dstRect.top);
		// The clip is saved and restored so the temporary clip to the region's size does not leak
		// into later drawing.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(x_dest, y_dest, x_dest + dstRect.width(), y_dest + dstRect.height(), Region.Op.INTERSECT);
		canvas.drawBitmap(src.bitmap, scratchMatrix, paint);
		canvas.restore();
	}

	/**
	 * Draws the specified String using the current font and color, positioned by the anchor.
	 *
	 * @param str    the string to be drawn
	 * @param x      the x coordinate of the anchor point
	 * @param y      the y coordinate of the anchor point
	 * @param anchor the anchor point for positioning the text
	 */
	@Override
	public final void drawString(final String str, final int x, final int y, final int anchor) {
		final int aCenter = 1;
		final int aRight = 8;
		final int aBottom = 32;
		final int aTop = 16;
		Paint.Align align = Paint.Align.LEFT;
		if ((anchor & aCenter) == aCenter) {
			align = Paint.Align.CENTER;
		} else if ((anchor & aRight) == aRight) {
			align = Paint.Align.RIGHT;
		}
		int y2 = y;
		if ((anchor & aTop) == aTop) {
			// Top anchoring moves the baseline down by the ascent (negative) plus 3 pixels of
			// padding.
			y2 = (int) (y - (font.paint.ascent() - 3.0f));
		} else if ((anchor & aBottom) == aBottom) {
			// Bottom anchoring lifts the baseline by the descent plus 3 pixels.
			y2 = (int) (y - (font.paint.descent() + 3.0f));
		}
		// The shared cached font paint is recoloured and realigned on every call, so its colour
		// and alignment always reflect the last string drawn.
		font.paint.setColor(paint.getColor());
		font.paint.setTextAlign(align);
		canvas.drawText(str, x, y2, font.paint);
	}

	/**
	 * Get the y-coordinate of the top left of the clipping rectangle.
	 *
	 * @return the y-coordinate of the clip rect
	 */
	@Override
	public final int getClipY() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.top;
	}

	/* replaces the current clip with the given rectangle */
	@Override
	public final void setClip(int x, int y, int width, int height) {
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		// REPLACE discards any earlier clip rather than intersecting it.
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	/**
	 * Gets the width of the current clipping area.
	 *
	 * @return the width of the clip rect.
	 */
	@Override
	public final int getClipWidth() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.width();
	}

	/**
	 * Draws a line between the coordinates (x1,y1) and (x2,y2) using the current color and stroke style.
	 *
	 * @param x1 the x-coordinate of the start point
	 * @param y1 the y-coordinate of the start point
	 * @param x2 the x-coordinate of the end point
	 * @param y2 the y-coordinate of the end point
	 */
	@Override
	public final void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 && y1 == y2) {
			// A zero-length line is drawn as a single point so it still shows.
			canvas.drawPoint(x1, y1, paint);
		} else {
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	/**
	 * Gets the height of the current clipping area.
	 *
	 * @return the height of the clip rect.
	 */
	@Override
	public final int getClipHeight() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.height();
	}

	/**
	 * Fills the specified rectangle with the current color.
	 *
	 * @param x      the x coordinate of the rectangle to be filled
	 * @param y      the y coordinate of the rectangle to be filled
	 * @param width  the width of the rectangle to be filled
	 * @param height the height of the rectangle to be filled
	 */
	@Override
	public final void fillRect(int x, int y, int width, int height) {
		// Width and height are not clamped here; the stroke style is set each call because outline
		// methods switch the shared paint to STROKE.
		rect.set(x, y, x + width, y + height);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, paint);
	}

	/**
	 * Draws the outline of the specified rectangle using the current color. If the width or height is 1, a line is
	 * drawn instead.
	 *
	 * @param x      the x coordinate of the rectangle to be drawn
	 * @param y      the y coordinate of the rectangle to be drawn
	 * @param width  the width of the rectangle to be drawn
	 * @param height the height of the rectangle to be drawn
	 */
	@Override
	public final void drawRect(int x, int y, int width, int height) {
		if ((width == 1) || (height == 1)) {
			canvas.drawLine(x, y, x + width, y + height, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			// As in drawRoundRect, the outline is inset by one pixel on the right and bottom.
			rect.set(x, y, x + width - 1, y + height - 1);
			canvas.drawRect(rect, paint);
		}
	}
}
