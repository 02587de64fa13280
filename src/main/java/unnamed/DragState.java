/*
 * Keeps a bounding box of everything reported since the last reset. The first call after a reset
 * starts the box from its own rectangle, and later calls only grow it.
 */
package unnamed;

/**
 * Accumulates the screen region to repaint: every clip, setClip, setBounds, include or intersect
 * call unions its rectangle into the region.
 */
public final class DragState
{
    public boolean dirty;
    public boolean moved;
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Clears only the flags; the old edges do no harm, because the next clip overwrites them while
     * dirty is false.
     */
    public final void reset()
    {
        dirty = false;
        moved = false;
    }

    public final void clip(int x, int y, int width, int height)
    {
        if (!dirty)
        {
            left = x;
            top = y;
            right = x + width;
            bottom = y + height;
        } else
        {
            // Unions the new rectangle with the box so far: a box from 0,0 to 10,10 plus a 5 by 5
            // rectangle at 8,8 grows to 0,0 to 13,13, so getWidth returns 13.
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x + width);
            bottom = Math.max(bottom, y + height);
        }
        dirty = true;
        moved = true;
    }

    public final void setClip(int x, int y, int width, int height)
    {
        clip(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        clip(x, y, width, height);
    }

    public final void include(int x, int y, int width, int height)
    {
        clip(x, y, width, height);
    }

    public final void intersect(int x, int y, int width, int height)
    {
        clip(x, y, width, height);
    }

    public final int getX()
    {
        return left;
    }

    public final int getY()
    {
        return top;
    }

    public final int getWidth()
    {
        return right - left;
    }

    public final int getHeight()
    {
        return bottom - top;
    }
}
