/*
 * Empty canvas whose getWidth gives the canvas width before a Clock exists.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class WidthProbeCanvas extends Canvas {

	protected final void paint(Graphics g) {

	}

}
