/*
 * Fills an area with an optional background color and draws one image anchored inside it, shifted
 * by x and y offsets resolved against the area size. The image is either given directly or named
 * by a path and loaded lazily on the first paint. onRemoved drops a path-loaded image so the next
 * paint loads it again. read and write stream the same fields in the same order after the
 * OwnedItem fields, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlignedImage
extends OwnedItem {

	private Image      image;
	private int        backgroundColor;
	private boolean    imageLoaded;
	private String     imagePath;
	private int        alignment;
	private boolean    centered;
	private SizeSpec   xOffset;
	private SizeSpec   yOffset;

	public AlignedImage (int      backgroundColor,
	                     String   imagePath,
	                     int      alignment,
	                     SizeSpec xOffset,
	                     SizeSpec yOffset) {

		this.backgroundColor    =backgroundColor;
		this.imagePath          =imagePath;
		this.alignment          =alignment;
		this.xOffset            =xOffset;
		this.yOffset            =yOffset;
		// Alignment 3 is Graphics.HCENTER|VCENTER (1|2), which paint handles as a special case by
		// anchoring at the area's middle.
		this.centered           =alignment==3;
		// With no path there is nothing to load, so the image stays null and paint draws only the
		// background.
		this.imageLoaded        =imagePath==null;

	}

	public AlignedImage (int      backgroundColor,
	                     Image    image,
	                     int      alignment,
	                     SizeSpec xOffset,
	                     SizeSpec yOffset) {

		this.backgroundColor    =backgroundColor;
		this.image              =image;
		this.imagePath          =null;
		this.imageLoaded        =true;
		this.alignment          =alignment;
		this.xOffset            =xOffset;
		this.yOffset            =yOffset;
		this.centered           =alignment==3;

	}

	public final void paint (int x, int y, int width, int height, Graphics g) {

		// A failed load is swallowed but still marks the image as loaded, so a missing file is
		// tried only once and later paints draw only the background.
		if (!imageLoaded) {
			try {
				image=Theme.loadImage ( imagePath );
			} catch (IOException e) {}
			imageLoaded=true;
		}

		// -1 means no background fill.
		if (backgroundColor!=-1) {

			g.setColor (backgroundColor);
			g.fillRect (x, y, width, height);

		}

		x += xOffset.resolveAgainst (width);
		y += yOffset.resolveAgainst (height);

		if (image != null) {

			if (centered) {

				int halfWidth =width /2;
				int halfHeight=height/2;
				g.drawImage(image, x + halfWidth,y + halfHeight, 3);

			} else {

				// The anchor point is moved to the matching edge or middle of the area so that
				// drawImage's anchor lines up with it. For example, RIGHT|BOTTOM (8|32) puts the
				// image's bottom-right corner at (x+width, y+height), while LEFT and TOP leave the
				// point at x, y.
				int px=x;
				int py=y;
				int alignment=this.alignment;

				if ((alignment&Graphics.HCENTER) == Graphics.HCENTER)
					px += width / 2;
				else if ((alignment&Graphics.RIGHT) == Graphics.RIGHT)
					px += width;
				if ((alignment&Graphics.VCENTER) == Graphics.VCENTER)
					py += height / 2;
				else if ((alignment&Graphics.BOTTOM) == Graphics.BOTTOM)
					py += height;

				g.drawImage(image, px,py, alignment);

			}

		}

	}

	public final void onRemoved () {
		// Only path-loaded images are dropped, because an image handed to the constructor can't be
		// reloaded.
		if (imagePath != null) {
			imageLoaded = false;
			image       = null;
		}
	}

	public AlignedImage () { }

	public final void read (DataInputStream in) throws IOException {

		// The order of the fields read here must match write exactly.
		super.read (in);

		alignment       = in.readInt ();
		backgroundColor = in.readInt ();
		centered        = in.readBoolean ();
		image           = (Image)  ObjectSerializer.read (in);
		imagePath       = (String) ObjectSerializer.read (in);
		imageLoaded     = in.readBoolean ();
		xOffset         = (SizeSpec)ObjectSerializer.read (in);
		yOffset         = (SizeSpec)ObjectSerializer.read (in);

	}

	public final void write (DataOutputStream out) throws IOException {

		super.write (out);

		out.writeInt (alignment);
		out.writeInt (backgroundColor);
		out.writeBoolean (centered);
		ObjectSerializer.write (image, out);
		ObjectSerializer.write (imagePath, out);
		out.writeBoolean (imageLoaded);
		ObjectSerializer.write (xOffset, out);
		ObjectSerializer.write (yOffset, out);

	}

}
