package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills its area with one ARGB colour, blending with what lies below when the colour is not opaque.
 */
public final class PolygonFill extends OwnedItem
{
    private int argb;

    public PolygonFill(int argb)
    {
        this.argb = argb;
    }

    public final void paint(int x, int y, int width, int height, Graphics g)
    {
        // A width of 0 or less draws nothing. A height of 0 or less skips the row loop.
        if (width <= 0)
            return;
        // One row is built once and drawn height times. drawRGB with alpha processing blends the
        // colour, which setColor and fillRect cannot do since they take no alpha.
        int[] row = new int[width];
        for (int i = 0; i < width; i++)
            row[i] = argb;
        for (int j = 0; j < height; j++)
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
    }
}
