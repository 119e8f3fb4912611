/*
 * Runs on the UI thread to cancel a form's dialog, waits until it no longer shows, then clears the
 * reference that hideNotify polls.
 */
package com.jalrorel.game.absolute_tris_;

import android.os.SystemClock;

final class DismissDialogTask implements Runnable
{
	private DialogForm dialog = null;

	DismissDialogTask(DialogForm menuScreen)
	{
		dialog = menuScreen;
	}


	@Override
	public final void run()
	{
		if ( dialog.dialog!=null )
		{
			dialog.dialog.cancel();

			while ( dialog.dialog.isShowing() )
			{
				SystemClock.sleep( 20 );
			}
			dialog.dialog = null;
		}
	}



}
