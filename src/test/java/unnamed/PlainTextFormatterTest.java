/*
 * PlainTextFormatter is checked turning plain text into HTML, with URLs, email addresses and
 * scheme-less www addresses made into links, "&" escaped as "&amp;" in both href and text, and a
 * newline turned into "<br/>". MailtoUrl is checked giving the address of a mailto span.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlainTextFormatterTest
{
    @Test
    public void linksUrlsAndEmailAddresses()
    {
        String html = new PlainTextFormatter("See http://example.com/a?b=c&d=e or mail bob.x@mail.example.org\nBye").toHtml();

        // The query's "&" is escaped in both the href and the link text.
        assertTrue(html, html.contains("<a href=\"http://example.com/a?b=c&amp;d=e\">http://example.com/a?b=c&amp;d=e</a>"));
        assertTrue(html, html.contains("<a href=\"mailto:bob.x@mail.example.org\">bob.x@mail.example.org</a>"));
        assertTrue(html, html.contains("<br/>Bye"));
    }

    @Test
    public void mailtoLinkInsideTheTextGivesItsAddress()
    {
        String text = "Write to mailto:carol@example.com please.";

        assertEquals("carol@example.com", new MailtoUrl(text, new SpanBounds(9, 33)).getAddress());
    }

    @Test
    public void linksAddressWithoutSchemeWithNothingForMissingParts()
    {
        String html = new PlainTextFormatter("Go to www.example.org today").toHtml();

        assertTrue(html, html.contains("<a href=\"http://www.example.org\">www.example.org</a>"));
    }

    @Test
    public void keepsTheTextAroundAnAddressWithoutScheme()
    {
        String html = new PlainTextFormatter("Go to www.example.org today").toHtml();

        // The text before and after the address survives unchanged.
        assertTrue(html, html.contains("Go to <a href=\"http://www.example.org\">www.example.org</a> today"));
    }
}
