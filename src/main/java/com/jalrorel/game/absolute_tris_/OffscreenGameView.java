/*
 * Draws each frame into an offscreen bitmap the size of the surface, then copies that bitmap onto
 * the locked SurfaceHolder canvas. The bitmap and its Canvas are made on the first size update and
 * shared with the CanvasGraphics the GameCanvas paints through. A frame is drawn only while
 * running is true and AppCtrl.bStatePause is false.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

public final class OffscreenGameView extends GameView
{
	private CanvasGraphics	graphics = null;
	private Canvas			canvas = null;
	private Bitmap			bitmap=null;

	public OffscreenGameView(Context context)
	{
		super(context);

		System.currentTimeMillis();

		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

		graphics = new CanvasGraphics();
	}



	/* Internal function to make sure we get the correct size Canvas to draw on */
	@Override
	protected final void updateSize()
	{
		width = getWidth();
		height= getHeight();


		// Only the first call allocates; a later size change updates width and height but keeps
		// the bitmap and canvas made at first.
		if ( bitmap==null )
		{
			bitmap = Bitmap.createBitmap
				(
					width,
					height,
					ResourceConfig.pixelFormat
				);

		canvas = new Canvas( bitmap );
		graphics.canvas = this.canvas;
		}

		GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
		if ( currentCanvas!=null )
		{
			currentCanvas.repaint();
		}
	}


	/* Renderer */
	@Override
	public final void render(GameCanvas canvas)
	{
		if ( running )
		{
			// No canvas, no render !
			if(canvas==null) return;

	    	if ( !AppCtrl.bStatePause )
	    	{
				Canvas surfaceCanvas = null;
				try
				{
					// lockCanvas returns null when the surface is not ready, and the frame is then
					// skipped.
					surfaceCanvas = holder.lockCanvas();

					if ( surfaceCanvas == null )
					{
						if(surfaceCanvas!=null) holder.unlockCanvasAndPost(surfaceCanvas);
						return;
					}
					synchronized(holder)
					{
						// Saving before painting and restoring after keeps clips or transforms set
						// by the game from carrying into the next frame; the full-size REPLACE
						// clip also resets any clip left from before.
						Canvas src = this.canvas;
						src.save( Canvas.MATRIX_SAVE_FLAG
								|Canvas.CLIP_SAVE_FLAG
								|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								|Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								|Canvas.CLIP_TO_LAYER_SAVE_FLAG
						);
						src.clipRect(0,0,width,height,Region.Op.REPLACE);
						src.translate(0,0);

						graphics.canvas=src;
						canvas.paint( graphics );

						src.restore();
						surfaceCanvas.drawBitmap( bitmap, 0,0, paint );
		    	}
		    }
	    	finally
		    {
		    	if ( surfaceCanvas!=null )
		    	{
		    		holder.unlockCanvasAndPost( surfaceCanvas );
			    }
	    	}
	    }
	    }
    }


	/* Changed */
	@Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
		updateSize();
		GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
		if ( currentCanvas!=null )
		{
			currentCanvas.sizeChanged( width, height );
		}
	}

	/* Created */
	@Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
    	// running stays false while the bitmap is set up, so render skips frames until updateSize
    	// has returned.
    	running = false;

    	updateSize();

    	running = true;
    }

}
