/*
 * Turns key presses, soft-key commands and pointer events into static state that the game loop
 * reads. Keys become a numeric commandId; taps and drags become touchMode, a touch-down point and
 * GameController.touchPending. Keys are matched first against the back code, then the two soft
 * keys, then the keypad codes GameView produces, and only after that against game actions. While
 * GameController.screenId is 2, pointer events go to Progress instead. Painting stores the
 * graphics in a static field and lets GameController draw.
 */
package com.jalrorel.game.absolute_tris_;

public final class GameScreen extends GameCanvas implements CommandListener
{	
	/**
	 * Set false on each press and true on each release.
	 */
	static boolean keyHandled;
	static boolean invertSoftKeys;

	/**
	 * Left soft key code.
	 * Application could change this key by static object.
	 */
	public static int leftSoftKey = -6,leftSoftKeyAlt=0;

	/**
	 * Right soft key code.
	 * Application could change this key by static object.
	 */
	public static int rightSoftKey = -7,rightSoftKeyAlt=0;
	
	public static int width, height;
	public static int commandId = -1; 
	
	public static AbstractGraphics graphics;
	
	/**
	 * Added by initMenus; onCommand turns them back into soft-key presses.
	 */
	private static Command commandLeft = new Command( " ", 4, 1 );
	private static Command commandRight = new Command( " ", 1, 2 );


	// Touch screen control
	static int		lastTouchY;
	private  static int		lastTouchX;
	private static long		lastTouchTime;
	/**
	 * touchMode is -1 with no gesture pending, 0 after a short tap and 1 after a drag; touchDownX
	 * and touchDownY hold the point handed to the game.
	 */
	static int		touchMode = -1;
	static int		touchDownX = -1;
	static int		touchDownY = -1;


	/**
	 * Returns null when image creation throws, so callers must check the result.
	 */
	public static GameImage createFromPixels( int[] pixels, int width, int height )
	{
		GameImage result=null;

		try
		{
			result = GameImage.createRGBImage
			(
					pixels,
					width,height,
					true
			);
		}
		catch(Exception e)
		{
		}

		return(result);
	}


	public static void pushScreen( Displayable screen )
	{
		DisplayManager.getInstance().setDisplayable( screen );
	}


	/**
	 * Any exception from the platform request is swallowed and reported as false.
	 */
	static boolean openUrl( String url )
	{
		boolean result=false;

		try
		{
			result = Main.platformRequest( url );
		}
		catch ( Exception ex )
		{
		}

		return (result);
	}
	
	@Override 
	protected final void keyReleased()
	{
		keyHandled = true;
	}
	
	@Override 
	protected final void keyPressed( int keyCode )
	{
		keyHandled = false;
		
		// 1048560 is the code GameView maps the Android back key to. On screen 0 it opens dialog
		// 3. On screen 2 it acts as the left soft key (10) while Progress.messageShown is set, and
		// as the right (11) otherwise. On any other screen it pops a screen if the stack is not
		// empty.
		if ( keyCode == 1048560 )
		{
			switch ( GameController.screenId )
			{
			case 0:
				GameController.openDialog( 3 );
				break;

			case 2:
				if ( Progress.messageShown )
				{
					commandId = 10;
					break;
				}
				commandId = 11;
				break;

			default:
				if ( GameController.stackDepth > 0 )
				{
					GameController.popScreen();
				}
				break;
			}
		}
		else if ( ( keyCode == leftSoftKey )
				||(keyCode==leftSoftKeyAlt)
		)
		{
			commandId = 10;
		}
		else if (( keyCode == rightSoftKey )
				||(keyCode==rightSoftKeyAlt)
		)
		{
			commandId = 11;
		}
		else
		{
			// 35, 42 and 49–57 are the codes GameView produces for pound, star and digits 1–9; 48,
			// digit 0, has no case and falls through to the game-action lookup.
			switch ( keyCode )
			{
			case 35:
				commandId = 12;
				break;

			case 42:
				commandId = 13;
				break;

			case 49:
				commandId = 5;
				break;

			case 50:
				commandId = 3;
				break;

			case 51:
				commandId = 6;
				break;

			case 52:
				commandId = 1;
				break;

			case 53:
				commandId = 9;
				break;

			case 54:
				commandId = 2;
				break;

			case 55:
				commandId = 7;
				break;

			case 56:
				commandId = 4;
				break;

			case 57:
				commandId = 8;
				break;

			default:
				int gameAction=-1;
				
				try
				{
					// If getGameAction throws, gameAction stays -1, no case matches and commandId
					// keeps its previous value.
					gameAction = getGameAction(keyCode);
				}
				catch ( Exception ex )
				{
				}
				
				// Map game actions (up, left, right, down, fire)
				switch ( gameAction )
				{
				case 1:
					commandId = 3;
					break;

				case 2:
					commandId = 1;
					break;

				case 5:
					commandId = 2;
					break;

				case 6:
					commandId = 4;
					break;

				case 8:
					commandId = 9;
					break;
				}

				break;
			}
		}
	}
	
