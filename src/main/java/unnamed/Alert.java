package unnamed;

/**
 * An alert dialog.
 */
public final class Alert extends AlertDialog
{
    private RangeValue settings = new RangeValue(null, false, -1, 2, Theme.panel130);

    /**
     * Creates a new Alert dialog.
     * @param heading the initial heading for this dialog.
     */
    private Alert(final String heading)
    {
        // The type argument is ignored by the two-argument constructor.
        this(heading, 2);
    }

    /**
     * Creates a new Alert dialog.
     * @param heading the initial heading for this dialog.
     * @param type not used.
     */
    private Alert(final String heading, int type)
    {
        super(heading);

        // Each alert registers its own settings value when it is built.
        RenderThread.addListener(settings);
    }

    /**
     * Creates a new alert dialog and shows it.
     * @param title the text for the dialog title.
     * @param message the alert message.
     * @param isWarning not used.
     * @return the dialog object.
     */
    public static Alert create(final String title,
                               final String message,
                               final boolean isWarning)
    {
        // buttonCount stays zero, so no button is ever added here; the dialog is shown with the
        // message alone.
        Alert result = null;
        int buttonCount = 0;

        result = new Alert(title);

        result.setMessage(message);

        if(buttonCount != 0)
        {
            result.addButton((byte) 3,
                             Translations.getString(3),
                             null);
        }
        result.show2();

        return result;
    }
}
