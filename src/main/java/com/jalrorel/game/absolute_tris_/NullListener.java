package com.jalrorel.game.absolute_tris_;

/**
 * A <code>DialogForm</code> that ignores added commands and listeners.
 */
public final class NullListener extends DialogForm
{
    static
    {
        // Built once when the class loads; the result is discarded.
        new MenuItem("", 4, 0);
    }

    /**
     * Null implementation to disable addition of any <code>MenuItem</code>.
     */
    @Override
    public final void addCommand(MenuItem command)
    {
    }

    /**
     * Null implementation to disable addition of any <code>DialogListener</code>.
     */
    @Override
    public final void setListener(DialogListener listener)
    {
    }
}
