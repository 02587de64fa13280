package unnamed;

/**
 * Handles some tags of the markup view; the view calls handleTag for each tag registered to it.
 * Text is collected by the view and added, in headingStyle, when flushed.
 */
public abstract class TagHandler
{
    protected Transport transport;
    protected PropertyMap headingStyle;

    public abstract boolean handleTag(MarkupParser parser, String tag, boolean start, ObjectTable attributes, PropertyMap style);

    /**
     * By default declines every command.
     */
    public boolean handleCommand(Command4 command)
    {
        return false;
    }

    /** Adds the text collected so far to the view, in the current heading style. */
    protected final void flushText()
    {
        // transport must be set first. headingStyle may be null, as Transport.parse also flushes
        // with a null style.
        transport.flushText(headingStyle);
    }
}
