/*
 * Passes a clicked button's tagged Command to its form's listener; clicks without a listener or a
 * Command tag are ignored.
 */
package com.jalrorel.game.absolute_tris_;

import android.view.View;

final class MenuClickListener implements View.OnClickListener
{
	private DialogForm menu=null;


	protected MenuClickListener(DialogForm parent,DialogForm menuScreen)
	{
		menu = menuScreen;
	}


	@Override
	public final void onClick(View view)
	{
		if ( (view!=null)
				&&(menu.listener!=null)
				&&(view.getTag() instanceof Command)
		)
		{
			menu.listener.onCommand
			(
					(Command)view.getTag(),menu
			);
		}
	}



}
