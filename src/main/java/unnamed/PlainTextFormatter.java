package unnamed;

/**
 * PlainTextFormatter takes plain text (TEXT/PLAIN mime) and produces HTML (TEXT/HTML mime)
 * with the same intended meaning as the text.  For example, URI's and email addresses
 * are highlighted.
 */
public final class PlainTextFormatter
{
    private String text;
    private String html;

    /**
     * Constructs a helper with a given text element to parse.
     * @param text the text to parse.
     */
    public PlainTextFormatter(String text)
    {
        this.text = text;
    }

    public final String toHtml()
    {
        if (html == null)
        {
            long start = System.currentTimeMillis();

            html = text;

            // convert characters
            html = StringUtil3.replaceAll(html, "&", "&amp;");
            // Runs after the ampersand step; if it ran first, the "&" in "&#39;" would be escaped
            // again to "&amp;#39;".
            html = StringUtil3.replaceAll(html, "\'", "&#39;");
            html = StringUtil3.replaceAll(html, "\"", "&quot;");
            html = StringUtil3.replaceAll(html, "<", "&lt;");
            html = StringUtil3.replaceAll(html, ">", "&gt;");

            long charTime = System.currentTimeMillis();

            html = "<!-- -->" + html;

            // convert uris
            RegexMatcher uriMatcher = new RegexMatcher("(http|https|ftp)(://[\\.\\w\\-\\?/~_@=%]+)(&amp;[\\.\\w\\-\\?/~_@=%]*)*");
            html = uriMatcher.subst(html, "<a href=\"$0\">$0</a>", 2);

            // convert www. addresses that have no scheme
            RegexMatcher noPrefixMatcher = new RegexMatcher("([^<a.*][^//]) (www\\.[\\.\\w\\-\\?/~_@=%]+)(&amp;[\\.\\w\\-\\?/~_@=%]*)*([^</a>])");
            html = noPrefixMatcher.subst(html, "$1 <a href=\"http://$2$3\">$2$3</a>$4",
                                                  2);

            RegexMatcher prefixMatcher = new RegexMatcher("<a href=\"(.*?)&[lg]t\">(.*?)(&[lg]t)</a>(;?)");
            html = prefixMatcher.subst(html, "<a href=\"$1\">$2</a>$3$4", 2);

            long uriTime = System.currentTimeMillis();
            Log.trace("Time to parse uris: " + (uriTime - charTime));

            // convert email addresses
            RegexMatcher emailMatcher = new RegexMatcher("(mailto:)?([\\w\\-\\.]+@[\\w\\-\\.]+\\.[\\w\\-]+)");
            html = emailMatcher.subst(html, "<a href=\"mailto:$2\">$2</a>", 2);

            // convert phones
            html = linkifyPhones(html);

            // convert newlines
            long newlineStartTime = System.currentTimeMillis();

            RegexMatcher crMatcher = new RegexMatcher("\\r[\\n]?");
            // Turns "\r\n" and a lone "\r" into "\n", so the paragraph and break steps below only
            // have to match "\n".
            html = crMatcher.subst(html, "\n", 2);

            // convert multiple newlines into paragraphs
            RegexMatcher doubleLfMatcher = new RegexMatcher("\\n\\n");
            // Must run before the single newline step, or each "\n" of a blank line would already
            // be a "<br/>".
            html = doubleLfMatcher.subst(html, "</p><p>", 2);

            // replace newline with break
            RegexMatcher lfMatcher = new RegexMatcher("\\n");
            html = lfMatcher.subst(html, "<br/>", 2);

            // wrap in paragraph
            html = "<p>" + html + "</p>";

            // put a line break after every paragraph end
            RegexMatcher wrapMatcher = new RegexMatcher("</p>");
            html = wrapMatcher.subst(html, "</p>\n", 2);

            long newlineTime = System.currentTimeMillis();
            Log.trace("Time to parse line breaks: " + (newlineTime - newlineStartTime));

            html = "<html>" +
                "<head><!-- converted from text --><style><!-- .EmailQuote { margin-left: 1pt; padding-left: 4pt; border-left: #800000 2px solid; } --></style></head>" +
                "<body><font size=\"2\"><div class=\"PlainText\">" +
                html +
                "</div></font></body>" +
                "</html>";

            long end = System.currentTimeMillis();
            Log.trace("Time to parse text: " + (end - start));
        }
        return html;
    }

