/*
 * Base for drawable items that belong to a BaseItem parent. Only flags is persisted, as one int;
 * parent is transient and is set through setOwner. render reports a dirty area only when isActive
 * returns true, and isActive returns false unless a subclass overrides it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class OwnedItem
        implements Persistable
{
    public int flags;
    public transient BaseItem parent;

    public OwnedItem()
    {
        flags = 0;
    }

    public void setOwner(BaseItem parent)
    {
        this.parent = parent;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);

    public void onRemoved()
    {
    }

    public void render(PageScreen parent, BaseItem owner, long timeStamp, DragState dragState)
    {
        if (isActive())
            renderBounds(dragState, parent, owner, 0, 0, 0, 0);
    }

    public boolean isActive()
    {
        return false;
    }

    public void hideNotify()
    {
    }

    public void showNotify()
    {
    }

    /**
     * Marks the parent's inner area plus one pixel in each direction, or the full canvas width by
     * the page contentHeight when there is no parent.
     */
    protected static void renderBounds(DragState dragState, PageScreen owner, BaseItem parent, int x, int y, int width, int height)
    {
        if (parent != null)
            parent.clipToBounds(dragState, 0, 0, parent.innerWidth + 1, parent.innerHeight + 1);
        else
            dragState.setBounds(0, 0, Clock.getCanvasWidth(), owner.contentHeight);
    }

    public void read(DataInputStream input)
            throws IOException
    {
        flags = input.readInt();
    }

    public void write(DataOutputStream output)
            throws IOException
    {
        output.writeInt(flags);
    }

}
