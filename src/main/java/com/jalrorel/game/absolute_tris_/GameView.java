/*
 * Base SurfaceView that feeds Android key and touch events to AppCtrl's current GameCanvas. Keys
 * pass through a fixed table into keypad-style codes; repeats are swallowed. Unmapped keys, and
 * any event arriving while there is no canvas, fall back to the normal view dispatch. A touch move
 * is forwarded only once it leaves a 20-pixel box around the last reported point. Each event
 * sleeps briefly on the dispatching thread to slow the input rate. Subclasses supply render and
 * the surface callbacks.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback 
{
	public int					width=0, height=0;

	protected SurfaceHolder		holder;
	protected Paint			paint = new Paint();

	/* Key control */
	private int			keyCode;
	private int			keyAction;
	private static volatile int keyCodeMap[][] = null;

	private int touchX,touchY;

	/**
	 * This version only records the size and asks the canvas to repaint; OffscreenGameView
	 * overrides it to also create its drawing bitmap.
	 */
	protected void updateSize()
	{
		width = getWidth();
		height= getHeight();

		GameCanvas canvas = AppCtrl.getCurrentCanvas();
		if ( canvas!=null )
		{
			canvas.repaint();
		}
	}


	public abstract void render(GameCanvas canvas);


	public GameView(Context context)
	{
		super(context);

		// Make sure we get keyboard focus
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Register for events on the surface
		holder = getHolder();
		holder.addCallback(this);
	}


	/**
	 * Cleared by stop() and when the surface is destroyed; OffscreenGameView renders only while it
	 * is true.
	 */
	public boolean running=false;

	public final void stop()
{
		running = false;
	}


	/* Keycode mapping table */
	private final int[][] keyMappings =
	{
		{ KeyEvent.KEYCODE_0,	48 },
		{ KeyEvent.KEYCODE_1,	49 },
		{ KeyEvent.KEYCODE_2,	50 },
		{ KeyEvent.KEYCODE_3,	51 },
		{ KeyEvent.KEYCODE_4,	52 },
		{ KeyEvent.KEYCODE_5,	53 },
		{ KeyEvent.KEYCODE_6,	54 },
		{ KeyEvent.KEYCODE_7,	55 },
		{ KeyEvent.KEYCODE_8,	56 },
		{ KeyEvent.KEYCODE_9,	57 },
		{ KeyEvent.KEYCODE_STAR,42 },
		{ KeyEvent.KEYCODE_POUND,35 },
		{ KeyEvent.KEYCODE_DPAD_UP,	 19 },
		{ KeyEvent.KEYCODE_DPAD_DOWN,20 },
		{ KeyEvent.KEYCODE_DPAD_LEFT,21 },
		{ KeyEvent.KEYCODE_DPAD_RIGHT,22 },
		{ KeyEvent.KEYCODE_DPAD_CENTER,23 },
		{ KeyEvent.KEYCODE_BACK,	  1048560 },
		{ KeyEvent.KEYCODE_MENU,	  1048561 },
		{ KeyEvent.KEYCODE_A, 1048562 },
		{ KeyEvent.KEYCODE_B, 1048563 },
		{ KeyEvent.KEYCODE_X, 1048564 },
		{ KeyEvent.KEYCODE_Y, 1048565 }
	};

	/**
	 * mappedKey 0 means the key code is not in the table, since no entry maps to 0.
	 */
	private int mappedKey=0, pendKey=0;

	/* Keypress handler and delegator */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean		result = false;

		// Auto-repeat events are consumed without reaching the canvas, so holding a key yields a
		// single keyPressed.
		if ( event.getRepeatCount()>0 )
		{
			result = true;
		}
		else
		{
			keyCode = event.getKeyCode();
			keyAction = event.getAction();

			if ((keyAction == KeyEvent.ACTION_DOWN)
					|| (keyAction == KeyEvent.ACTION_UP)  )
			{
				GameCanvas canvas = AppCtrl.getCurrentCanvas();
				if ( canvas!=null )
				{
					// Reset before each search; the loop stops at the first table entry whose
					// Android code matches.
					mappedKey = 0;

					{
						// Find the key code in our list
						for ( int i=0; i<keyMappings.length && mappedKey==0; ++i )
						{
							if (keyMappings[i][0] == keyCode)
							{
								mappedKey = keyMappings[i][1];


							}
						}
					}

					if ( mappedKey!=0 )
					{
						// Key down
						if ( keyAction == KeyEvent.ACTION_DOWN )
						{
							canvas.keyPressed( mappedKey );
						}
						// Key up
						else
						{
							// A release carries no code, so the canvas only learns that some key
							// went up.
							canvas.keyReleased();
						}

						// Short delay after handling the event
						try
						{
							Thread.sleep(30);
						}
						catch (Exception ex)
						{
						}

						result = true;
					}
				}
			}

			// Unmapped keys, such as the volume keys, and any key seen while there is no canvas go
			// on to the normal view dispatch.
			if (!result)
			{
				try
				{
					Thread.sleep(30);
				}
				catch (Exception ex)
				{
				}
				result = super.dispatchKeyEvent(event);
			}
		}

		return result;
	}

	private int touchMoveCnt=0;

	/* Touch event handler and delegator */
	@Override
	public final boolean dispatchTouchEvent (MotionEvent event)
	{
		boolean	result = false;
		final int action = event.getAction();

		if(action==MotionEvent.ACTION_MOVE)
		{
			if(touchMoveCnt++>100){
				SystemClock.sleep(60);
				return true;
			}
			touchMoveCnt=0;
		}

		GameCanvas canvas = AppCtrl.getCurrentCanvas();
		if ( canvas!=null )
		{
			switch ( action )
		{
				case MotionEvent.ACTION_DOWN:
				{
					touchX = (int)event.getX();
					touchY = (int)event.getY();

					// The press point becomes the reference for the 20-pixel move filter below.
					canvas.pointerPressed( touchX, touchY );

					result = true;
				}
				break;


			case MotionEvent.ACTION_UP:
				{
					touchX = 0;
					touchY = 0;

					canvas.pointerReleased( (int)event.getX(),(int)event.getY() );


					result = true;
				}
				break;


			case MotionEvent.ACTION_MOVE:
				{
					int newx = (int)event.getX();
					int newy = (int)event.getY();
					int minRange = 20;

					// A move is forwarded only if it differs by more than 20 pixels on either axis
					// from the last forwarded point; from (100,100), a move to (115,125) passes
					// because dy is 25, and it becomes the new reference.
					if (  (Math.abs( newx-touchX ) > minRange)
						||(Math.abs( newy-touchY ) > minRange))
					{
						touchX = newx;
						touchY = newy;

						canvas.pointerDragged( touchX, touchY );
					}
					//safe delta time
					SystemClock.sleep(50);
					result = true;
				}
				break;
			}

			SystemClock.sleep(10);
		}
		else
		{
			// With no canvas the event still goes to the view, after a 60 ms pause.
			SystemClock.sleep(60);
			result = super.dispatchTouchEvent( event );
		}

		return (result);
	}

	/* Surface Destroyed */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		running = false;
	}

}
