/*
 * Creates the owner's EditText on the UI thread; TextField.createEditText sleeps until that field
 * becomes non-null.
 */
package com.jalrorel.game.absolute_tris_;

import android.widget.EditText;

final class TextFieldInitializer implements Runnable
{
    private TextField owner;
    
    TextFieldInitializer(TextField aOwner)
    {
        owner = aOwner;
    }

    @Override
    public final void run()
    {
        owner.editText = new EditText(AppCtrl.context);
    }
}
