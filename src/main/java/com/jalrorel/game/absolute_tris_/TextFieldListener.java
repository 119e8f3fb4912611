/*
 * Forwards every text change of a TextField's editor to the field's owner. On a click of the pick
 * button it starts a ContactPickTask, which writes the chosen number back.
 */
package com.jalrorel.game.absolute_tris_;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class TextFieldListener implements TextWatcher, View.OnClickListener
{
    final TextField owner;

    TextFieldListener(final TextField aNotifiee)
    {
        owner = aNotifiee;
    }

    @Override
    public final void afterTextChanged(final Editable s)
    {
        owner.notifyOwner();
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
    }

    @Override
    public final void onClick(final View v)
    {
        // Only the pick button starts a task. The result arrives later in
        // ContactPickTask.onPostExecute, not in this method.
        synchronized (owner.editText)
        {
            if (v == owner.pickButton)
            {
                new ContactPickTask(this).execute();
                SystemClock.sleep(10L);
            }
        }
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
    }
}
