package com.jalrorel.game.absolute_tris_;

/**
 * The class implements a titled <code>DialogForm</code> containing a single
 * <code>TextField</code>.
 */
public final class LabeledField extends DialogForm
{
    private TextField input = null;

    /**
     * Creates a LabeledField with the given title and a TextField built from
     * the remaining parameters.
     * @param title the title of the form
     * @param text String to be placed into text input area, may be null
     * @param maxChars Maximum number of characters that can be stored in this TextField
     * @param inputFlags the input constraints passed to the TextField
     * @throws IllegalArgumentException if maxChars is zero or less than zero
     * @throws IllegalArgumentException if the length of text parameter is greater
     * than maxChars
     */
    public LabeledField(String title, String text, int maxChars, int inputFlags)
    {
        setTitle(title);
        // The TextField checks maxChars and the length of text and throws
        // IllegalArgumentException.
        input = new TextField(null, text, maxChars, inputFlags);

        // The form shows the field's container, so the field's title appears within the form.
        contentLayout.addView(input.getContainer());
    }

    /**
     * Returns the user's input.
     * @return the text that user entered
     */
    public final String getValue()
    {
        return input.getValue();
    }
}
