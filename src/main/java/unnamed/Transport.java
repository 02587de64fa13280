package unnamed;

/**
 * The markup view of the app: collects the text of the document and adds each run of it as a
 * text item in the style of its heading, if any, keeping the document's line breaks; links
 * become items that open through openLink.
 */
public abstract class Transport extends BrowserCore
{
    private final StringBuffer text = new StringBuffer();

    public Transport(PropertyMap style)
    {
        // Every view handles links from the start.
        super(null, new CookieJar(), style);
        new LinkTagHandler().registerTags(this);
    }

    protected final void handleText(String part)
    {
        // Empty parts are ignored. Runs are joined by one space unless the text is at a line
        // start: "a" then "b" gives "a b", but after breakLine it gives "a\nb".
        if (part.length() == 0)
            return;
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
            text.append(' ');
        text.append(part);
    }

    /** Ends the line of the text collected so far. */
    final void breakLine()
    {
        // No break is added to empty text. Repeated calls on non-empty text each add one.
        if (text.length() > 0)
            text.append('\n');
    }

    /** The text collected since the last flush, which is cleared. */
    final String takeText()
    {
        // trim drops leading and trailing spaces and line breaks.
        String part = text.toString().trim();
        text.setLength(0);
        return part;
    }

    public final void flushText(PropertyMap style)
    {
        String part = takeText();
        // An empty or whitespace-only run adds no item.
        if (part.length() == 0)
            return;
        addChild(new TextItem(null, part, style));
    }

    public void parse(MarkupParser parser)
    {
        super.parse(parser);
        // Text left after the parse is added with no style.
        flushText(null);
    }

    /** Opens the target of a link the user fired; actualText is the link's text. */
    protected abstract void openLink(String link, String actualText);
}
