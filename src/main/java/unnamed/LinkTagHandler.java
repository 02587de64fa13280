package unnamed;

import java.util.Hashtable;

/**
 * A tag handler for links and line breaks: the text of an a tag becomes a link item that opens
 * its href through the view's openLink; br, and p at its start and end, end the line.
 */
public final class LinkTagHandler extends TagHandler implements ButtonClickListener
{
    private final Hashtable links = new Hashtable();
    private String href;

    public final boolean handleTag(MarkupParser tag_data, String tag,
                                    boolean start, ObjectTable args, PropertyMap base_style)
    {
        if ("a".equalsIgnoreCase(tag))
        {
            if (start)
            {
                // Text gathered before the link is flushed so it stays a separate item ahead of
                // it.
                flushText();
                href = (String)args.get("href");
            }
            else if (href != null)
            {
                // The text collected since the start tag becomes the link label; its href is kept
                // per item for the click.
                ImageCommandItem link = new ImageCommandItem(transport.takeText(), Translations.getString(604), this, Theme.panel140);
                links.put(link, href);
                transport.addChild(link);
                href = null;
            }
            return true;
        }
        // Any start tag (br or p) and the end of p break the line; a closing br does not, so br
        // written as a pair breaks once.
        if (start || !"br".equalsIgnoreCase(tag))
        {
            transport.breakLine();
        }
        return true;
    }

    public final void onButtonClicked(ImageCommandItem link)
    {
        // Looks up the href of the clicked item and passes its text along.
        transport.openLink((String)links.get(link), link.getText());
    }

    /**
     * Registers all tags supported by this tag handler.
     *
     * @param t the view to register the tags on
     */
    public final void registerTags(BrowserCore t)
    {
        transport = (Transport) t;
        t.registerHandler("a", this);
        t.registerHandler("br", this);
        t.registerHandler("p", this);
    }
}
