package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A renderer an item takes from its style (key 39): it sizes, paints and handles input for its
 * owner in place of the item's own methods. Each owner gets its own instance of the class.
 */
public abstract class BaseWidget implements Persistable
{
    /**
     * Not persisted. The apply methods need it set, and destroy clears it.
     */
    public transient BaseItem owner;
    public int contentWidth;
    public int contentHeight;
    protected int innerGapA;
    protected int innerGapB;
    protected int allocatedWidth;
    protected int layout;

    public boolean accepts(BaseItem item, PropertyMap style)
    {
        return true;
    }

    public void applyStyle(PropertyMap style)
    {
        // The owner must be set before any style is applied.
        layout = owner.layout;
    }

    public void applyStyleBox(PropertyMap style, int width)
    {
        owner.paddingLeft = style.getMarginLeft(width);
        owner.paddingRight = style.getMarginRight(width);
        owner.paddingTop = style.getMarginTop(width);
        owner.paddingBottom = style.getMarginBottom(width);
        // The spacing values are kept here as well as on the owner.
        innerGapA = owner.innerGapA = style.getSpacingLeft(width);
        innerGapB = owner.innerGapB = style.getSpacingTop(width);
    }

    public void applyStyleFields(PropertyMap style, int width)
    {
        owner.marginLeft = style.getPaddingLeft(width);
        owner.marginRight = style.getPaddingRight(width);
        owner.marginTop = style.getPaddingTop(width);
        owner.marginBottom = style.getPaddingBottom(width);
    }

    /** Told when the owner's style is applied again (full) or partly re-resolved. */
    public void refreshStyle(PropertyMap style, boolean full)
    {
    }

    /** Told when the owner takes its focused style. */
    public void enterStyle(PropertyMap style, int direction)
    {
    }

    /** Told when the owner leaves its focused style. */
    public void resetStyle(PropertyMap style)
    {
    }

    /**
     * Must set contentWidth and contentHeight for the item; the setters below only store the
     * values.
     */
    public abstract void sizeContent(BaseItem item, int availWidth, int allocatedWidth, int availHeight);

    protected abstract void paintContent(BaseItem item, int x, int y, int right, int bottom, Graphics g);

    /**
     * By default the border and the background draw themselves; override to draw them differently.
     */
    public void paintBorder(OwnedItem border, int x, int y, int width, int height, Graphics g)
    {
        border.paint(x, y, width, height, g);
    }

    public void paintBackground(BoundedItem background, int x, int y, int width, int height, Graphics g)
    {
        background.paint(x, y, width, height, g);
    }

    public void setContentWidth(int width)
    {
        contentWidth = width;
    }

    public void setContentHeight(int height)
    {
        contentHeight = height;
    }

    /** Handles a key (code and game action) for the owner; true when used. */
    public boolean pressAt(int keyCode, int action)
    {
        return false;
    }

    public static boolean isSelectHandled()
    {
        return false;
    }

    public boolean handlePointerDown(int x, int y)
    {
        return false;
    }

    public boolean handlePointerUp(int x, int y)
    {
        return false;
    }

    public boolean handleDrag(int x, int y, DragState dragState)
    {
        return false;
    }

    public void onTick(long time, DragState dragState)
    {
    }

    /** Marks the item's area for repainting. */
    protected final void drawItemFrame(BaseItem item, DragState dragState)
    {
        item.clipTo(dragState);
    }

    public void showNotify()
    {
    }

    public static void hideNotify()
    {
    }

    public void releaseResources()
    {
    }

    /**
     * Afterwards the apply methods fail until a new owner is set.
     */
    public void destroy()
    {
        owner = null;
    }

    /**
     * Nothing is persisted by default. A subclass that keeps state must override both read and
     * write, with the fields in the same order.
     */
    public void read(DataInputStream in) throws IOException
    {
    }

    public void write(DataOutputStream out) throws IOException
    {
    }
}
