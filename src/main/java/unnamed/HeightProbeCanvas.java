/*
 * Empty canvas whose getHeight gives the canvas height before a Clock exists.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class HeightProbeCanvas extends Canvas {

	protected final void paint(Graphics g) {

	}

}
