package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A gauge: a value out of maxValue drawn as a bar. A maxValue of -1 is an indefinite gauge that
 * draws no bar (its style's renderer may animate it).
 */
public final class RangeValue extends BaseItem
{
    private int maxValue;
    private int value;

    public RangeValue(String label, boolean interactive, int maxValue, int value)
    {
        this(label, interactive, maxValue, value, null);
    }

    public RangeValue(String label, boolean interactive, int maxValue, int value, PropertyMap style)
    {
        super(label, 0, interactive ? 3 : 0, style);
        this.maxValue = maxValue;
        this.value = value;
    }

    public final int getMaxValue()
    {
        return maxValue;
    }

    public final int getValue()
    {
        return value;
    }

    public final void setValue(int value)
    {
        this.value = value;
        // Repaints on every call, even when the value is unchanged.
        repaint();
    }

    protected final void sizeContent(int firstLineWidth, int availWidth, int availHeight)
    {
        contentWidth = availWidth;
        // The bar is always 8 pixels high and spans the whole available width.
        contentHeight = 8;
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g)
    {
        // This also guards the division below: a maxValue of 0, or the indefinite -1, draws no
        // bar.
        if (maxValue <= 0)
            return;
        g.setColor(style.getColor());
        g.drawRect(x, y, right - x - 1, contentHeight - 1);
        // The filled width scales with the value. Example: a width of 100 and a value of 3 out of
        // 10 fills 30 pixels.
        g.fillRect(x, y, (right - x) * value / maxValue, contentHeight);
    }
}
