/*
 * Partly desaturates a Bitmap. The model resolves to an amount out of 1024. If that amount is
 * nonzero, each pixel is mixed toward its weighted grey level and written into a cached bitmap of
 * the same size; otherwise the source is returned untouched. The model is persisted through
 * ObjectSerializer, while the cache is transient and rebuilt when needed. The returned cache is
 * reused, so the next call overwrites the previous result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ColorTintFilter extends StateRecord {
  private SizeSpec model;
  private transient Bitmap cache;

  public final Bitmap applyTint (Bitmap source) {
    // blends each pixel between its own colour and its weighted grey level, by the model's fraction of 1024

    boolean active = false;
    if (model != null) {
      active = model.resolveAgainst(1024) != 0;
    }
    if (!active) {
      return source;
    }

    // The cache is reallocated only when the source dimensions differ.
    if (cache == null || cache.width != source.width || cache.height != source.height) {
      cache = new Bitmap(source.width, source.height);
    }

    int[] src = source.pixels;
    int[] dst = cache.pixels;
    // For an amount of 512, both value and invert are 512, giving an even mix of the pixel's own
    // colour and its grey.
    int value = 1024 - model.resolveAgainst(1024);
    int invert = 1024 - value;

    // Each channel sum is scaled by 2^20: the channel's own weight is value·1024, and the grey
    // weights 306+601+117 add up to 1024. The largest sum, 255·2^20, fits in an int.
    int modRed = (value << 10) + (invert * 306);
    int modRedGreen = invert * 306;
    int modRedBlue = invert * 306;
    int modGreen = (value << 10) + (invert * 601);
    int modGreenRed = invert * 601;
    int modGreenBlue = invert * 601;
    int modBlue = (value << 10) + (invert * 117);
    int modBlueRed = invert * 117;
    int modBlueGreen = invert * 117;

    for (int i = 0; i < dst.length; i++) {
      int color = src[i];
      int alpha = color & 0xff000000;
      int red = 0x00ff & (color >> 16);
      int green = 0x00ff & (color >> 8);
      int blue = 0x00ff & color;

      // Shifting by 4, 12 and 20 both divides by 2^20 and places the result in the red, green and
      // blue bytes. At full amount, pure red 255 gives 255·306·1024 >> 20 = 76. Alpha is kept
      // unchanged.
      dst[i] = alpha
              | (((red * modRed) + (green * modGreenRed) + (blue * modBlueRed)) >> 4) & 0x00ff0000
              | (((red * modRedGreen) + (green * modGreen) + (blue * modBlueGreen)) >> 12) & 0x0000ff00
              | (((red * modRedBlue) + (green * modGreenBlue) + (blue * modBlue)) >> 20);
    }

    return cache;
  }

  public final void read (DataInputStream stream) throws IOException {
    super.read(stream);
    model = (SizeSpec) ObjectSerializer.read(stream);
  }

  public final void write (DataOutputStream stream) throws IOException {
    super.write(stream);
    ObjectSerializer.write(model, stream);
  }
}
