package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ScrollingRowLayout extends ScrollableContainer {
  // lays the container's items out in a single horizontal row, scrolling to keep the focused item visible

  private boolean clipping;
  private boolean autoScroll;
  private boolean rightAligned;

  /**
   * Starts with scrolling off and only backward navigation on; sizeContent turns clipping on
   * when the row overflows.
   */
  public ScrollingRowLayout () {
    scrollEnabled = false;
    navPrevEnabled = true;
    navNextEnabled = false;
  }

  public void sizeContent (BaseItem source, int minWidth, int maxWidth, int maxHeight) {
    Container container = (Container) source;
    allocatedWidth = maxWidth;

    // The first pass places items left to right and scrolls so the focused item's full span, from
    // tempWidth to width, stays inside maxWidth.
    int focusIndex = container.getSelectedIndex();
    int height = 0;
    int width = 0;
    BaseItem[] items = container.getChildArray();

    for (int i = 0; i < items.length; i++) {
      BaseItem item = items[i];
      int itemHeight = item.getHeightForWidth(maxWidth, maxWidth, maxHeight);
      int itemWidth = item.width;

      if (itemHeight > height) {
        height = itemHeight;
      }

      boolean last = i == items.length - 1;
      if (last) {
        // if the last item is floated-right and there's space to shift it right, go ahead and do so
        if (item.isLayoutRight() && width + item.width < maxWidth) {
          width = maxWidth - item.width;
        }
      }

      int tempWidth = width;
      item.offsetX = width;
      item.offsetY = 0;
      // No gap follows the last item, so width ends as the exact row extent.
      width += itemWidth + (last ? 0 : innerGapB);

      if (i == focusIndex) {
        // Compares against the current position for the left edge but against the scroll target
        // for the right edge.
        if (tempWidth + getScrollPos() < 0) {
          // scroll to put item at left edge
          setScrollPosition(-tempWidth, true);
        }
        else {
          if (width + getScrollTarget() > maxWidth) {
            // scroll to put item at right edge
            setScrollPosition(maxWidth - width, true);
          }
        }
        focusedItem = item;
      }

      // Any traversable item sets focusState to 3.
      if (item.traversal != 0) {
        focusState = 3;
      }
    }

    for (int i = 0; i < items.length; i++) {
      BaseItem item = items[i];

      // align items vertically within the row; a floated-right last item goes to the far-right edge
      if (item.isLayoutVCenter()) {
        // Vertically centred items are placed by halving the slack; e.g. row 20 and item 12 gives
        // offset 4.
        item.offsetY += (height - item.height) >> 1;
      }
      else if (item.isLayoutBottom()) {
        item.offsetY += height - item.height;
      }

      if (i == items.length - 1) {
        // Repeats the right float against the final width, so the last item sits flush at maxWidth
        // and the row is counted as full width.
        if (item.isLayoutRight() && width < maxWidth) {
          item.offsetX = maxWidth - item.width;
          width = maxWidth;
        }
      }
    }

    contentHeight = height;
    if (width > maxWidth) {
      clipping = true;
    }
    else {
      clipping = false;
    }
    contentWidth = width;
    // Right alignment needs both layout bits 2 and 0x800 set on the container.
    if ((container.getLayout() & 2) == 2 && (container.getLayout() & 0x800) == 0x800) {
      rightAligned = true;
    }
    else {
      rightAligned = false;
    }
  }

  public PropertyMap attachItem (int index, BaseItem item, int padding, PropertyMap source) {
    if (item != null) {
      // Scrolling on attach only happens once the row overflows; a row that fits never scrolls.
      if (clipping) {
        if (getScrollTarget() + item.offsetX < 0) {
          // scroll to put item at left edge
          setScrollPosition(-item.offsetX, true);
        }
        else {
          if (getScrollTarget() + item.offsetX + item.width  > allocatedWidth) {
            // scroll to put item at right edge
            setScrollPosition(allocatedWidth - item.offsetX - item.width, true);
          }
        }
      }

      // A null item attaches nothing and returns null without calling the superclass.
      return super.attachItem(index, item, padding, source);
    }
    else {
      return null;
    }
  }

  public final void applyStyle (PropertyMap source) {
    super.applyStyle(source);
  }

  public void paintItems (Container m, BaseItem[] items, int topLeftX, int topLeftY, int maxY, int maxX, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
    if (rightAligned) {
      // Right-aligned rows start at maxX minus contentWidth, so they end at the right bound.
      topLeftX = maxX - contentWidth;
    }

    if (clipping) {
      // Clips to the visible row, with both width and height extended by one pixel, and restores
      // the caller's clip after painting.
      g.clipRect(topLeftX, topLeftY, maxX - topLeftX + 1, contentHeight + 1);
    }

    super.paintItems(m, items, topLeftX, topLeftY, maxY, maxX, clipX, clipY, clipWidth, clipHeight, g);

    if (clipping) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  public void read (DataInputStream stream) throws IOException {
    super.read(stream);
    autoScroll = stream.readBoolean();
    // Fields are read in the same order write() writes them; changing either breaks stored
    // state.
    clipping = stream.readBoolean();
    rightAligned = stream.readBoolean();
  }

  public void write (DataOutputStream stream) throws IOException {
    super.write(stream);
    stream.writeBoolean(autoScroll);
    stream.writeBoolean(clipping);
    stream.writeBoolean(rightAligned);
  }
}
