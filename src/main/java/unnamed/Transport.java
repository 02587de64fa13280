package unnamed;

/**
 * The markup view of the app: collects the text of the document and adds each run of it as a
 * text item in the style of its heading, if any.
 */
public abstract class Transport extends BrowserCore
{
    private final StringBuffer text = new StringBuffer();

    public Transport(PropertyMap style)
    {
        super(null, new CookieJar(), style);
    }

    protected final void handleText(String part)
    {
        if (part.length() == 0)
            return;
        if (text.length() > 0)
            text.append(' ');
        text.append(part);
    }

    public final void flushText(PropertyMap style)
    {
        if (text.length() == 0)
            return;
        addChild(new TextItem(null, text.toString(), style));
        text.setLength(0);
    }

    public void parse(MarkupParser parser)
    {
        super.parse(parser);
        flushText(null);
    }
}
