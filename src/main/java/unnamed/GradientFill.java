/*
 * Paints a vertical color gradient, one horizontal line per row, from startColor to endColor over
 * a band of rows set by two SizeSpecs resolved against the area height. The per-row colors come
 * from PixelRenderer.createGradientColors and are cached together with the height they were built
 * for, so a paint at a new height rebuilds them. onRemoved clears the cache and scales. read and
 * write stream the fields, including the cached colors, in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GradientFill
extends OwnedItem {

	private int          startColor;
	private int          endColor;
	private int          strokeWidth;
	private SizeSpec     startScale;
	private SizeSpec     endScale;
	private int[]        gradientColors;
	private int          gradientLength;
	private int          gradientStart;
	private int          gradientEnd;

	/**
	 * only the fourth parameter is used; it gives the start of the gradient.
	 */
	public GradientFill (int startColor,
	                     int endColor,
	                     int count,
	                     int orientation,
	                     int nullSpace2,
	                     boolean orientbool) {
		this ( startColor,
		       endColor,
		       0,
		       new SizeSpec ( orientation, true ),
		       new SizeSpec ( 100, true ) );
	}

	public GradientFill (int startColor,
	                     int endColor,
	                     int strokeWidth,
	                     SizeSpec gradientOffset,
	                     SizeSpec gradientScale) {

		this.startColor=startColor;
		this.endColor          =endColor;
		this.strokeWidth       =strokeWidth;

		// When start and end resolve to the same value against 100, the scales stay null and paint
		// spreads the gradient over the whole height. An end that resolves before the start is
		// replaced with SizeSpec(100, true).
		if (gradientOffset!=null&&gradientScale!=null) {

			if (gradientOffset.resolveAgainst (100)==
			    gradientScale.resolveAgainst (100)) return;
			this.startScale        =gradientOffset;

			if (gradientScale.resolveAgainst (100)<
			    gradientOffset.resolveAgainst (100))
				gradientScale               =new SizeSpec ( 100, true );
			this.endScale          =gradientScale;

		}

	}

	/**
	 * draws a gradient in the provided rectangle.
	 * atm it only draws vertical gradients.
	 */
	public void paint (int x, int y, int width, int height, Graphics g) {

		// A zero or negative height draws nothing and leaves the cache untouched.
		if (height <= 0) return;

		// strokeWidth is passed as the stroke style and reset to 0 (Graphics.SOLID) at the end.
		g.setStrokeStyle (strokeWidth);

		int start = gradientStart;
		int end   = gradientEnd;

		// Height is the only cache key. Example: height 40 with scales resolving to 10 and 30
		// builds 20 colors. Rows 0–9 use startColor, rows 10–29 use gradientColors[0..19], and
		// rows 30–39 keep the last gradient color because setColor is not called again.
		if ( gradientColors    == null
		     || gradientLength != height ) {

			int numColors;

			if (startScale  != null) {

				gradientStart=startScale.resolveAgainst ( height );
				gradientEnd  =endScale.resolveAgainst ( height );
				numColors    =gradientEnd - gradientStart;
				start        =gradientStart;
				end          =gradientEnd;

			}

			else {
				gradientEnd=height;
				end        =height; numColors=height;

			}

			gradientColors=PixelRenderer.createGradientColors ( startColor, endColor, numColors );
			gradientLength=height;

		}

		int curY = y;
		// drawLine includes both end points, so drawing from x to x+width-1 covers exactly width
		// pixels.
		width--;

		g.setColor (startColor);

		for (int i = 0; i < height; i++) {

			if (i >= start && i < end)
				g.setColor ( gradientColors[i - start] );

			g.drawLine (x, curY, x + width, curY);

			curY++;

		}

		g.setStrokeStyle (0);

	}

	public void onRemoved () {

		super.onRemoved();
		gradientColors  = null;
		endScale        = null;
		startScale      = null;

	}

	public GradientFill () { }

	public void read (DataInputStream in) throws IOException {

		super.read (in);

		endColor  = in.readInt ();
		endScale  = (SizeSpec) ObjectSerializer.read (in);
		gradientEnd   = in.readInt ();

		if (in.readBoolean ()) {

			int len = in.readInt ();
			gradientColors = new int[len];

			for (int i = 0; i < len; i++)
				gradientColors[i] = in.readInt ();

		}

		gradientLength = in.readInt ();
		startScale      = (SizeSpec) ObjectSerializer.read (in);
		gradientStart   = in.readInt ();
		strokeWidth     = in.readInt ();
		startColor      = in.readInt ();

	}

	public void write (DataOutputStream out) throws IOException {

		super.write (out);

		out.writeInt (endColor);
		ObjectSerializer.write (endScale, out);
		out.writeInt (gradientEnd);

		if (gradientColors != null) {

			out.writeBoolean (true);
			int len = gradientColors.length;
			out.writeInt (len);

			for (int i = 0; i < len; i++)
				out.writeInt (gradientColors[i]);

		} else out.writeBoolean (false);

		out.writeInt (gradientLength);
		ObjectSerializer.write (startScale, out);
		out.writeInt (gradientStart);
		out.writeInt (strokeWidth);
		out.writeInt (startColor);

	}

}
