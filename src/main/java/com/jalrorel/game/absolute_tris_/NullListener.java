package com.jalrorel.game.absolute_tris_;

/**
 * A <code>DialogForm</code> that ignores added commands and listeners.
 */
public final class NullListener extends DialogForm
{
    static
    {
        // Built once when the class loads; the result is discarded.
        new Command("", 4, 0);
    }

    /**
     * Null implementation to disable addition of any <code>Command</code>.
     */
    @Override
    public final void addCommand(Command command)
    {
    }

    /**
     * Null implementation to disable addition of any <code>CommandListener</code>.
     */
    @Override
    public final void setListener(CommandListener listener)
    {
    }
}
