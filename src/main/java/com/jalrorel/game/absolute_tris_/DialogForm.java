/*
 * Shows a form as an Android Dialog. The dialog holds a scrolling vertical content area above a
 * horizontal bar with one button per added command, and a button press reaches the form's listener
 * through a MenuClickListener. showNotify and hideNotify post ShowDialogTask or DismissDialogTask
 * to the UI thread. They then poll every 20 ms, blocking the caller until that task has cleared
 * dialogPending or set dialog to null.
 */
package com.jalrorel.game.absolute_tris_;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class DialogForm extends Displayable
{
	/**
	 * Set by ShowDialogTask and cleared by DismissDialogTask; volatile so the polling loops in
	 * showNotify and hideNotify see those writes from the UI thread.
	 */
	protected volatile Dialog dialog=null;
	private ScrollView scrollView = new ScrollView( AppCtrl.context );
	protected LinearLayout rootLayout = new LinearLayout( AppCtrl.context );
	private LinearLayout buttonBar = new LinearLayout( AppCtrl.context );
	protected LinearLayout contentLayout = new LinearLayout( AppCtrl.context );
	protected LoginForm parentForm = null;
	private MenuClickListener clickListener = null;


	public DialogForm()
	{
		contentLayout.setOrientation( LinearLayout.VERTICAL );
		scrollView.addView( contentLayout );

		buttonBar.setOrientation( LinearLayout.HORIZONTAL );

		DisplayMetrics displayMetrics = new DisplayMetrics();
		AppCtrl.context.
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		LinearLayout.LayoutParams params=null;

		// A seventh of the screen width is taken off both the minimum width and the minimum
		// height; on a 700x1200 display the margin is 100, so the root is at least 600x1100
		// pixels.
		int margin = displayMetrics.widthPixels/7;

		params = new LinearLayout.LayoutParams
		(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		rootLayout.setLayoutParams( params );
		rootLayout.setOrientation( LinearLayout.VERTICAL );

		rootLayout.setMinimumWidth( displayMetrics.widthPixels-margin );
		rootLayout.setMinimumHeight( displayMetrics.heightPixels-margin  );

		// Weight 1 gives the scroll view the height the button bar leaves free, so the buttons
		// stay below the content however long it grows.
		rootLayout.addView
		(
			 scrollView,
			 new LinearLayout.LayoutParams
			 (
					 LinearLayout.LayoutParams.FILL_PARENT,
					 LinearLayout.LayoutParams.WRAP_CONTENT
					 , 1.0f
			 )
		);

		rootLayout.addView
		(
			 buttonBar,
			 new LinearLayout.LayoutParams
			 (
					 LinearLayout.LayoutParams.FILL_PARENT,
					 LinearLayout.LayoutParams.WRAP_CONTENT
			 )
		);



		// Both arguments are this form; MenuClickListener keeps only the second.
		clickListener = new MenuClickListener( this, this );
	}


	@Override
	public void addCommand(Command cmd)
	{
		// Locking the bar keeps the child count used for clamping and the insertion in step when
		// commands come from more than one thread.
		synchronized ( buttonBar )
		{
			super.addCommand(cmd);

			Button button = new Button( AppCtrl.context );

			// The tag carries the command back to MenuClickListener, which ignores views without
			// one.
			button.setTag( cmd );

			button.setText
				(
						cmd.longLabel==null?cmd.shortLabel:cmd.longLabel
				);

			button.setOnClickListener( clickListener );

			// Priority becomes the button index, clamped to the buttons already present: with 2
			// buttons, priority -3 goes to index 0 and priority 9 goes to index 2, the end.
			int location = cmd.priority;
			if ( location<0 )
			{
				location=0;
			}
			else if ( location>buttonBar.getChildCount() )
			{
				location = buttonBar.getChildCount();
			}

			// Equal weights of 1 split the bar width evenly among all buttons.
			buttonBar.addView
			(
					button,
					location,
					new LinearLayout.LayoutParams
					 (
							 LinearLayout.LayoutParams.FILL_PARENT,
							 LinearLayout.LayoutParams.WRAP_CONTENT
							 , 1.0f
					 )

			);
		}
	}


	@Override
	public final void setTitle(String s)
	{
		super.setTitle(s);

		try
		{
			// Before the dialog exists only the stored title changes; ShowDialogTask reads
			// menu.title when it builds the dialog.
			if ( dialog!=null )
			{
				dialog.setTitle(s);
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	@Override
	public final int getWidth()
	{
		// This is the size of the content area, not the whole dialog, and it is 0 until Android
		// has laid the view out.
		return ( contentLayout.getWidth() );
	}


	@Override
	public final int getHeight()
	{
		return ( contentLayout.getHeight() );
	}

	/**
	 * Set true before ShowDialogTask is posted and set false by that task after show(); volatile
	 * for the polling loop.
	 */
	volatile boolean dialogPending=true;

	@Override
	protected final void showNotify()
	{
		synchronized (rootLayout)
		{
			// Nothing is posted while the dialog is already showing, so repeated calls do not
			// stack dialogs.
			if ( (dialog==null)||(!dialog.isShowing()) )
			{
				dialogPending = true;
				AppCtrl.context.runOnUiThread
				(
						new ShowDialogTask(this)
				);

				// Wait until the dialog has been shown
				while ( dialogPending )
				{
					SystemClock.sleep(20);
				}
			}
		}
	}


	@Override
	protected final void hideNotify()
	{
		synchronized (rootLayout)
		{
			if ( dialog!=null )
			{
				AppCtrl.context.runOnUiThread(new DismissDialogTask(this));

				// DismissDialogTask sets dialog to null only after the dialog has stopped showing,
				// so this loop ends once it is really gone.
				while ( dialog!=null )
				{
					SystemClock.sleep(20);
				}
			}
		}
	}

}
