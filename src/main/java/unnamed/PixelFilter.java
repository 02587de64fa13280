package unnamed;

/**
 * Turns a black and white mask into alpha: each pixel becomes black with its brightness as alpha.
 */
public final class PixelFilter
{
    public static void apply(int[] pixels, int offset, int length)
    {
        // The low byte of each pixel becomes its alpha and the colour becomes black. Example:
        // 0xFFFFFFFF gives 0xFF000000, and 0xFF000000 gives 0.
        for (int i = offset; i < offset + length; i++)
            pixels[i] = (pixels[i] & 0xFF) << 24;
    }
}
