/*
 * Paints a filled rectangle with rounded corners in one color. The first paint renders a single
 * rounded rectangle of the configured corner size into a transparent off-screen image and cuts its
 * four quadrants into pixel arrays. Later paints reuse those arrays until onRemoved clears them.
 * Each paint draws the four corners at the area's corners and fills the rest with two overlapping
 * rectangles that form a cross. read and write stream the fields and corner arrays in matching
 * order after the OwnedItem fields.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background type for a rectangle with rounded corners.
 */
public class RoundedRect
extends OwnedItem {

	private int  color;
	private int  width;
	private int  height;
	private int  cornerWidth;
	private int  cornerHeight;
	private int[] bottomLeftCorner;
	private int[] bottomRightCorner;
	private int[] topLeftCorner;
	private int[] topRightCorner;

	public RoundedRect (int color, int width, int height) {

		this.color           = color;
		this.width           = width;
		this.height          = height;

		// Each corner quadrant is half the configured width and half the configured height.
		this.cornerWidth     = this.width  / 2;
		this.cornerHeight    = this.height / 2;

	}

	public final void paint (int x, int y, int width, int height, Graphics g) {

		RoundedRect mthis = this;

		if ( mthis.topLeftCorner  == null          ||
					 mthis.topRightCorner == null          ||
					 mthis.bottomLeftCorner   == null       ||
					 mthis.bottomRightCorner  == null        ) {

			mthis.topLeftCorner   = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.topRightCorner  = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.bottomLeftCorner    = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.bottomRightCorner   = new int[mthis.cornerWidth * mthis.cornerHeight];

			// For even width and height, the extra row and column give the shape a distinct middle
			// row and column between the quadrants. DirectUtils.createImage with ARGB 0 leaves
			// pixels outside the shape transparent.
			int w =mthis.width  + 1;
			int h =mthis.height + 1;

			Image image     =DirectUtils.createImage(w,h,0);
			RoundedRectPainter rrp;
			(rrp=new RoundedRectPainter ( image.getGraphics () )).setColor(mthis.color);
			rrp.          fillRoundRect (0, 0, w-1, h-1, mthis.width, mthis.height);

			int[] pixels    = new int[w * h];
			image.getRGB ( pixels, 0, w, 0, 0, w, h );

			mthis.topLeftCorner   = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.topRightCorner  = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.bottomLeftCorner    = new int[mthis.cornerWidth * mthis.cornerHeight];
			mthis.bottomRightCorner   = new int[mthis.cornerWidth * mthis.cornerHeight];

			int x1 = 0;
			int x2 = 0;
			int y1 = 0;

			//	copy the top corners row by row, skipping the middle column

			for (int Y = 0; Y < mthis.cornerHeight; Y++) {
				for (int X = 0; X < mthis.cornerWidth; X++) {
					mthis.topLeftCorner[y1++] = pixels[x1++];
				}
				x1 ++;

				for (int X= 0; X < mthis.cornerWidth; X++) {
					mthis.topRightCorner[x2++] = pixels[x1++];
				}
			}

			//	skip the middle row
			x1 += w;
			y1  = x2 = 0;

			for (int Y = 0; Y < mthis.cornerHeight; Y++) {
				for (int X= 0; X < mthis.cornerWidth; X++) {
					mthis.bottomLeftCorner[y1++] = pixels[x1++];
				}
				x1 ++;

				for (int X= 0; X < mthis.cornerWidth; X++) {
					mthis.bottomRightCorner[x2++] = pixels[x1++];
				}
			}

		}

		// The fills below use this color, so it is set before drawing.
		g.setColor ( color );

		PixelRenderer.draw ( topLeftCorner,  x,                     y,                cornerWidth, cornerHeight, true, g );
		PixelRenderer.draw ( topRightCorner, x + width - cornerWidth,   y,                cornerWidth, cornerHeight, true, g );

		PixelRenderer.draw ( bottomLeftCorner,   x,                     y + height - cornerHeight, cornerWidth, cornerHeight, true, g );
		PixelRenderer.draw ( bottomRightCorner,  x + width - cornerWidth,   y + height - cornerHeight, cornerWidth, cornerHeight, true, g );

		// The first band lies between the top and bottom corners across the full width, and the
		// second lies between the left and right corners across the full height. Example: a 100x40
		// area with the 10x8 corner size above gives rows y+4 to y+35 and columns x+5 to x+94.
		g.fillRect ( x,                   y + this.height / 2, width,      height - this.height );
		g.fillRect ( x + this.width / 2,      y,              width - this.width, height );

	}

	public final void onRemoved () {
		super.onRemoved ();
		bottomLeftCorner    = null;
		bottomRightCorner   = null;
		topLeftCorner   = null;
		topRightCorner  = null;
	}

	public RoundedRect () { }

	public final void read (DataInputStream in) throws IOException {

		// The order here must mirror write.
		super.read (in);

		height = in.readInt ();
		width  = in.readInt ();
		if (in.readBoolean ()) {
			int len1 = in.readInt ();
			bottomLeftCorner = new int[len1];
			for (int i = 0; i < len1; i++)
				bottomLeftCorner[i] = in.readInt ();
		}
		if (in.readBoolean ()) {
			int len2 = in.readInt ();
			bottomRightCorner = new int[len2];
			for (int j = 0; j < len2; j++)
				bottomRightCorner[j] = in.readInt ();
		}
		cornerHeight = in.readInt ();
		cornerWidth  = in.readInt ();
		color        = in.readInt ();
		if (in.readBoolean ()) {
			int len3 = in.readInt ();
			topLeftCorner = new int[len3];
			for (int k = 0; k < len3; k++)
				topLeftCorner[k] = in.readInt ();
		}
		if (in.readBoolean ()) {
			int len4 = in.readInt ();
			topRightCorner = new int[len4];
			for (int l = 0; l < len4; l++)
				topRightCorner[l] = in.readInt ();
		}

	}

	public final void write (DataOutputStream out) throws IOException {

		super.write (out);

		out.writeInt (height);
		out.writeInt (width);
		if (bottomLeftCorner != null) {
			out.writeBoolean (true);
			int len1 = bottomLeftCorner.length;
			out.writeInt (len1);
			for (int i = 0; i < len1; i++)
				out.writeInt (bottomLeftCorner[i]);
		} else out.writeBoolean (false);
		if (bottomRightCorner != null) {
			out.writeBoolean (true);
			int len2 = bottomRightCorner.length;
			out.writeInt (len2);
			for (int j = 0; j < len2; j++)
				out.writeInt (bottomRightCorner[j]);
		} else out.writeBoolean (false);
		out.writeInt (cornerHeight);
		out.writeInt (cornerWidth);
		out.writeInt (color);
		if (topLeftCorner != null) {
			out.writeBoolean (true);
			int len3 = topLeftCorner.length;
			out.writeInt (len3);
			for (int k = 0; k < len3; k++)
				out.writeInt (topLeftCorner[k]);
		} else out.writeBoolean (false);
		if (topRightCorner != null) {
			out.writeBoolean (true);
			int len4 = topRightCorner.length;
			out.writeInt (len4);
			for (int l = 0; l < len4; l++) {
				out.writeInt (topRightCorner[l]);
			}
		} else out.writeBoolean (false);

	}

}
