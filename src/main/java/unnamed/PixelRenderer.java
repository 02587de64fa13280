package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing of ARGB pixel arrays and colour ramps.
 */
public final class PixelRenderer
{
    public static void draw(int[] pixels, int x, int y, int width, int height, boolean alpha, Graphics g)
    {
        // The scan length is width, so pixels must hold width*height values row by row from index
        // 0.
        g.drawRGB(pixels, 0, width, x, y, width, height, alpha);
    }

    /** count colours going evenly from start to end (RGB). */
    public static int[] createGradientColors(int start, int end, int count)
    {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++)
        {
            int color = 0;
            // Only the three colour bytes are mixed, so every result has a top byte of 0. A count
            // of 0 gives an empty array.
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int a = (start >> shift) & 0xFF;
                int b = (end >> shift) & 0xFF;
                // Math.max avoids dividing by zero when count is 1, which yields just start.
                // Example: blue 0 to 255 with count 3 gives 0, 127, 255.
                color |= (a + (b - a) * i / Math.max(1, count - 1)) << shift;
            }
            colors[i] = color;
        }
        return colors;
    }
}
