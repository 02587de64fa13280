package unnamed;

/**
 * A SpanBounds represents the starting and ending locations of a span of text in a larger
 * document.
 */
public final class SpanBounds
{
    int start = 0;
    int end;

    public SpanBounds(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
