package unnamed;

/**
 * A TextSpan represents a span of text within a larger string.
 */
public class TextSpan
{
    /*
     * The text of the span, without trailing punctuation.
     */
    private String text;

    /*
     * The starting and ending positions of "text" within its parent string.
     */
    private int start;
    private int end;

    /**
     * Construcs a new instance with the given text and bounds of the given span in the string
     * it represents.
     *
     * @param complete_text the source of "text".
     * @param bounds the start and ending index of the span within complete_text.
     */
    public TextSpan(String complete_text, SpanBounds bounds)
    {
        this.start = bounds.start;
        this.end = bounds.end;
        // end is exclusive, as with substring; bounds outside complete_text throw.
        this.text = complete_text.substring(start, end);

        String fixed = stripTrailingPunctuation(this.text);
        if (!fixed.equals(this.text))
        {
            this.text = fixed;
            // end moves back so that start and end still cover the stripped text.
            this.end = start + text.length();
        }
    }

    public String toString()
    {
        return text;
    }

    /*
     * Strips out any trailing punctuation: periods, question marks, or exclamation points.
     */
    private static String stripTrailingPunctuation(String str)
    {
        // Strips repeatedly, so "see x?!." loses all three marks; a string of only marks becomes
        // empty.
        while (str.length() > 0 &&
               (str.endsWith(".") || str.endsWith("?") || str.endsWith("!")))
        {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }
}
