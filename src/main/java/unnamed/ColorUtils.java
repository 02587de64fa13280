package unnamed;

/**
 * Colour arithmetic for drawing.
 */
public final class ColorUtils
{
    /** The RGB complement of the colour. */
    public static int invert(int color)
    {
        // Keeps only the low 24 bits, so any alpha byte is dropped: 0x00FF00 gives 0xFF00FF.
        return ~color & 0xFFFFFF;
    }
}
