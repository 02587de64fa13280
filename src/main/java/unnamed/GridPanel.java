package unnamed;

/**
 * A container with a fixed number of slots (rows by columns); setItem fills or replaces one slot
 * and the filled slots are its children in slot order.
 */
public final class GridPanel extends Container
{
    private final BaseItem[] slots;
    private final int columns;
    private int spacing;

    public GridPanel(int rows, int columns, PropertyMap style)
    {
        super(false, style);
        this.columns = columns;
        this.slots = new BaseItem[rows * columns];
    }

    public final void setSpacing(int spacing)
    {
        this.spacing = spacing;
        invalidate();
    }

    public final void setItem(int row, int column, Object item)
    {
        // Slots are row-major: with 3 columns, row 1 column 2 is slot 5.
        slots[row * columns + column] = (BaseItem) item;
        // Children are rebuilt from scratch so their order always follows slot order, not the
        // order items were set.
        clear();
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null)
                addChild(slots[i]);
    }

    protected final void sizeContent(int available, int width, int height)
    {
        // The spacing is handed over as the container gap before every sizing pass.
        innerGapA = spacing;
        super.sizeContent(available, width, height);
    }
}
