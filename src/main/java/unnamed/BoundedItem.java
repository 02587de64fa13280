/*
 * Base for drawable, persistable items that carry their own x, y, width and height. render adds a
 * dirty area to the frame's DragState only when isActive returns true, and isActive returns false
 * unless a subclass overrides it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class BoundedItem implements Persistable
{
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public BoundedItem(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);

    public void render(PageScreen owner, BaseItem parent, long timeStamp, DragState dragState)
    {
        if (isActive())
        {
            if (parent != null)
            {
                // With a parent, the parent's inner area is clipped into the dirty region and the
                // method returns; otherwise the canvas width by the page contentHeight is marked.
                parent.clipToBounds(dragState, 0, 0, parent.innerWidth, parent.innerHeight);
                return;
            }
            dragState.setBounds(0, 0, Clock.getCanvasWidth(), owner.contentHeight);
        }
    }

    public boolean isActive()
    {
        return false;
    }

    public static void hideNotify()
    {
    }

    public void showNotify()
    {
    }

    public void onRemoved()
    {
    }

    public BoundedItem()
    {
    }

    public void read(DataInputStream input)
            throws IOException
    {
        // Fields are read in the order height, x, y, width, matching write(); changing one order
        // without the other corrupts saved items.
        this.height = input.readInt();
        this.x = input.readInt();
        this.y = input.readInt();
        this.width = input.readInt();
    }

    public void write(DataOutputStream output)
            throws IOException
    {
        output.writeInt(this.height);
        output.writeInt(this.x);
        output.writeInt(this.y);
        output.writeInt(this.width);
    }
}
