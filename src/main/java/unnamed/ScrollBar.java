/*
 * A vertical scroll bar item whose thumb mirrors the owning screen's scroll position. updateThumb
 * is the entry point: it records the content and view heights, derives the thumb offset and
 * length, and lays the bar out to the view height. Painting and pointer handling then read those
 * values. A press on the bar arms pointerOver. A drag maps the pointer y straight to a scroll
 * position through screen.scrollTo. A release off the thumb pages by half the screen's content
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends BaseItem
{
  protected int trackLength;
  private int thumbOffset, thumbLength;
  private int viewHeight;
  private int totalHeight;
  protected boolean scrollable;
  private boolean allowOvershoot;
  private boolean dragging;
  protected boolean pointerOver;
  private SizeSpec sizeRule;
  private int barColor;
  private int minThumb;

  public ScrollBar() {
    this.allowOvershoot = true;
    this.minThumb = 1;
  }

  public ScrollBar(PropertyMap style) {
    super(style);
    this.allowOvershoot = true;
    this.minThumb = 1;
  }

  /**
   * Returns 0 and marks the bar not scrollable when everything fits; otherwise it returns the
   * laid-out width. Example: view 200, content 800, scroll -100 give offset 100*200/800 = 25 and
   * length 200*200/800 = 50.
   */
  public final int updateThumb(int totalScroll, int viewHeight, int contentHeight, int currentScroll)
  {
    this.totalHeight = contentHeight;
    this.viewHeight = viewHeight;

    if ((viewHeight >= contentHeight) || (contentHeight == 0)) {
      this.scrollable = false;
      return 0;
    }

    int previousOffset = this.thumbOffset;
    int previousLength = this.thumbLength;

    this.scrollable = true;
    this.trackLength = viewHeight;

    int newOffset = -currentScroll * viewHeight / contentHeight;
    int newLength = viewHeight * viewHeight / contentHeight;

    // A positive scroll gives a negative offset, and that overflow is taken off the thumb length,
    // e.g. scroll 40 gives offset -10, so a length of 50 becomes 40 at offset 0.
    if (newOffset < 0) {
      newLength += newOffset;
      newOffset = 0;
    }

    this.thumbOffset = newOffset;

    // Relays out only when the layout is stale or the track length changed; height is then forced
    // to the track length either way.
    if ((!this.layoutValid) || (this.trackLength != this.height)) {
      layoutContent(totalScroll, totalScroll, viewHeight);
    }

    this.height = this.trackLength;

    if (newLength < this.minThumb) {
      newLength = this.minThumb;
    }
    else if (newLength < 0) {
      newLength = 0;
    }

    this.thumbLength = newLength;

    return this.width;
  }

  public static void reset()
  {
  }

  protected final void sizeContent(int firstLineWidth, int availWidth, int availHeight)
  {
    if (this.sizeRule != null)
      this.contentWidth = this.sizeRule.resolveAgainst(availWidth);
    else {
      this.contentWidth = 2;
    }
    // Content height is the track minus all vertical padding, margins and insets, so the item's
    // whole box equals the track length.
    this.contentHeight = (this.trackLength - (this.paddingTop + this.paddingBottom + this.marginTop + this.marginBottom + getInsetTop() + getInsetBottom()));
  }

  public final void paintItem(int scrollOffset, int scrollY, int viewWidth, int viewHeight, Graphics g)
  {
    if (!this.scrollable) {
      return;
    }
    super.paintItem(scrollOffset, scrollY, viewWidth, viewHeight, g);
  }

  protected final void paintContent(int scrollOffset, int scrollY, int viewWidth, int viewHeight, Graphics g)
  {
    boolean clipped = false;
    int clipX = 0; int clipY = 0; int clipW = 0; int clipH = 0;

    // When the thumb runs past the content bottom, the clip is narrowed to the track while
    // painting and restored afterwards.
    if (this.thumbOffset + this.thumbLength > this.contentHeight) {
      clipped = true;
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipW = g.getClipWidth();
      clipH = g.getClipHeight();

      g.clipRect(clipX, scrollY, clipW, this.contentHeight);
    }

    g.setColor(this.barColor);
    g.fillRect(scrollOffset, scrollY + this.thumbOffset, this.contentWidth, this.thumbLength);

    if (clipped)
      g.setClip(clipX, clipY, clipW, clipH);
  }

  public final void applyStyle(PropertyMap style)
  {
    super.applyStyle(style);

    SizeSpec sizeRule;
    // Keys 119 and 120 override only when present, so a style without them keeps the previous size
    // rule and colour.
    if ((sizeRule = (SizeSpec)style.getObject(119)) != null) {
      this.sizeRule = sizeRule;
    }

    Integer color;
    if ((color = style.getInteger(120)) != null)
      this.barColor = color.intValue();
  }

  protected final boolean handlePointerDown(int x, int y)
  {
    this.pointerOver = false;

    // A press is accepted only while content overflows and y lies within the view height;
    // pointerOver carries the result to the later drag and release.
    if ((this.totalHeight <= this.viewHeight) || (y < 0) || (y > this.viewHeight)) {
      return false;
    }

    // Negative x is accepted up to one bar width to the left, except when overshoot is off while
    // the bar is scrollable.
    if ((x < 0) && ((!this.allowOvershoot) && (this.scrollable) || (x < -this.width))) {
      return false;
    }

    this.pointerOver = true;
    return true;
  }

  protected final boolean handlePointerUp(int x, int y)
  {
    if (this.totalHeight <= this.viewHeight) {
      return false;
    }

    if (this.pointerOver) {
      // A release that ends a drag is consumed without paging.
      if (this.dragging) {
        return true;
      }

      int scroll = 0;

      // A tap above the thumb passes plus half the screen's content height to scrollBy, and a tap
      // below passes minus half; a tap on the thumb does nothing.
      if (y < this.thumbOffset)
        scroll = this.screen.contentHeight / 2;
      else if (y > this.thumbOffset + this.thumbLength)
        scroll = -(this.screen.contentHeight / 2);

      if (scroll != 0) {
        this.screen.scrollBy(scroll);
        return true;
      }
    }

    return false;
  }

  protected final boolean acceptsDrag(int x, int y)
  {
    this.dragging = false;

    if (this.totalHeight <= this.viewHeight) {
      return false;
    }

    if (this.pointerOver) {
      int scroll;
      // Maps y proportionally to a scroll distance clamped to 0..total-view, e.g. view 200 and
      // total 800: y 50 gives 200, while y 190 gives 760, which is clamped to 600. It is negated
      // for scrollTo, matching updateThumb's sign.
      if ((scroll = y * this.totalHeight / this.viewHeight) < 0)
        scroll = 0;
      else if (scroll > this.totalHeight - this.viewHeight) {
        scroll = this.totalHeight - this.viewHeight;
      }

      this.screen.scrollTo(-scroll, false);
      this.dragging = true;
      return true;
    }

    return false;
  }
}
