/*
 * Turns pixel data into a white mask whose alpha comes from each pixel's low (blue) byte, either
 * as a new Bitmap or in place in an int array. The persisted state is only what StateRecord reads
 * and writes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AlphaMaskFilter extends StateRecord {

  // builds a white image whose alpha is taken from the blue channel of the source
  public static Bitmap extractAlpha (Bitmap source) {
    // This filter has no model set, so applyTint hands back the source bitmap itself.
    ColorTintFilter filter = new ColorTintFilter();
    Bitmap tinted = filter.applyTint(source);
    
    int[] alpha = new int[tinted.pixels.length];
    for (int i = 0; i < alpha.length; i++) {
      alpha[i] = 0x00ffffff;
      // The low byte moves into the alpha byte over white, so a pixel 0x123456 becomes 0x56ffffff.
      alpha[i] |= (tinted.pixels[i] & 0x000000ff) << 24;
    }

    return new Bitmap(alpha, source.width);
  }

  /**
   * Applies the same low-byte-to-alpha mapping as extractAlpha, overwriting the array in place.
   */
  public static void whitenPixels (int[] source, int start, int length) {
    for (int i = 0; i < length; i++) {
      source[i] = 0x00ffffff | (source[i] & 0xff) << 24;
    }
  }

  public final void read (DataInputStream stream) throws IOException {
    super.read(stream);
  }

  public final void write (DataOutputStream stream) throws IOException {
    super.write(stream);
  }
}
