package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The blank screen the canvas shows while no other screen is set.
 */
public class BackgroundAlert extends BaseScreen
{
    protected final void paint(Graphics g)
    {
        // Fills the whole canvas white, so nothing earlier shows through.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
