package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The markup pull parser of the markup view: kXML's parser over a reader, relaxed (tolerant of
 * HTML) while the relaxed flag is set. Malformed input ends the document.
 */
public final class MarkupParser extends KXmlParser
{
    public boolean relaxed;

    public MarkupParser(Reader reader, boolean processNamespaces)
    {
        try
        {
            setFeature(FEATURE_PROCESS_NAMESPACES, processNamespaces);
            setInput(reader);
        } catch (XmlPullParserException e)
        {
            // Setup errors become unchecked, so constructing needs no throws clause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final int next()
    {
        try
        {
            // Set before every step, so a change to relaxed takes effect on the next token.
            setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
            return super.next();
        } catch (XmlPullParserException e)
        {
            // Parse and read errors both end the document instead of throwing, so callers only
            // check for END_DOCUMENT.
            return END_DOCUMENT;
        } catch (IOException e)
        {
            return END_DOCUMENT;
        }
    }

    public final int getType()
    {
        try
        {
            return getEventType();
        } catch (XmlPullParserException e)
        {
            return END_DOCUMENT;
        }
    }
}