	@Override
	protected final void pointerDragged( int x,int y )
	{
		if ( GameController.screenId == 2 )
		{
			Progress.onDragged( x, y );
		}
		else
		{
			// A drag starts a gesture only when none is pending, the finger has moved more than 5
			// pixels vertically from the last touch, and at least 400 ms have passed since the
			// press; a press at y=100 at time 0 followed by a drag to y=110 at 450 ms sets
			// touchMode 1.
			if ( (!GameController.touchPending)
					&&(Math.abs(y-lastTouchY)>5)
					&&(Main.currentTime-lastTouchTime>=400)
			)
			{
				GameScreen.lastTouchX = x;
				GameScreen.touchDownX = x;
				GameScreen.lastTouchY = y;
				GameScreen.touchDownY = y;
				GameScreen.touchMode = 1;
				GameController.touchPending=true;
			}

			// Every drag reaches TiltInput; the third argument is 1 from pointerPressed, 2 here
			// and 0 from pointerReleased.
			TiltInput.setInput( x, y, 2 );
		}
	}
	
	@Override 
	public final void onCommand( Command cmd, Displayable d )
	{
		final int commandId = cmd.getCommandType();
		
		if ( (commandId == 4)
			||(commandId == 1)
		)
		{
			// Only command types 4 and 1 are handled. The XOR swaps sides when invertSoftKeys is
			// set, so type 4 presses the left soft key normally and the right one when inverted.
			int key = ( commandId == 4 ^ invertSoftKeys )
					? leftSoftKey : rightSoftKey;
			
			keyPressed(key);
		}
	}
	
	@Override 
	public final void paint( AbstractGraphics g )
	{
		graphics = g;
		
		GameController.paint();
	}
	
	
	@Override
	protected final void pointerPressed( int x, int y )
	{
   		if ( GameController.screenId == 2 )
		{
			Progress.onPressed( x, y );
		}
		else
		{
			// A new press is recorded only while touchMode is -1, so a tap or drag still pending
			// keeps its coordinates and time.
			if ( (GameScreen.touchMode==-1)
			)
			{
				{
					GameScreen.touchMode = -1;
					GameScreen.lastTouchX=x;
					GameScreen.lastTouchY=y;
					GameScreen.lastTouchTime = Main.currentTime;
					GameController.touchPending=false;
				}
			}

			TiltInput.setInput(x, y, 1 );
		}
	}
	
	@Override
	protected final void onShow()
	{
		if ( GameController.screenId != 2 )
		{
			// Sound 10 is looped (-1) on every screen except 2, the same rule
			// MusicManager.onResume uses.
			GameController.playSound( 10, -1 );
		}
		GameController.needsRepaint = true;
	}
	
	
	@Override
	protected final void pointerReleased( int x, int y )
	{
   		if ( GameController.screenId == 2 )
		{
			Progress.onReleased( x, y );
		}
		else
   	    {
   			// A release within 400 ms of the recorded press counts as a tap at the press point
   			// (press at 1000, release at 1300 is a tap); a later release sets touchMode back to
   			// -1.
   			if ( Main.currentTime-GameScreen.lastTouchTime<400 )
   			{
   				GameScreen.touchDownX = GameScreen.lastTouchX;
   				GameScreen.touchDownY = GameScreen.lastTouchY;
   				GameScreen.touchMode = 0; 
   				GameController.touchPending=true;
   			}
   	   		else
   	   		{
   	   			GameScreen.touchMode = -1;
   	   		}

			TiltInput.setInput(x, y, 0 );
   	    }
	}

	@Override
	protected final void onHide()
	{
		GameController.onPause();
	}
	
	@Override
	protected final void sizeChanged( int w, int h )
	{
		GameController.setDisplayState( w, h );
	}
	
	public final void refresh()
	{
		repaint();
	}
	
	public final void initMenus()
	{
		// This screen is its own command listener, so the two soft-key commands come back through
		// onCommand.
		setListener( this );
		
		addCommand( commandLeft );
		addCommand( commandRight );
	}
}
