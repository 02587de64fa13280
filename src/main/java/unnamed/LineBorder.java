/*
 * Paints nested one-pixel rectangles in one colour and saves that colour after the insets that
 * BoundedItem stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A border of solid lines of one colour, as thick as its insets on every side.
 */
public final class LineBorder extends BoundedItem
{
    private int color;

    public LineBorder(int color, int thickness)
    {
        super(thickness, thickness, thickness, thickness);
        this.color = color;
    }

    /**
     * The colour stays 0 until read fills it.
     */
    public LineBorder()
    {
    }

    public final void paint(int x, int y, int width, int height, Graphics g)
    {
        g.setColor(color);
        // Draws one rectangle per unit of the x inset, each one pixel further in; for example,
        // thickness 2 on a 10 by 6 area draws a 9 by 5 rectangle and then a 7 by 3 one.
        for (int i = 0; i < this.x; i++)
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
    }

    public final void read(DataInputStream in) throws IOException
    {
        super.read(in);
        color = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException
    {
        super.write(out);
        out.writeInt(color);
    }
}