    /**
     * Links phone numbers only in text outside anchors, so numbers already inside a link or its
     * href stay as they are.
     */
    public static String linkifyPhones(String html)
    {
        // Phone numbers: an optional + or 011 prefix followed by 8 to 16 digits,
        // which may be separated by spaces, dashes, dots or parentheses.
        String replaceExpression = "<a href=\"tel:$0\">$0</a>";
        // The repeated group takes 6 to 14 digits and the final group one more, so 7 to 15 digits
        // in all, each optionally followed by a space, "-", "." or parenthesis.
        RegexMatcher phoneMatcher = new RegexMatcher("(\\b|\\+|\\b011)[ ]?(?:[0-9][ ]?[\\-\\.\\(\\)]?[ ]?){6,14}[0-9]\\b");

        // decode escaped plus signs
        html = StringUtil3.replaceAll(html, "&#43;", "+");

        //
        // We need to manually find anchor tags and remove them from the string during the match
        // So we're breaking up the email body into a list of strings, alternating between
        // anchor strings and plain strings. We will then process each of these strings separately
        // and then concatenate them together
        //
        int i = 0;
        int l = html.length();
        boolean inAnchor = false;

        StringBuffer newBody = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        while (i < l)
        {
            char c = html.charAt(i);

            if (!inAnchor)
            {
                if (c == '<')
                {
                    if (i + 1 < l && (html.charAt(i + 1) == 'a' || html.charAt(i + 1) == 'A'))
                    {
                        // Spit out the string we've collected
                        i += 2;
                        // "<a" stays with the plain text before it, so that text is run through
                        // the phone matcher and the anchor opener is not.
                        sb.append("<a");
                        String str = sb.toString();
                        String newString = phoneMatcher.subst(str, replaceExpression, 2);
                        newBody.append(newString);
                        sb.setLength(0);
                        inAnchor = true;
                    }
                    else
                    {
                        sb.append(c);
                        i++;
                    }
                }
                else
                {
                    sb.append(c);
                    i++;
                }
            }
            else // inAnchor = true
            {
                if (c == '/')
                {
                    if (i + 1 < l && html.charAt(i + 1) == '>')
                    {
                        // A self-closing "/>" also ends the anchor, so a tag like "<a name=x/>"
                        // does not hide the rest of the text from the matcher.
                        i += 2;
                        sb.append("/>");
                        newBody.append(sb);
                        sb.setLength(0);
                        inAnchor = false;
                    }
                    else
                    {
                        sb.append(c);
                        i++;
                    }
                }
                else if (c == '<')
                {
                    if (i + 2 < l && html.charAt(i + 1) == '/' && (html.charAt(i + 2) == 'a' || html.charAt(i + 2) == 'A'))
                    {
                        // Only "</a" is consumed; the closing ">" is appended as plain text on the
                        // next pass.
                        i += 3;
                        sb.append("</a");
                        newBody.append(sb);
                        sb.setLength(0);
                        inAnchor = false;
                    }
                    else
                    {
                        sb.append(c);
                        i++;
                    }
                }
                else // any other character
                {
                    sb.append(c);
                    i++;
                }
            }
        }
        // an anchor that is not closed is copied unchanged
        if (inAnchor)
        {
            // An unclosed anchor is still in sb at this point and is appended without matching.
            newBody.append(sb);
        }
        else
        {
            String str = sb.toString();
            // The plain text after the last anchor still has to be matched.
            String newString = phoneMatcher.subst(str, replaceExpression, 2);
            newBody.append(newString);
        }
        return newBody.toString();
    }
}
