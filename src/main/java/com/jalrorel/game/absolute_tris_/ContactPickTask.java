/*
 * Runs a contact picker in the background and writes the picked phone number into a TextField's
 * editor. doInBackground hands a pick Intent to AppCtrl.getActivityResult, queries the returned
 * URI and reads the NUMBER column of the first row. onPostExecute then sets that string on the
 * editor of the TextField that owns the listener. If there is no result or any step throws, the
 * string is null and the field is left unchanged.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Contacts;

final class ContactPickTask extends AsyncTask
{
    /**
     * The listener whose TextField, reached through owner.owner, receives the picked number.
     */
    private TextFieldListener owner;

    ContactPickTask(TextFieldListener aOwner)
    {
        owner = aOwner;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        String pickedContact = null;
        try
        {
            // create contact picker activity
            Intent contactPicker = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);

            Intent result = AppCtrl.getActivityResult(contactPicker);
            // A null Intent means nothing was picked, so the task returns null.
            if (result != null)
            {
                Cursor cursor = AppCtrl.context.getContentResolver().query(result.getData(), null, null, null, null);

                try
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        int number = cursor.getColumnIndex(Contacts.Phones.NUMBER);
                        // If the NUMBER column is missing, getColumnIndex returns -1 and getString
                        // throws; the catch below then yields null, and the cursor is closed.
                        pickedContact = cursor.getString(number);
                    }
                }
                finally
                {
                    // Runs whether or not reading the row threw, so the cursor is closed on every
                    // path after the query.
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pickedContact;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if (result != null)
        {
            try
            {
                // AsyncTask calls onPostExecute on the UI thread, so the editor is updated there.
                // Any exception from the cast or setText is discarded.
                owner.owner.editText.setText((String)result);
            }
            catch (Exception e)
            {
            }
        }
    }
}
