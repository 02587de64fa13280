/*
 * Lays out the children of a Container as a single column or as a grid with a fixed column count,
 * paints them shifted by a horizontal scroll offset, and moves focus between them on key presses.
 * sizeContent must run first: it stores the Container in itemList and sets the child offsets,
 * column widths and row heights that painting, focus search and dragging read. Scrolling keeps two
 * positions: scrollPos is what gets painted, and scrollTarget is where onTick eases it toward. A
 * fling speed, set by startFling or by a quick pointer release, decays on every tick. read and
 * write save this state in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Applies to any Container that accepts lets through; most methods dereference itemList, so they
 * need a prior sizeContent call.
 */
public class ScrollableContainer extends BaseWidget {
    /**
     * Horizontal offset added to each child's x when painting; it lies between allocatedWidth -
     * contentWidth and 0 while the content is inside its bounds.
     */
    protected int scrollPos;
    /**
     * Position that onTick moves scrollPos toward a few pixels per tick.
     */
    protected int scrollTarget;
    private int savedOffset;
    /**
     * Index of the focused child, or -1 for none; that child is left out of the first painting
     * pass.
     */
    protected int focusIndex;
    /**
     * Set by sizeContent and cleared by destroy.
     */
    protected transient Container itemList;
    protected boolean shown;
    protected boolean needsLayout;
    /**
     * Set by sizeContent to 3 when any child has a nonzero traversal, otherwise 0.
     */
    protected int focusState;
    protected transient BaseItem focusedItem;
    /**
     * 0 is a single column; applyStyle sets 1 for "equal" columns, 2 for fit-to-contents and 3 for
     * an explicit width list.
     */
    private int layoutMode;
    protected int columnCount;
    /**
     * One SizeSpec per column; in mode 3 it keeps the parsed widths across layouts.
     */
    private SizeSpec[] columnWidths;
    /**
     * Height of the tallest child in each grid row.
     */
    private int[] rowHeights;
    private int rowCount;
    protected boolean wrapAround;
    protected boolean scrollEnabled;
    protected boolean navPrevEnabled;
    protected boolean navNextEnabled;
    protected boolean centerItems;
    /**
     * Allocated width from the previous sizeContent call; when the width changes, every child is
     * measured again.
     */
    private int lastWidth;
    /**
     * 2 flings toward positive positions; any other value flings toward negative ones.
     */
    private int scrollDirection;
    private int scrollSpeed;
    /**
     * Percentage of the fling speed lost on each tick.
     */
    private int scrollDecay;
    private long scrollTime;
    private long dragStartTime;
    private int dragStartPos;
    protected boolean dragging;
    private int lastPointerPos;
    boolean autoSelect;
    boolean refreshPending;
    boolean manualSelection;

    /**
     * Starts with no focus, single-column layout, wrapping on and both navigation directions on.
     */
    public ScrollableContainer() {
        focusIndex = -1;
        layoutMode = 0;
        wrapAround = true;
        scrollEnabled = true;
        navPrevEnabled = true;
        navNextEnabled = true;
        centerItems = true;
    }

    /**
     * Runs two independent motions on each tick: easing scrollPos toward scrollTarget, then moving
     * it by any fling speed that remains.
     */
    public void onTick(long now, DragState ds) {
        super.onTick(now, ds);
        int target = scrollTarget;
        int pos = scrollPos;

        if (target != pos) {
            int delta = target - pos;
            // A third of the distance plus one pixel, so the position always reaches the target;
            // for delta 10 the steps are 4, 3, 2, 1.
            int step = delta / 3 + ((delta > 0) ? 1 : -1);

            int newPos = pos + step;

            // Keeps the step from carrying scrollPos past the target.
            if (((step > 0) && (newPos > target)) || ((step < 0) && (newPos < target))) {
                newPos = target;
            }

            int moveBy = Math.abs(newPos - scrollPos);

            scrollPos = newPos;
            // Passes ds the list's rectangle at the new offset, made taller by the distance moved
            // plus one pixel.
            ds.setClip(itemList.getAbsoluteX() - scrollPos, itemList.getAbsoluteY(), itemList.width + itemList.getScreen().getViewHeight(), itemList.height + moveBy + 1);
        }

        int speed = scrollSpeed;

        if (speed != 0) {
            // Decays the speed: 1000 with decay 20 becomes 800.
            int newSpeed = speed * (100 - scrollDecay) / 100;

            if (newSpeed <= 0) {
                newSpeed = 0;
            }

            scrollSpeed = newSpeed;

            long elapsed = now - scrollTime;

            // A gap of more than a second between ticks counts as 50 ms, so the content does not
            // jump after a pause.
            if (elapsed > 1000L) {
                elapsed = 50L;
            }

            scrollTime = now;

            // Speed is in pixels per second: 800 over 50 ms moves 40 pixels.
            int elapsedPos = (int) ((newSpeed * elapsed) / 1000L);

            // Once the distance rounds to zero, the fling stops.
            if (elapsedPos == 0) {
                scrollSpeed = 0;
            }

            int prevPos = scrollPos;
            int cw = contentWidth;
            int flungPos;
            int clampedPos;

            // Moving toward positive positions; the target is held at 0 so the left edge does not
            // detach.
            if (scrollDirection == 2) {
                flungPos = prevPos + elapsedPos;
                clampedPos = flungPos;

                if (flungPos > 0) {
                    clampedPos = 0;
                    scrollSpeed = 0;
                }
            } else {
                flungPos = prevPos - elapsedPos;
                clampedPos = flungPos;

                // Moving toward negative positions; the target is held where the right edge meets
                // allocatedWidth.
                if ((flungPos + cw) < allocatedWidth) {
                    clampedPos = allocatedWidth - cw;
                    scrollSpeed = 0;
                }
            }

            // the position may overshoot; the clamped target pulls it back on later ticks
            scrollPos = flungPos;
            scrollTarget = clampedPos;
            ds.setClip(itemList.getAbsoluteX() - scrollPos, itemList.getAbsoluteY(), cw + itemList.getScreen().getViewHeight(), itemList.height + 1);

        }

    }

