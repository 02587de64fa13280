package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A colour of a style: an RGB value, or with displayColor set an lcdui colour specifier resolved
 * through the display when read.
 */
public class ColorSource implements Persistable
{
    private int value;
    private boolean displayColor;

    public ColorSource(int value, boolean displayColor)
    {
        this.value = value;
        this.displayColor = displayColor;
    }

    public ColorSource()
    {
    }

    public final int getColor()
    {
        // A display colour resolves only while Theme.clock is set; otherwise the stored specifier
        // is returned as if it were RGB.
        if (displayColor && Theme.clock != null)
            return Theme.clock.getColor(value);
        return value;
    }

    public final Integer toInteger()
    {
        return new Integer(getColor());
    }

    /**
     * Reads the fields in the same order write emits them, an int then a boolean.
     */
    public final void read(DataInputStream in) throws IOException
    {
        value = in.readInt();
        displayColor = in.readBoolean();
    }

    public final void write(DataOutputStream out) throws IOException
    {
        out.writeInt(value);
        out.writeBoolean(displayColor);
    }
}
