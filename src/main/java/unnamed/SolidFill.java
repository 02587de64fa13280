/*
 * Fills an area with one color, given directly or taken once from a ColorSource on the first
 * paint. read and write stream the color, the source and the resolved flag in matching order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SolidFill
extends       OwnedItem {

	private int color;
	private ColorSource colorSource;
	private boolean     colorResolved;

	public SolidFill (int color) {

		this.color    = color;
		colorResolved = true;

	}

	public SolidFill (ColorSource colorSource) {

		this.colorSource   = colorSource;
		this.colorResolved = false;

	}

	public final void paint ( int x, int y, int width, int height, Graphics g ) {

		// After the first paint the source is dropped and never asked again. setColor replaces
		// both the color and the source.
		if (!colorResolved) {

			color          = colorSource.getColor();
			colorResolved = true;
			colorSource    = null;

		}

		g.setColor ( color );
		g.fillRect ( x, y, width, height );

	}

	public final void setColor ( int color ){
		this.color     = color;
		colorSource    =null;
		colorResolved  = true;
	}

	public SolidFill () { }

	public final void read (DataInputStream in) throws IOException {

		super.read (in);

		color         = in.readInt ();
		colorSource   = (ColorSource) ObjectSerializer.read (in);
		colorResolved = in.readBoolean ();

	}

	public final void write (DataOutputStream out) throws IOException {

		super.write (out);

		out.writeInt (color);
		ObjectSerializer.write (colorSource, out);
		out.writeBoolean (colorResolved);

	}

}
