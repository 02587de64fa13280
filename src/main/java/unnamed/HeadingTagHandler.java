package unnamed;

/**
 * A tag handler that handles the heading tags h1 to h6.
 */
public final class HeadingTagHandler extends TagHandler
{
    /**
     * Default Constructor.
     */
    public HeadingTagHandler() { }

    /**
     * Each start tag sets the style for the text that follows, and any end tag clears it;
     * flushText runs first so earlier text keeps its own style. Returns false for tags it does not
     * handle.
     */
    public final boolean handleTag(MarkupParser tag_data, String tag,
                                    boolean start, ObjectTable args, PropertyMap base_style)
    {
        if (start)
        {
            if ("h1".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel51;
                return true;
            }
            else if("h2".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel49;
                return true;
            }
            else if("h3".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel50;
                return true;
            }
            else if("h4".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel53;
                return true;
            }
            else if("h5".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel54;
                return true;
            }
            else if("h6".equals(tag))
            {
                flushText();
                headingStyle = Theme.panel52;
                return true;
            }
        }
        else
        {
            if ("h1".equals(tag) || "h2".equals(tag) || "h3".equals(tag) ||
                "h4".equals(tag) || "h5".equals(tag) || "h6".equals(tag))
            {
                flushText();
                headingStyle = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Registers all tags supported by this tag handler.
     *
     * @param t the view to register the tags on
     */
    public final void registerTags(BrowserCore t)
    {
        // The cast requires the view to be a Transport; any other view makes
        // this line throw ClassCastException.
        transport = (Transport) t;
        t.registerHandler("h1", this);
        t.registerHandler("h2", this);
        t.registerHandler("h3", this);
        t.registerHandler("h4", this);
        t.registerHandler("h5", this);
        t.registerHandler("h6", this);
    }
}
