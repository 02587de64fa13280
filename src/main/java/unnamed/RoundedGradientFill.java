/*
 * Draws a GradientFill with rounded left and right ends. It renders the gradient once into an
 * off-screen sample just wider than the two corners, masks it with a rounded rectangle, and cuts
 * the masked pixels into a left block, a one-pixel middle column and a right block. Paint draws
 * the left block, repeats the middle column across the width, then draws the right block. The
 * pieces stay cached until the height changes or onRemoved clears them. read and write stream them
 * in matching order after GradientFill's fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * version of GradientFill that draws rounded corners.
 */
public class RoundedGradientFill
extends GradientFill {

	private int width;
	private int height;
	private int cornerWidth;
	private int cornerHeight;
	private int[] topLeftCorner;
	private int[] topRightCorner;
	private int[] middleStrip;

	public RoundedGradientFill (int startColor,
	                            int endColor,
	                            int start,
	                            int end,
	                            boolean percentages,
	                            int width,
	                            int height) {

		super ( startColor, endColor, 0,
						new SizeSpec(start,percentages),
						new SizeSpec(end  ,percentages) );

		this.width        = width;
		this.height       = height;
		this.cornerWidth  = width  / 2;
		this.cornerHeight = height / 2;

	}

	public void paint (int x, int y, int width, int height, Graphics g) {

		int w = width;
		int h = height;

		// Areas narrower or shorter than the configured corner size, or under 2 rows high, get the
		// plain gradient.
		if ( w <  this.width   ||
		     h <  this.height  ||
		     h <  2              ) {

			super.paint ( x, y, width, height, g );
			return;

		}

		RoundedGradientFill mthis = this;

		// The cache is keyed on height through middleStrip.length, which holds one pixel per row.
		if ( mthis.topLeftCorner == null          ||
		     mthis.topRightCorner== null          ||
		     mthis.middleStrip   == null          ||
		     mthis.middleStrip.length != h         ) {

			// Example: width 10 gives cornerWidth 5 and an 11-pixel-wide sample, made of 5 left
			// columns, 1 middle column and 5 right columns.
			int sampleWidth  = mthis.cornerWidth * 2 + 1;
			int sampleHeight = h;

			Image sample     = Image.createImage ( sampleWidth, sampleHeight );
			Graphics gc      = sample.getGraphics ();
			super.paint ( 0, 0, sampleWidth, sampleHeight, gc );

			// The gradient pixels must be read before the painter draws over the same image to
			// build the mask.
			int[] pixels     = new int[sampleWidth * sampleHeight];
			sample.getRGB ( pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight );

			// draw the rounded shape over the gradient to get the mask
			RoundedRectPainter rrp;
			(rrp=new RoundedRectPainter ( gc )).setColor(0);
			rrp.fillRect ( 0, 0, sampleWidth, sampleHeight );
			rrp.setColor ( 0xffffffff );
			rrp.fillRoundRect ( 0, 0, sampleWidth - 1, sampleHeight - 1,
			                    mthis.width, mthis.height );

			Bitmap bitmap            = new Bitmap ( pixels, sampleWidth );
			int[] maskPixels         = new int[sampleWidth * sampleHeight];
			sample.getRGB ( maskPixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight );
			new PixelFilter ();
			PixelFilter.apply ( maskPixels, 0, maskPixels.length );
			// The masked result is taken back from bitmap.pixels.
			StringUtil.applyMask ( bitmap, new Bitmap ( maskPixels, sampleWidth ) );

			pixels                   = bitmap.pixels;

			mthis.topLeftCorner  = new int[mthis.cornerWidth * sampleHeight];
			mthis.topRightCorner = new int[mthis.cornerWidth * sampleHeight];
			mthis.middleStrip    = new int[sampleHeight];

			int x1 = 0;
			int x2 = 0;
			int y1 = 0;
			int mx2= 0;

			// split each row into left part, middle pixel and right part
			while ( x1 < pixels.length ) {

				for ( int X = 0; X < mthis.cornerWidth; X++ )
					mthis.topLeftCorner[y1++]  = pixels[x1++];

				mthis.middleStrip   [mx2++] = pixels[x1++];

				for (int X = 0; X < mthis.cornerWidth; X++)
					mthis.topRightCorner[x2++] = pixels[x1++];

			}

		}

		PixelRenderer.draw ( topLeftCorner, x,                     y,                cornerWidth, middleStrip.length, true, g );

		// With an area 100 wide and cornerWidth 5, the middle column is drawn at columns 5 through
		// 94 and the right block starts at column 95.
		int c = x +  cornerWidth;
		int m = x +  width - cornerWidth;

//		fill middle:
				for (      ;c < m  ; c++  )
					PixelRenderer.draw                      ( middleStrip,    c,            y, 1,           middleStrip.length, true, g );

		PixelRenderer.draw ( topRightCorner, x + width - cornerWidth,   y,                cornerWidth, middleStrip.length, true, g );

	}

	public void onRemoved () {

		super.onRemoved ();
		topLeftCorner  = null;
		topRightCorner = null;
		middleStrip    = null;

	}

	public RoundedGradientFill () { }

	public void read (DataInputStream in) throws IOException {

		super.read (in);

		// The order here must mirror write.
		height = in.readInt ();
		width = in.readInt ();

		if (in.readBoolean ()) {
			int len1 = in.readInt ();
			middleStrip = new int[len1];
			for (int i = 0; i < len1; i++)
				middleStrip[i] = in.readInt ();
		}

		if (in.readBoolean ()) {
			int len2 = in.readInt ();
			topLeftCorner = new int[len2];
			for (int j = 0; j < len2; j++)
				topLeftCorner[j] = in.readInt ();
		}

		cornerHeight = in.readInt ();
		cornerWidth = in.readInt ();

		if (in.readBoolean ()) {
			int len3 = in.readInt ();
			topRightCorner = new int[len3];
			for (int k = 0; k < len3; k++)
				topRightCorner[k] = in.readInt ();
		}

	}

	public void write (DataOutputStream out) throws IOException {

		super.write (out);

		out.writeInt (height);
		out.writeInt (width);

		if (middleStrip != null) {
			out.writeBoolean (true);
			int len1 = middleStrip.length;
			out.writeInt (len1);
			for (int i = 0; i < len1; i++)
				out.writeInt (middleStrip[i]);
		} else out.writeBoolean (false);

		if (topLeftCorner != null) {
			out.writeBoolean (true);
			int len2 = topLeftCorner.length;
			out.writeInt (len2);
			for (int j = 0; j < len2; j++)
				out.writeInt (topLeftCorner[j]);
		} else out.writeBoolean (false);

		out.writeInt (cornerHeight);
		out.writeInt (cornerWidth);

		if (topRightCorner != null) {
			out.writeBoolean (true);
			int len3 = topRightCorner.length;
			out.writeInt (len3);
			for (int k = 0; k < len3; k++)
				out.writeInt (topRightCorner[k]);
		} else out.writeBoolean (false);

	}

}