    public final void jumpTo(int pos) {
        setScrollPosition(pos, false);
    }

    /**
     * Jumps at once when not animated or when the list's useTargetOffset is false; otherwise only
     * the target moves and onTick eases toward it. Either way, any fling stops.
     */
    public final void setScrollPosition(int targetPos, boolean animate) {
        if (animate == false || !itemList.useTargetOffset) {
            scrollPos = targetPos;
        }

        scrollTarget = targetPos;
        scrollSpeed = 0;
    }

    public final int getScrollPos() {
        return scrollPos;
    }

    public final int getScrollTarget() {
        return scrollTarget;
    }

    /**
     * Passes ds the item's rectangle shifted by the current scroll offset.
     */
    protected final void paintItem(BaseItem item, DragState ds) {
        ds.setClip(item.getAbsoluteX() - scrollPos, item.getAbsoluteY(), item.width, item.height);
    }

    /**
     * Lays out the container's children either as a single column or as a
     * grid and stores the resulting content size.
     */
    public void sizeContent(BaseItem item, int wStyle, int aw, int ah) {

        // The item must be a Container; accepts only lets Containers through.
        Container container = (Container) item;

        BaseItem[] items;
        int width = 0;
        int w;
        int height = 0;
        int colCount;

        innerGapB = item.innerGapB;
        innerGapA = item.innerGapA;
        focusIndex = container.getSelectedIndex();
        focusedItem = container.getSelectedChild();

        // A change of width forces every child to be measured again below.
        boolean resized = (aw != lastWidth);

        lastWidth = allocatedWidth = aw;
        itemList = container;

        int count = (items = container.getChildArray()).length;

        // Single-column path: used in mode 0, with at most one child, or with no more than one
        // column.
        if ((layoutMode == 0) || (count <= 1) || (columnCount <= 1)) {
            navPrevEnabled = false;
            navNextEnabled = true;

            // With layout bit 0x400 set, the focused child's width is left out of the loop and
            // measured on its own afterward.
            boolean isRight = ((itemList.layout & 0x400) == 1024);

            boolean hasFocusable = false;

            for (int i = 0; i < count; i++) {
                BaseItem sub = items[i];
                w = sub.width;

                if (resized || !sub.layoutValid) {
                    w = sub.getWidthForHeight(wStyle, aw, ah);
                }

                int h = sub.height;

                if (sub.traversal != 0) {
                    hasFocusable = true;
                }

                if ((isRight) && (i == focusIndex)) {
                    w = 0;
                }

                if (w > width) {
                    width = w;
                }

                // Children stack downward, each starting at the running height.
                sub.offsetY = height;

                // Children with newLineAfter sit at x 0; the others are centered or right-aligned
                // within aw.
                if (!sub.newLineAfter) {
                    if (sub.layoutCenter) {
                        sub.offsetX = (aw - w) / 2;
                    } else if (sub.layoutRight) {
                        sub.offsetX = aw - w;
                    } else {
                        sub.offsetX = 0;
                    }
                } else {
                    sub.offsetX = 0;
                }

                // A gap follows only a child with nonzero height: heights 20, 0, 30 with gap 4
                // give offsets 0, 24, 24 and a total of 58.
                height += h + ((h != 0) ? innerGapA : 0);
            }

            if (hasFocusable) {
                focusState = 3;

                if ((isRight) && (focusedItem != null)) {
                    BaseItem target = focusedItem;

                    target.setLayoutValid(false);

                    // A newLineAfter child is measured with the flag cleared and then has it
                    // restored; its layout is invalidated before and after, so it lays out again
                    // later.
                    boolean isOneLine = target.newLineAfter;

                    if (isOneLine) {
                        target.newLineAfter = false;
                        w = target.getWidthForHeight(aw, aw, ah);
                        target.setLayoutValid(false);
                        target.newLineAfter = true;
                    } else {
                        w = target.width;
                    }

                    if (w > width) {
                        width = w;
                    }

                    // Raises the width to the container's minimum width, resolved against wStyle.
                    if ((container.minWidthStyle != null) && (width < container.minWidthStyle.resolveAgainst(wStyle))) {
                        width = container.minWidthStyle.resolveAgainst(wStyle);
                    }

                    if (isOneLine) {
                        // Lays the focused child out again at the final width.
                        target.layoutContent(width, width, ah);
                    }
                }
            } else {
                focusState = 0;
            }

            contentHeight = height;
            contentWidth = width;
            return;
        }

        // Grid path.
        navPrevEnabled = true;
        boolean fitContents = (layoutMode == 2);

        // Column widths are rebuilt unless mode 3 already holds parsed widths.
        if ((layoutMode != 3) || (columnWidths == null)) {
            if (fitContents) {
                // In fit mode each column starts at the whole width less the gaps and is narrowed
                // later; otherwise each gets an equal share, for example (300 - 2*10) / 3 = 93.
                w = aw - (columnCount - 1) * innerGapB;
            } else {
                w = (aw - (columnCount - 1) * innerGapB) / columnCount;
            }

            columnWidths = new SizeSpec[columnCount];

            for (int i = 0; i < columnCount; i++) {
                columnWidths[i] = new SizeSpec(w, false);
            }
        }

        // Rounds up: 7 children in 3 columns make 3 rows.
        rowCount = count / columnCount;

        if (count % columnCount != 0) {
            rowCount++;
        }

        rowHeights = new int[rowCount];

        int rowHeightMax = 0;
        int colIndex = 0;
        int ccount = 0;
        int[] rc = null;

        // In fit mode rc records the widest child in each column.
        if (fitContents) {
            rc = new int[columnCount];
        }

        boolean hasFocusable = false;
        int maxWidth = 0;
        int offsetY = 0;
        int offsetX = 0;
        int rr = 0;

        for (int i = 0; i < count; i++) {
            BaseItem sub = items[i];

            SizeSpec sze = columnWidths[colIndex];

            // A missing column spec is replaced by one built from aw / columnCount.
            if (sze == null) {
                sze = new SizeSpec(aw / columnCount);
                columnWidths[colIndex] = sze;
            }

            int colWidth = sze.resolveAgainst(aw);

            w = sub.width;

            // Children are measured again when the width changed, when they are wider than their
            // column, or when their layout is invalid.
            if ((resized) || (w > colWidth) || (!sub.layoutValid)) {
                w = sub.getWidthForHeight(colWidth, colWidth, ah);
            }

            int h = sub.height;

            if (sub.traversal != 0) {
                hasFocusable = true;
            }

            if (h > rowHeightMax) {
                rowHeightMax = h;
            }

            if ((fitContents) && (w > rc[colIndex])) {
                rc[colIndex] = w;
            }

            if (w > maxWidth) {
                maxWidth = w;
            }

            colIndex++;

            // A child starts at its column's x and is centered or right-aligned when narrower than
            // the column.
            sub.offsetX = offsetX;

            if (w < colWidth) {
                if (sub.layoutCenter) {
                    sub.offsetX += (colWidth - w) / 2;
                } else if (sub.layoutRight) {
                    sub.offsetX += colWidth - w;
                }
            }

            sub.offsetY = offsetY;

            // Not at the end of a row and not the last child: works out where the next column
            // starts.
            if ((colIndex != columnCount) && (i != count - 1)) {
                w = 0;

                // column offsets are summed in hundredths and rounded
                for (int cc = 0; cc < colIndex; cc++) {
                    sze = columnWidths[cc];
                    w += sze.resolveAgainst(aw * 100) + innerGapB;
                }

                // Rounds the hundredths to the nearest pixel: 9350 gives 93, then 94 because the
                // remainder is 50.
                offsetX = w / 100;

                if (w % 100 >= 50) {
                    offsetX++;
                }
            } else {
                // A right-aligned child that ends a full-width row is moved against the right
                // edge.
                if (sub.layoutRight && isFullWidth()) {
                    sub.offsetX = aw - w + 1;
                }

                offsetX = 0;
                colIndex = 0;
                rowHeights[rr] = rowHeightMax;
                // Row ends: stores the row height, then moves down by it plus a gap when the row
                // has height.
                offsetY += rowHeightMax + (rowHeightMax != 0 ? innerGapA : 0);
                rr++;

                if (rowHeightMax != 0) {
                    for (int r = ccount; r <= i; r++) {
                        BaseItem rowItem = items[r];

                        if (rowItem.height < rowHeightMax) {
                            if (rowItem.isLayoutVCenter()) {
                                // Subtraction binds before the shift, so a child of height 30 in a
                                // row of 40 moves down by 5.
                                rowItem.offsetY += rowHeightMax - rowItem.height >> 1;
                            } else if (rowItem.isLayoutBottom()) {
                                rowItem.offsetY += rowHeightMax - rowItem.height;
                            }
                        }
                    }
                }

                rowHeightMax = 0;
                ccount = i + 1;
            }
        }

        if (hasFocusable) {
            focusState = 3;
        } else {
            focusState = 0;
        }

        if (colIndex != 0) {
            rowHeights[rr] = rowHeightMax;
            offsetY += rowHeightMax;
        }

        width = aw;

        // Columns whose widest child fits in the equal share ccw count as narrow and keep their
        // width; wtiny is their total.
        if (fitContents) {
            int ew = width - (columnCount - 1) * innerGapB;
            int ccw = ew / columnCount;
            maxWidth = 0;
            int wtiny = 0;
            colCount = columnCount;

            for (int i = 0; i < rc.length; i++) {
                w = rc[i];

                if (w <= ccw) {
                    wtiny += w;
                    colCount--;
                }

                maxWidth += w;
            }

            // Only true when some column is wide, because narrow columns alone cannot sum past ew,
            // so colCount is never zero here.
            if (maxWidth > ew) {
                // shrink the wide columns so that all columns fit
                maxWidth = (ew - wtiny) / colCount;

                int[] mc = new int[columnCount];

                offsetY = 0;

                colIndex = 0;
                ccount = 0;
                rowHeightMax = 0;
                rr = 0;

                // A second pass measures wide-column children again at the reduced width, then
                // rebuilds the row heights and vertical alignment; mc collects the resulting
                // column widths.
                for (int i = 0; i < count; i++) {
                    BaseItem sub = items[i];
                    w = sub.width;
                    int h = sub.height;

                    if (rc[colIndex] <= ccw) {
                        mc[colIndex] = rc[colIndex];
                    } else {
                        if (w > maxWidth) {
                            w = sub.getWidthForHeight(maxWidth, maxWidth, ah);
                            h = sub.height;
                        }

                        if (w > mc[colIndex]) {
                            mc[colIndex] = w;
                        }
                    }

                    colIndex++;

                    if (h > rowHeightMax) {
                        rowHeightMax = h;
                    }

                    sub.offsetY = offsetY;

                    if ((colIndex == columnCount) || (i == count - 1)) {
                        colIndex = 0;
                        rowHeights[rr] = rowHeightMax;
                        offsetY += rowHeightMax + (rowHeightMax != 0 ? innerGapA : 0);

                        for (int r = ccount; r <= i; r++) {
                            sub = items[r];

                            if (sub.height < rowHeightMax) {
                                // Both bits of 0x30 set means vertical centering; 0x20 alone means
                                // bottom alignment.
                                if ((sub.layout & 0x30) == 48) {
                                    sub.offsetY += rowHeightMax - sub.height >> 1;
                                } else if ((sub.layout & 0x20) == 32) {
                                    sub.offsetY += rowHeightMax - sub.height;
                                }
                            }
                        }

                        ccount = i + 1;
                        rowHeightMax = 0;
                        rr++;
                    }
                }

                for (int i = 0; i < columnCount; i++) {
                    columnWidths[i] = new SizeSpec(mc[i], false);
                }
            } else {
                // Everything fits, so each column takes the width of its widest child.
                for (int i = 0; i < columnCount; i++) {
                    columnWidths[i] = new SizeSpec(rc[i], false);
                }

            }

        } else if ((layoutMode == 1) && (!isFullWidth())) {
            // Equal mode that is not full width: every column takes the width of the widest child.
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] = new SizeSpec(maxWidth, false);
            }

        }

        // Final pass: sets each child's x from the final column widths; here rr counts columns,
        // not rows.
        rr = 0;
        w = 0;

        for (int i = 0; i < count; i++) {
            BaseItem sub = items[i];

            int sac = columnWidths[rr].resolveAgainst(aw);

            sub.offsetX = w;

            if (sub.width < sac) {
                if (sub.layoutCenter) {
                    sub.offsetX += (sac - sub.width) / 2;
                } else if (sub.layoutRight) {
                    sub.offsetX += sac - sub.width;
                }
            }

            w += sac + innerGapB;

            rr++;

            if (rr == columnCount) {
                rr = 0;
                w = 0;
            }
        }

        // Full width takes aw; otherwise the columns plus the gaps between them, without a
        // trailing gap.
        if (isFullWidth()) {
            width = aw;
        } else {
            width = 0;

            for (int i = 0; i < columnWidths.length; i++) {
                width += columnWidths[i].resolveAgainst(aw) + innerGapB;
            }

            width -= innerGapB;
        }

        // Up and down navigation applies only when there is more than one row.
        navNextEnabled = (rowCount > 1);

        contentWidth = width;
        // The height includes the gap after the last row when that row has height.
        contentHeight = offsetY;
    }

    /**
     * True when layout bit 0x800 is set.
     */
    protected final boolean isFullWidth() {
        int layout = this.layout;
        int halign = layout & 0x800;

        if (halign == 2048) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints every child within the current clip of g.
     */
    protected void paintContent(BaseItem item, int x, int y, int w, int h, Graphics g) {
        BaseItem[] items = itemList.getChildArray();

        paintItems(itemList, items, x, y, w, h, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
    }

    public void paintItems(Container container, BaseItem[] items, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, Graphics g) {

        // Every child's x is shifted by the scroll offset.
        int t = x + scrollPos;

        if ((layoutMode == 0) || (items.length == 1) || (columnCount <= 1)) {
            for (int i = 0; i < items.length; ++i) {
                if (i != focusIndex) {
                    BaseItem sub = items[i];
                    int tx = t + sub.offsetX;

                    paintItemClipped(sub, i, tx, y + sub.offsetY, tx, tx + sub.width, clipX, clipY, clipW, clipH, g);
                }
            }

        } else {
            for (int i = 0; i < items.length; ++i) {
                if (i != focusIndex) {
                    BaseItem sub = items[i];
                    int tx = t + sub.offsetX;

                    paintItemClipped(sub, i, tx, y + sub.offsetY, tx, tx + sub.width, clipX, clipY, clipW, clipH, g);
                }
            }

        }

        // the focused item is painted last so it stays on top
        BaseItem focusItem = focusedItem;

        if (focusItem != null) {

            int tx = t + focusItem.offsetX;

            paintItemClipped(focusItem, focusIndex, tx, y + focusItem.offsetY, tx, tx + focusItem.width, clipX, clipY, clipW, clipH, g);
        }

    }

    /**
     * Skips an item that is wholly outside the clip on either axis. Vertically, both its required
     * height and any scroll extent (scrollOffset plus scrollExtraB, ignored when scrollMarker is
     * -9999) must miss the clip for it to be skipped.
     */
    public void paintItemClipped(BaseItem item, int index, int x, int y, int dx, int dw, int clipX, int clipY, int clipW, int clipH, Graphics g) {

        if ((((y >= clipY + clipH) || (y + item.getRequiredHeight() <= clipY)) && ((item.scrollMarker == -9999) || (y + item.scrollOffset >= clipY + clipH) || (y + item.scrollOffset + item.scrollExtraB <= clipY))) || (x >= clipX + clipW) || (x + item.width <= clipX)) {
            return;
        }

        item.paintItem(x, y, dx, dw, g);
    }

    /**
     * Key codes 5 and 6 search forward and 2 and 1 search backward, each gated by its navigation
     * flag and a mask value. The chosen child gets focus before it is returned.
     */
    protected BaseItem findKeyTarget(int mask, int keyCode) {
        BaseItem[] items = itemList.getChildArray();

        if (((navPrevEnabled) && (keyCode == 5) && (mask != 54)) || ((navNextEnabled) && (keyCode == 6) && (mask != 56))) {
            // In a grid, key 6 starts columnCount - 1 ahead and the search adds one more, landing
            // on the same column in the next row: focus 1 with 3 columns goes to 4.
            if ((keyCode == 6) && (layoutMode != 0)) {
                return findFocusTarget(true, columnCount - 1, items);
            }

            boolean wrap = wrapAround;

            // Key 5 with down navigation off always wraps.
            if ((navPrevEnabled) && (keyCode == 5) && (!navNextEnabled)) {
                wrap = true;
            }

            return searchFocus(true, 0, items, wrap);
        }

        if (((navPrevEnabled) && (keyCode == 2) && (mask != 52)) || ((navNextEnabled) && (keyCode == 1) && (mask != 50))) {
            if ((keyCode == 1) && (layoutMode != 0)) {
                // Backward row move: focus 4 with 3 columns starts at 2 and the search steps down
                // to 1.
                return findFocusTarget(false, -(columnCount - 1), items);
            }

            boolean wrap = wrapAround;

            if ((navPrevEnabled) && (keyCode == 2) && (!navNextEnabled)) {
                wrap = true;
            }

            return searchFocus(false, 0, items, wrap);
        }

        return null;
    }

    private BaseItem findFocusTarget(boolean move, int from, BaseItem[] items) {
        return searchFocus(move, from, items, wrapAround);
    }

    /**
     * Starts at focusIndex plus offset, steps one index at a time in the direction given, and
     * takes the first child whose traversal is nonzero. Returns null when nothing qualifies or the
     * result is already focused.
     */
    private BaseItem searchFocus(boolean dir, int offset, BaseItem[] items, boolean wrapping) {
        if ((!wrapping) && (dir) && (offset != 0)) {
            int focus = focusIndex;

            // Without wrapping, a forward row jump from the last row, or from the last child in a
            // single column, finds nothing.
            if (((layoutMode != 0) && (itemList.size() > 1)) ? focus / columnCount == rowCount - 1 : focus == itemList.size() - 1) {
                return null;
            }
        }

        int f = focusIndex + offset;

        if (offset != 0) {
            if (!dir) {
                if (f < 0) {
                    if (!wrapping) {
                        return null;
                    }

                    // Wraps from the end: 7 children with focus 0 and offset -2 give 5, and the
                    // search then checks 4.
                    f = items.length + f;
                }
            } else {
                if (items.length <= 0) {
                    return null;
                }

                // A forward start index is reduced modulo the child count.
                f %= items.length;

                if (f >= items.length) {
                    if (!wrapping) {
                        return null;
                    }

                    f = f - items.length;
                }

            }

        }

        BaseItem target = null;

        // Only moves the index one step beyond the start; when no child qualifies, target ends as
        // the last child checked, or null.
        while (!dir ? --f >= 0 : ++f < items.length) {
            target = items[f];

            if (target.traversal != 0) {
                break;
            }
        }

        if ((target == null) || (target.traversal == 0)) {
            return null;
        }

        if (target == focusedItem) {
            return null;
        }

        PageScreen vfs = itemList.getScreen();
        BaseItem focused = focusedItem;

        // A forward move that lands higher than the current focus has wrapped, so the list scrolls
        // back to the top.
        if ((dir) && (focused != null)) {
            if (target.offsetY < focused.offsetY) {
                itemList.scrollTo(0, true);
            }
        }

        if ((vfs != null) && (focused != null)) {
            // In the screen's own list, a forward move to a child whose offsetY plus the list gap
            // exceeds the view height is refused.
            if ((vfs.itemList == itemList) && (dir) && (f > focusIndex) && (target.offsetY - focused.offsetY + (focused.offsetY + itemList.innerGapA) > vfs.viewHeight)) {
                return null;
            }

        }

        setFocusAt(f, target);

        return target;
    }

    /**
     * Passes a direction code for the list: 6 when moving to a higher index, 1 for a lower one, 0
     * for the same one.
     */
    protected final void setFocusAt(int index, BaseItem item) {
        int dir = 0;

        if (focusIndex < index) {
            dir = 6;
        } else if (focusIndex == index) {
            dir = 0;
        } else {
            dir = 1;
        }

        moveFocusTo(index, item, dir);
    }

    protected final void moveFocusTo(int index, BaseItem item, int dir) {
        itemList.setSelectedChild(index, item, dir, true);
    }

    /**
     * Integer property 4 sets columnCount and fit mode. String property 5 picks "equal", keeps fit
     * mode for "normal", or gives a comma list of widths.
     */
    public void applyStyle(PropertyMap map) {
        super.applyStyle(map);

        Object so;

        if ((so = map.getInteger(4)) != null) {
            columnCount = ((Integer) so).intValue();
            layoutMode = 2;

            if ((so = map.getString(5)) != null) {
                if ("equal".equals(so)) {
                    layoutMode = 1;
                    return;
                }

                if (!"normal".equals(so)) {
                    String[] cw = StringUtil.split((String) so, ',');

                    // A list whose length differs from columnCount is ignored and fit mode stays.
                    if (cw.length != columnCount) {
                        layoutMode = 2;
                    } else {
                        layoutMode = 3;

                        columnWidths = new SizeSpec[columnCount];

                        for (int i = 0; i < cw.length; i++) {
                            String c = cw[i];
                            SizeSpec r = new SizeSpec(c);

                            columnWidths[i] = r;
                        }

                        layoutMode = 3;
                    }

                }

            }

        }

    }

    /**
     * Steps from focusIndex in one direction, skipping children with zero traversal, without
     * wrapping. It updates focusIndex and returns null at the end of the array.
     */
    protected final BaseItem nextSelectable(BaseItem[] items, boolean next, int offset, boolean wrapAround) {
        int f = focusIndex;
        BaseItem sub;
        boolean exists;

        do {
            if (next) {
                exists = ++f < items.length;
            } else {
                exists = --f >= 0;
            }

            if (!exists) {
                return null;
            }

            sub = items[f];
        } while (sub.traversal == 0);

        focusIndex = f;

        return sub;
    }

    public void showNotify() {
        shown = true;

        super.showNotify();
    }

    protected final PageScreen getParentLayout() {
        return itemList.getScreen();
    }

    /**
     * True when a focus target was found; searchFocus has already moved the focus.
     */
    public final boolean pressAt(int mask, int keyCode) {
        BaseItem target = findKeyTarget(mask, keyCode);

        if (target != null) {
            return true;
        }

        return false;
    }

    /**
     * Drag tracking starts only when the content is wider than the allocation; dragging takes the
     * result of the list's own pointer handler.
     */
    public boolean handlePointerDown(int x, int y) {
        if (contentWidth > allocatedWidth) {
            int py = y;
            int px = x;

            lastPointerPos = px;
            dragStartPos = scrollPos;

            dragStartTime = System.currentTimeMillis();
            dragging = itemList.handlePointerDown(px, py);
        }

        return super.handlePointerDown(x, y);
    }

    public final boolean handleDrag(int x, int y, DragState ds) {
        int aw = allocatedWidth;

        if ((dragging) && (contentWidth > aw)) {
            int pos = scrollPos;

            // The content follows the pointer's movement since the previous event.
            pos = pos + (x - lastPointerPos);

            // allow dragging up to a third of the width past either edge
            if (pos + contentWidth < aw - aw / 3) {
                // With aw 300, the position stays between 200 - contentWidth and 100.
                pos = aw - aw / 3 - contentWidth;
            } else if (pos > aw / 3) {
                pos = aw / 3;
            }

            setScrollPosition(pos, false);

            lastPointerPos = x;

            // Passes ds to the list's clipTo after the content moves.
            itemList.clipTo(ds);

            return true;
        }

        return super.handleDrag(x, y, ds);
    }

    /**
     * Decides between a normal release, a snap back to an edge and a fling.
     */
    public boolean handlePointerUp(int x, int y) {
        if (contentWidth <= allocatedWidth) {
            return super.handlePointerUp(x, y);
        }

        int pos = scrollPos;
        int moved = Math.abs(pos - dragStartPos);

        // A move of no more than a tenth of the width, with the content still inside its bounds,
        // counts as an ordinary release.
        if ((moved <= allocatedWidth / 10) && (pos <= 0) && (pos + contentWidth >= allocatedWidth)) {
            return super.handlePointerUp(x, y);
        }

        long duration = System.currentTimeMillis() - dragStartTime;

        // Very long or near-instant drags do not fling; content past an edge is eased back to it.
        // Durations of 0 and 1 never reach the division below.
        if ((duration >= 1000L) || (duration <= 1L)) {
            if (pos > 0) {
                setScrollPosition(0, true);
            } else if (pos + contentWidth < allocatedWidth) {
                setScrollPosition(allocatedWidth - contentWidth, true);
            }

        } else {

            int dir = 5;

            if (pos > dragStartPos) {
                dir = 2;
            }

            // Speed in pixels per second: 120 pixels in 200 ms gives 600, decaying 20 percent per
            // tick.
            startFling(dir, (int) (moved * 1000 / duration), 20);
        }

        return true;
    }

    public boolean accepts(BaseItem item, PropertyMap map) {
        return item instanceof Container;
    }

    /**
     * Records the attached item as the focused child at the given index.
     */
    public PropertyMap attachItem(int index, BaseItem item, int pos, PropertyMap map) {
        focusIndex = index;
        focusedItem = item;

        return item.setStyle(map, pos);
    }

    public void releaseResources() {
        super.releaseResources();

        if (itemList != null) {
            // Marks the list's layout invalid so the next sizeContent lays it out again.
            itemList.layoutValid = false;
        }

    }

    /**
     * After this, methods that dereference itemList need sizeContent to run again.
     */
    public final void destroy() {
        releaseResources();
        itemList = null;
    }

    static void resetScroll() {
    }

    static void cancelScroll() {
    }

    protected static boolean supportsScroll() {
        return false;
    }

    /**
     * Directions 1 and 6 are handed to the list; any other is stored here and played out by
     * onTick.
     */
    public void startFling(int direction, int speed, int decel) {
        if ((direction == 1) || (direction == 6)) {
            itemList.startFling(direction, speed, decel);
        } else {
            scrollTime = System.currentTimeMillis();
            scrollDirection = direction;
            scrollSpeed = speed;
            scrollDecay = decel;
        }
    }

    public final BaseItem getItemAt(int x, int y) {
        return itemList.findChildAtPoint(x, y);
    }

    /**
     * Fields must be read in exactly the order write() writes them. Each array is preceded by a
     * presence flag and a length.
     */
    public void read(DataInputStream stream) throws IOException {
        // itemList and focusedItem are transient and are not restored here.
        super.read(stream);

        wrapAround = stream.readBoolean();
        scrollEnabled = stream.readBoolean();
        centerItems = stream.readBoolean();
        focusState = stream.readInt();

        layoutMode = stream.readInt();

        // Column widths are replaced only when the presence flag is set; otherwise the current
        // ones stay.
        if (stream.readBoolean()) {
            int scl = stream.readInt();
            columnWidths = new SizeSpec[scl];

            for (int i = 0; i < scl; i++) {
                columnWidths[i] = ((SizeSpec) ObjectSerializer.read(stream));
            }

        }

        needsLayout = stream.readBoolean();
        focusIndex = stream.readInt();
        navPrevEnabled = stream.readBoolean();
        dragging = stream.readBoolean();
        navNextEnabled = stream.readBoolean();
        scrollTime = stream.readLong();
        lastWidth = stream.readInt();
        dragStartTime = stream.readLong();
        dragStartPos = stream.readInt();
        columnCount = stream.readInt();
        rowCount = stream.readInt();
        lastPointerPos = stream.readInt();
        shown = stream.readBoolean();

        // Row heights likewise stay unchanged when their flag is false.
        if (stream.readBoolean()) {
            int scl = stream.readInt();
            rowHeights = new int[scl];

            for (int i = 0; i < scl; i++) {
                rowHeights[i] = stream.readInt();
            }

        }

        scrollDecay = stream.readInt();
        scrollDirection = stream.readInt();
        scrollSpeed = stream.readInt();
        scrollTarget = stream.readInt();
        scrollPos = stream.readInt();
        savedOffset = stream.readInt();
    }

    public void write(DataOutputStream stream) throws IOException {
        super.write(stream);

        stream.writeBoolean(wrapAround);
        stream.writeBoolean(scrollEnabled);
        stream.writeBoolean(centerItems);
        stream.writeInt(focusState);

        stream.writeInt(layoutMode);

        // Each column spec is written through ObjectSerializer, after a presence flag and the
        // length.
        if (columnWidths != null) {
            stream.writeBoolean(true);

            int scl = columnWidths.length;

            stream.writeInt(scl);

            for (int i = 0; i < scl; i++) {
                ObjectSerializer.write(columnWidths[i], stream);
            }

        } else {
            stream.writeBoolean(false);
        }

        stream.writeBoolean(needsLayout);
        stream.writeInt(focusIndex);
        stream.writeBoolean(navPrevEnabled);
        stream.writeBoolean(dragging);
        stream.writeBoolean(navNextEnabled);
        stream.writeLong(scrollTime);
        stream.writeInt(lastWidth);
        stream.writeLong(dragStartTime);
        stream.writeInt(dragStartPos);
        stream.writeInt(columnCount);
        stream.writeInt(rowCount);
        stream.writeInt(lastPointerPos);
        stream.writeBoolean(shown);

        // Row heights are written as plain ints after a flag and the length.
        if (rowHeights != null) {
            stream.writeBoolean(true);

            int scl = rowHeights.length;

            stream.writeInt(scl);

            for (int i = 0; i < scl; i++) {
                stream.writeInt(rowHeights[i]);
            }

        } else {
            stream.writeBoolean(false);
        }

        stream.writeInt(scrollDecay);
        stream.writeInt(scrollDirection);
        stream.writeInt(scrollSpeed);
        stream.writeInt(scrollTarget);
        stream.writeInt(scrollPos);
        stream.writeInt(savedOffset);
    }
}
