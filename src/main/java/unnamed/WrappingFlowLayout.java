/*
 * Flows child items left to right in rows. A new row starts when an item's 0x100 layout bit is set
 * or when the item would overflow the width. A row closes when it is filled, when an item has the
 * 0x200 bit, or at the last item. Each closed row goes to alignRow, which shifts it for the
 * owner's centre or right alignment and aligns items vertically within the row. contentWidth
 * becomes the widest row. contentHeight sums the row heights, adding innerGapA each time a row
 * closes inside the loop. Only settings is persisted beyond the superclass state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WrappingFlowLayout extends ScrollableContainer {
  // lays items out left to right, wrapping onto a new row when the width runs out

  private SizeSpec settings;

  public final void sizeContent (BaseItem source, int minWidth, int maxWidth, int maxHeight) {
    super.sizeContent(source, minWidth, maxWidth, maxHeight);

    BaseItem[] items = itemList.getChildArray();
    int maxRowWidth = maxWidth;
    int maxRowHeight = maxHeight;
    int totalHeight = 0;
    int totalWidth = 0;
    int rowHeight = 0;
    int rowWidth = 0;
    int rowStart = 0;

    for (int i = 0; i < items.length; i++) {
      BaseItem item = items[i];
      int layout = item.getLayout();

      // With width 100, a row at 70 and an item of content width 40 gives 110 > 100, so the item
      // moves to the next row.
      if ((layout & 0x100) == 0x100 || rowWidth + item.getContentWidth() > maxRowWidth) {
        // start a new row
        if (rowHeight != 0) {
          // The row that just ended, up to i-1, is aligned before the current item is placed.
          alignRow(items, rowStart, i - 1, rowWidth, rowHeight, maxRowWidth);
          totalHeight += rowHeight + innerGapA;
          rowHeight = 0;
        }
        if (rowWidth > totalWidth) {
          totalWidth = rowWidth;
        }
        rowStart = i;
        rowWidth = 0;
      }

      item.offsetX = rowWidth;
      item.offsetY = totalHeight;
      // An item wider than the row is passed the remaining width, and item.width is read again
      // just after.
      if (item.width > maxRowWidth) {
        item.getWidthForHeight(maxRowWidth - rowWidth, maxRowWidth - rowWidth, maxRowHeight);
      }
      rowWidth += item.width;
      if (item.height > rowHeight) {
        rowHeight = item.height;
      }

      // A row that exactly fills the width also closes here, as does one ending with a 0x200 item.
      if (rowWidth >= maxRowWidth || (layout & 0x200) == 0x200 || i == items.length - 1) {
        // apply current row to children
        if (rowHeight != 0) {
          alignRow(items, rowStart, i, rowWidth, rowHeight, maxRowWidth);
          totalHeight += rowHeight + innerGapA;
          rowHeight = 0;
        }
        if (rowWidth > totalWidth) {
          totalWidth = rowWidth;
        }
        rowStart = i + 1;
        rowWidth = 0;
      }
    }

    if (rowWidth != 0) {
      if (rowHeight != 0) {
        alignRow(items, rowStart, items.length - 1, rowWidth, rowHeight, maxRowWidth);
        totalHeight += rowHeight;
      }
      if (rowWidth > totalWidth) {
        totalWidth = rowWidth;
      }
    }


    contentHeight = totalHeight;
    contentWidth = totalWidth;
  }

  // shifts a finished row horizontally and aligns its items vertically within the row height
  private void alignRow (BaseItem[] items, int startIndex, int endIndex, int rowWidth, int rowHeight, int maxRowWidth) {
    int paddingLeft = 0;

    // Centring takes precedence over right alignment: with width 100 and a row of 60, the shift is
    // 20 centred or 40 right-aligned.
    if (owner.layoutCenter) {
      paddingLeft = (maxRowWidth - rowWidth) / 2;
    }
    else if (owner.layoutRight) {
      paddingLeft = maxRowWidth - rowWidth;
    }

    for (int i = startIndex; i <= endIndex; i++) {
      BaseItem item = items[i];
      int layout = item.getLayout();

      // Both 0x30 bits centre the item vertically, while 0x20 alone drops it to the bottom. In a
      // 30-high row, a 10-high item moves down 10 or 20, added to its row's top offset.
      if ((layout & 0x30) == 0x30) {
        item.offsetY += (rowHeight - item.height) / 2;
      }
      else if ((layout & 0x20) == 0x20) {
        item.offsetY += rowHeight - item.height;
      }

      item.offsetX += paddingLeft;

      // The row's last item with layout bit 2 is pinned to the right edge, replacing the padding
      // shift.
      if (i == endIndex && (layout & 2) == 2) {
        item.offsetX = maxRowWidth - item.width;
      }
    }
  }

  public final void read (DataInputStream stream) throws IOException {
    super.read(stream);
    // settings is read back in the same order write() stores it.
    settings = (SizeSpec) ObjectSerializer.read(stream);
  }

  public final void write (DataOutputStream stream) throws IOException {
    super.write(stream);
    ObjectSerializer.write(settings, stream);
  }
}
