/*
 * An ImageItem that sizes its content from optional width and height rules resolved against the
 * available space. When that size differs from the image's own, scaledImage is rebuilt from the
 * source pixels. With keepAspect set, each target is capped at the source dimension, so the image
 * is only ever shrunk. A rebuilt image is kept until a different target size is needed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ScaledImageItem extends ImageItem
{
  private Image image;
  private SizeSpec widthRule;
  private SizeSpec heightRule;
  private boolean keepAspect;

  /**
   * Every argument is passed on to the full constructor, with no style map.
   */
  public ScaledImageItem(String label, Image image, SizeSpec widthRule, SizeSpec heightRule, int layout, String permalink, boolean keepAspect)
  {
    this(label, image, widthRule, heightRule, layout, permalink, keepAspect, null);
  }

  private ScaledImageItem(String label, Image image, SizeSpec widthRule, SizeSpec heightRule, int layout, String permalink, boolean keepAspect, PropertyMap style)
  {
    super(label, image, layout, permalink, null);
    this.image = image;
    this.widthRule = widthRule;
    this.heightRule = heightRule;
    this.keepAspect = keepAspect;
  }

  protected final void sizeContent(int firstLineWidth, int availWidth, int availHeight)
  {
    super.sizeContent(firstLineWidth, availWidth, availHeight);

    int width = 0; int height = 0;

    if (image != null) {
      width = image.getWidth();
      height = image.getHeight();
    }

    int targetWidth = width;
    int targetHeight = height;

    // A rule replaces the natural size on its own axis, e.g. a width rule resolving to 50 on a
    // 100x40 image with no height rule gives a 50x40 target.
    if (widthRule != null)
      targetWidth = widthRule.resolveAgainst(availWidth);
    if (heightRule != null) {
      targetHeight = heightRule.resolveAgainst(availHeight);
    }

    if (keepAspect) {
      targetWidth = Math.min(width, targetWidth);
      targetHeight = Math.min(height, targetHeight);
    }

    // Content size is set before the null check, so an item with no image still takes the size its
    // rules give, or 0x0 with no rules.
    this.contentHeight = targetHeight;
    this.contentWidth = targetWidth;

    if (image == null) {
      return;
    }

    Image scaled = this.scaledImage;

    // Scaling runs only when the target differs from the source and the current scaledImage is not
    // already at the target size.
    if ((width != targetWidth) || (height != targetHeight)) {
      if ((targetWidth != scaled.getWidth()) || (targetHeight != scaled.getHeight())) {
        // Targets of 1 pixel or less leave the previous scaled image in place.
        if ((targetWidth <= 1) || (targetHeight <= 1)) {
          return;
        }

        // Reads the whole source as ARGB with a scan length equal to its width; StringUtil.scale
        // then fills a targetWidth x targetHeight buffer that becomes an image with alpha kept.
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        int[] rgbData = new int[targetWidth * targetHeight];
        StringUtil.scale(pixels, targetWidth, targetHeight, width, height, rgbData);

        this.scaledImage = Image.createRGBImage(rgbData, targetWidth, targetHeight, true);
      }
    }
  }
}
