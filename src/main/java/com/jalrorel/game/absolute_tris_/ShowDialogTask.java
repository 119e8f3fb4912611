/*
 * Builds and shows a form's dialog on the UI thread: fullscreen, blurred behind, not cancelable,
 * holding the form's root layout. Clearing dialogPending afterwards releases the waiting
 * showNotify.
 */
package com.jalrorel.game.absolute_tris_;

import android.app.Dialog;
import android.view.WindowManager;

final class ShowDialogTask implements Runnable
{
	private DialogForm menu = null;

	ShowDialogTask(DialogForm menuScreen)
	{
		menu = menuScreen;
	}


	@Override
	public final void run()
	{
		menu.dialog = new Dialog( AppCtrl.context );
		menu.dialog.setTitle(menu.title);

		menu.dialog.getWindow().setFlags
			(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND
			);

		menu.dialog.setCancelable(false);
		menu.dialog.setContentView(menu.rootLayout);

		menu.dialog.show();

		menu.dialogPending = false;
	}

}
