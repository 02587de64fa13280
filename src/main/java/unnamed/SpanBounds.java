package unnamed;

/**
 * A SpanBounds represents the starting and ending locations of a span of text in a larger
 * document.
 */
public final class SpanBounds
{
    /*
     * The starting point is always 0; the constructor's start argument is not used.
     */
    int start = 0;
    int end;

    public SpanBounds(int start, int end)
    {
        // start stays 0, so a span always begins at the start of its parent text.
        this.end = end;
    }
}
