/*
 * Holds an ordered list of child items stacked vertically, tracks one selected child, and scrolls
 * its own content or that of the nearest scrollable ancestor. Layout runs in sizeContent, which
 * either hands the work to an attached ScrollableContainer or places each child below the previous
 * one. Selection changes flow through setSelectedChild, which restyles the old and new child and
 * asks scrollToReveal to bring the new one into view. Scrolling keeps two offsets: a target set by
 * scrollTo, and a painted offset that onTick eases toward it or moves by a decaying fling. Key and
 * pointer events go first to the selected child and fall back to moving the selection or
 * scrolling. Changes to the child list and several selection fields are made while holding the
 * lock on the children list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Container extends BaseItem {
   /**
    * Ordered children; methods that change the list or the deferred selection synchronize on this
    * list object.
    */
   protected ObjectList children;
   /**
    * When true, the next layout while attached selects the first focusable child at or after
    * pendingIndex; set from the constructor flag and whenever the selection is lost.
    */
   protected boolean selectionPending;
   /**
    * Index from which a pending selection searches; sizeContent resets it to 0 when it lies past
    * the end.
    */
   protected int pendingIndex;
   /**
    * Style returned when the selected child was styled, handed back to that child's resetStyle
    * when it loses selection.
    */
   protected PropertyMap selectionState;
   protected BaseItem selectedChild;
   /**
    * -1 means nothing is selected; kept in step with scrollPane.focusIndex when a pane is present.
    */
   public int selectedIndex;
   /**
    * True exactly when viewportHeight is not -1; containers that are not scrollable forward
    * scrolling to an ancestor.
    */
   protected boolean scrollable;
   boolean pendingRefresh;
   /**
    * Offset used for painting and hit testing; negative values move content up, and a drag can
    * push it up to a third of the viewport above 0.
    */
   protected int scrollOffset3;
   /**
    * Offset that scrollTo sets and that onTick eases scrollOffset3 toward.
    */
   private int targetScrollOffset;
   private int contentOffset;
   /**
    * Layout delegate; when set, layout, painting, the focus index and many events go through it
    * instead of the vertical stacking here.
    */
   protected ScrollableContainer scrollPane;
   /**
    * When true, getScrollOffset reports the target offset and animated scrolls move only the
    * target; style key 85 sets it.
    */
   protected boolean useTargetOffset;
   /**
    * Pointer-down position, scroll offset and time are used on release to tell a tap from a scroll
    * and to compute fling speed.
    */
   private int dragStartY;
   protected int dragStartOffset;
   private long dragStartTime;
   /**
    * Set when the selection changed while layout was invalid, so the next layout scrolls the
    * selected child into view.
    */
   private boolean selectionDirty;
   /**
    * -1 means this container has no viewport of its own and is not scrollable.
    */
   private int viewportHeight;
   /**
    * Snapshot of the children as an array; reused only while layout is valid, refreshed by
    * getChildArray and sizeContent.
    */
   private BaseItem[] childArrayCache;
   /**
    * Cleared before setSelectedChild in setStyle and set by updateCommands, so setStyle can tell
    * whether commands were already collected.
    */
   private boolean selectionChanged;
   /**
    * Child waiting to be scrolled into view once layout has given it a position.
    */
   private BaseItem pendingChild;
   /**
    * Style returned by super.setStyle when this container applied its own focus style; resetStyle
    * restores from it.
    */
   private PropertyMap savedStyle2;
   /**
    * Set by the override flag of applyStyle; makes applyStyleFields keep all margins at 0.
    */
   private boolean styleOverridden;
   /**
    * Set by setTraversal so that sizeContent no longer drops traversal to 0 when no child is
    * focusable.
    */
   private boolean hasScrolled;
   /**
    * Fling direction: 1 scrolls toward offset 0, any other value away from it.
    */
   private int flingDirection;
   /**
    * Fling speed in pixels per second, decayed each tick by flingFriction percent.
    */
   private int flingVelocity;
   private int flingFriction;
   /**
    * When true, scrollTo keeps offsets between viewportHeight - height and 0, and scrollToReveal
    * moves at most 93 per call.
    */
   private boolean clampOffset;
   /**
    * Time of the previous onTick, used to turn fling velocity into a per-tick distance.
    */
   private long lastTickTime;
   private boolean scrollChanged;
   /**
    * Stops applyStyle from dropping scrollPane when the style has no value under key 39.
    */
   private boolean keepDelegate;
   /**
    * Makes setStyle apply the effective style even when it is the theme default or equals the
    * parent's.
    */
   private boolean forceOwnStyle;
   /**
    * Label style saved before setStyle applies a header style to the label.
    */
   private PropertyMap savedHeaderStyle;

   public final void setClampOffset(boolean clamp) {
      this.clampOffset = clamp;
   }

   public Container(boolean autoSelect) {
      this((String)null, autoSelect, (PropertyMap)null, -1);
   }

   public Container(boolean autoSelect, PropertyMap style) {
      this((String)null, autoSelect, style, -1);
   }

   /**
    * All constructors end here. autoSelect becomes selectionPending, so the first layout after
    * attaching selects the first focusable child; the container starts without a viewport and
    * therefore not scrollable.
    */
   public Container(String label, boolean autoSelect, PropertyMap style, int height) {
      super(label, 0, 3, style);
      this.selectedIndex = -1;
      this.pendingRefresh = false;
      this.useTargetOffset = true;
      this.viewportHeight = -1;
      this.clampOffset = false;
      this.children = new ObjectList();
      this.selectionPending = autoSelect;
      this.layout |= 0x100;
      this.setViewportHeight(-1);
   }

   /**
    * Changing between two real heights on a laid-out container re-reveals the pending child, or
    * the selected one when attached, because the old offset may no longer show it; setting or
    * clearing -1 only flips scrollable. For example 200 to 300 with valid layout re-reveals, -1 to
    * 300 does not.
    */
   public final void setViewportHeight(int height) {
      boolean relayout = this.viewportHeight != -1
         && height != -1
         && height != this.viewportHeight
         && this.layoutValid;
      this.viewportHeight = height;
      this.scrollable = height != -1;
      BaseItem target = this.pendingChild != null ? this.pendingChild : (this.attached ? this.selectedChild : null);
      if (relayout && target != null) {
         this.selectChildOrDefer(0, target, true);
         // The reveal just done makes a deferred one redundant, so the flag is cleared under the
         // children lock.
         synchronized(this.children) {
            this.selectionDirty = false;
         }
      }
   }

   /**
    * Walks up through Container parents until one has a height other than -1 and returns it;
    * returns -1 when no ancestor has a viewport.
    */
   public final int getViewportHeight() {
      Container current;
      for(current = this; current.viewportHeight == -1 && current.parent instanceof Container; current = (Container)current.parent) {
      }

      return current.viewportHeight;
   }

   /**
    * Viewport height minus the space above the content and the bottom insets, padding and margin;
    * e.g. viewport 300, contentTop 20, insets 0, paddingBottom 4 and marginBottom 6 give 270.
    */
   final int getInnerHeight2() {
      return this.getViewportHeight()
         - (this.contentTop + this.getInsetTop() + this.getInsetBottom() + this.paddingBottom + this.marginBottom);
   }

   public final void addText(String text) {
      this.addChild(new TextItem((String)null, text));
   }

   /**
    * Appends under the lock, resetting the child's offset and scroll marker so positions from an
    * earlier parent are not used before the next layout; invalidates only when the current layout
    * was valid. Outside the lock the child is told it is shown and a repaint requested if this
    * container is showing.
    */
   public void addChild(BaseItem child) {
      synchronized(this.children) {
         child.offsetY = 0;
         child.scrollMarker = -9999;
         child.parent = this;
         this.children.add(child);
         if (this.layoutValid) {
            this.invalidate();
         }
      }

      if (this.shown) {
         child.showNotify();
      }

      if (this.shown) {
         this.repaint();
      }
   }

   /**
    * The extra style is applied only after adding, so the child already has this container as
    * parent; a null style leaves the child as added.
    */
   public final void addChildStyled(BaseItem child, PropertyMap style) {
      this.addChild(child);
      if (style != null) {
         child.applyStyle(style);
      }
   }

   /**
    * Inserting at or before the selected index moves the selection index up by one so it still
    * names the same child, e.g. selected 3 and insert at 1 gives 4; the pane's focus index
    * follows. Offsets of all later children are zeroed because they are stale until the next
    * layout.
    */
   public final void insertChild(int index, BaseItem child) {
      synchronized(this.children) {
         child.offsetY = 0;
         child.scrollMarker = -9999;
         child.parent = this;
         this.children.insertAt(index, child);
         if (index <= this.selectedIndex) {
            ++this.selectedIndex;
            if (this.scrollPane != null) {
               this.scrollPane.focusIndex = this.selectedIndex;
            }
         }

         if (this.shown) {
            this.invalidate();
         }

         for(int i = index + 1; i < this.children.size(); ++i) {
            BaseItem item = this.getChild(i);
            item.offsetY = 0;
         }

         if (this.shown) {
            child.showNotify();
         }
      }

      if (this.shown) {
         this.repaint();
      }
   }

   public BaseItem getChild(int index) {
      return (BaseItem)this.children.get(index);
   }

   /**
    * Removes under the lock. Without a scrollPane, each later child moves up by the removed height
    * plus the gap, e.g. height 30 and gap 4 moves them by 34. Removing the selected child releases
    * its style and commands and selects the nearest focusable child; removing before the selection
    * decrements the index and scrolls by the same shift.
    */
   public BaseItem removeChildAt(int index) {
      BaseItem removed;
      synchronized(this.children) {
         if ((removed = (BaseItem)this.children.removeAt(index)) == this.pendingChild) {
            this.pendingChild = null;
         }

         Object[] items = this.children.getBuffer();
         int shift = removed.height + this.innerGapA;
         if (this.scrollPane == null) {
            BaseItem item;
            for(int i = index; i < items.length && (item = (BaseItem)items[i]) != null; ++i) {
               item.offsetY -= shift;
            }
         }

         if (index == this.selectedIndex) {
            this.selectedChild = null;
            removed.resetStyle(this.selectionState);
            if (this.scrollPane != null) {
               this.scrollPane.focusIndex = -1;
               this.scrollPane.focusedItem = null;
            }

            PageScreen screen;
            if ((screen = this.getScreen()) != null) {
               screen.releaseCommands(removed);
            }

            // If the last child was removed, look from the new last index; an emptied list gives
            // -1.
            if (index >= this.children.size()) {
               index = this.children.size() - 1;
            }

            if (index != -1) {
               BaseItem next;
               if ((next = (BaseItem)items[index]).traversal == 0) {
                  // search outwards from the removed position for the nearest focusable child
                  int origin = index;
                  int step = 1;
                  BaseItem candidate = null;
                  boolean searching = true;
                  Object[] buffer = this.children.getBuffer();
                  int count = this.children.size();

                  // Each round checks origin+step, then origin-step, so at equal distance the
                  // child below wins; e.g. removing at 3 when the new child 3 is unfocusable and
                  // child 2 is focusable selects 2 with direction 1. A null slot below ends the
                  // search, and on success step holds the found index rather than a distance.
                  while(searching) {
                     searching = false;
                     int below;
                     if ((below = origin + step) < count) {
                        BaseItem item;
                        if ((item = (BaseItem)buffer[below]) == null) {
                           break;
                        }

                        if (item.traversal != 0) {
                           candidate = item;
                           step = below;
                           break;
                        }

                        searching = true;
                     }

                     int above;
                     if ((above = origin - step) >= 0) {
                        BaseItem item;
                        if ((item = (BaseItem)buffer[above]).traversal != 0) {
                           step = above;
                           candidate = item;
                           break;
                        }

                        searching = true;
                     }

                     ++step;
                  }

                  if (candidate != null) {
                     this.setSelectedChild(step, candidate, step < origin ? 1 : 6, true);
                  } else {
                     // No focusable child remains: mark the selection pending so a later layout
                     // picks one.
                     this.selectionPending = true;
                     this.selectedChild = null;
                     this.selectedIndex = -1;
                     if (this.scrollPane != null) {
                        this.scrollPane.focusIndex = -1;
                        this.scrollPane.focusedItem = null;
                     }
                  }
               } else {
                  this.setSelectedChild(index, next, 6, true);
               }
            } else {
               // List is now empty: wait for a child and start the pending search at 0.
               this.selectedIndex = -1;
               this.selectionPending = true;
               this.pendingIndex = 0;
            }
         } else if (index < this.selectedIndex) {
            if (this.scrollPane != null) {
               --this.scrollPane.focusIndex;
            } else {
               // Without a pane, shift the scroll by the removed height so the remaining content
               // stays put, never past offset 0; e.g. offset -100 and shift 34 give -66.
               int offset = this.getScrollOffset() + shift;
               this.scrollTo(offset > 0 ? 0 : offset, false);
            }

            --this.selectedIndex;
         }

         // Both this container and its parent change size, so both layouts are marked stale.
         this.layoutValid = false;
         if (this.parent != null) {
            this.parent.layoutValid = false;
         }

         if (this.shown) {
            removed.hideNotify();
         }
      }

      this.repaint();
      return removed;
   }

   /**
    * Looks backward from index first and only then forward for a focusable child, so an earlier
    * neighbour is preferred; e.g. with children 1 and 5 focusable and index 3, child 1 is chosen
    * with direction 1. With no candidate the selection is cleared and marked pending. Returns
    * whether a child was selected.
    */
   public final boolean selectNearbyChild(int index) {
      BaseItem[] items = this.getChildArray();
      BaseItem found = null;
      int foundIndex = -1;

      BaseItem item;
      for(int i = index - 1; i >= 0; --i) {
         if ((item = items[i]).traversal != 0) {
            foundIndex = i;
            found = item;
            break;
         }
      }

      if (found == null) {
         for(int i = index + 1; i < items.length; ++i) {
            if ((item = items[i]).traversal != 0) {
               foundIndex = i;
               found = item;
               break;
            }
         }
      }

      if (found != null) {
         this.setSelectedChild(foundIndex, found, foundIndex < index ? 1 : 6, true);
      } else {
         this.selectionPending = true;
         this.selectedChild = null;
         this.selectedIndex = -1;
         if (this.scrollPane != null) {
            this.scrollPane.focusIndex = -1;
            this.scrollPane.focusedItem = null;
         }
      }

      return found != null;
   }

   public final boolean removeChild(BaseItem child) {
      int index;
      if ((index = this.children.indexOf(child)) != -1) {
         this.removeChildAt(index);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Empties the list under the lock: showing children are told they are hidden first, the cache
    * becomes an empty array, and any selection releases its style and commands and stays pending
    * only when attached. Size shrinks to margins plus padding, and layout is invalidated with a
    * repaint only when it was valid.
    */
   public void clear() {
      synchronized(this.children) {
         if (this.scrollPane != null) {
            this.scrollPane.focusIndex = -1;
            this.scrollPane.focusedItem = null;
         }

         this.pendingChild = null;
         if (this.shown) {
            Object[] items = this.children.getBuffer();

            BaseItem item;
            for(int i = 0; i < items.length && (item = (BaseItem)items[i]) != null; ++i) {
               item.hideNotify();
            }
         }

         this.children.clear();
         this.childArrayCache = new BaseItem[0];
         if (this.selectedIndex != -1) {
            this.selectionPending = this.attached;
            this.pendingIndex = 0;
            this.selectedIndex = -1;
            if (this.selectedChild != null) {
               if (this.selectionState != null) {
                  this.selectedChild.resetStyle(this.selectionState);
               }

               PageScreen screen;
               if (this.selectedChild.commands != null && (screen = this.getScreen()) != null) {
                  screen.releaseCommands(this.selectedChild);
               }
            }

            this.selectedChild = null;
         }

         this.scrollOffset3 = 0;
         this.targetScrollOffset = 0;
         if (this.scrollMarker != -9999) {
            this.scrollMarker = -9999;
            this.scrollOffset = 0;
         }

         Container outer;
         int visibleTop;
         // If the parent has scrolled past this container's top, the parent is scrolled to
         // -offsetY, which puts this now empty container's top at the top of the view.
         if (this.attached && this.parent instanceof Container && (visibleTop = -(outer = (Container)this.parent).getScrollOffset()) > this.offsetY) {
            outer.scrollTo(visibleTop - this.offsetY - visibleTop, false);
         }

         this.contentHeight = 0;
         this.contentWidth = 0;
         this.height = this.marginTop + this.paddingTop + this.paddingBottom + this.marginBottom;
         this.width = this.marginLeft + this.paddingLeft + this.paddingRight + this.marginRight;
         if (this.layoutValid) {
            this.layoutValid = false;
            this.repaint();
         }
      }
   }

   public int size() {
      return this.children.size();
   }

   /**
    * Returns the cached array while layout is valid; otherwise copies the list into a fresh array
    * and caches it. The array is shared, so changes to it are seen by later callers.
    */
   public final BaseItem[] getChildArray() {
      return this.layoutValid && this.childArrayCache != null
         ? this.childArrayCache
         : (this.childArrayCache = (BaseItem[])this.children.copyInto(new BaseItem[this.children.size()]));
   }

   /**
    * -1 clears the selection and returns true. Otherwise the direction comes from the old
    * selection: 6 when moving to a higher index, 1 to a lower one, and 0 when nothing was selected
    * or this container is not attached. A child with traversal 0 is not selected and false is
    * returned.
    */
   public final boolean selectChildAt(int index) {
      if (index == -1) {
         this.selectedIndex = -1;
         BaseItem previous;
         if ((previous = this.selectedChild) != null && this.selectionState != null && previous.attached) {
            previous.resetStyle(this.selectionState);
         }

         this.selectedChild = null;
         if (this.scrollPane != null) {
            this.scrollPane.focusIndex = -1;
            this.scrollPane.focusedItem = null;
         }

         return true;
      } else {
         if (!this.attached) {
            this.selectionPending = true;
         }

         BaseItem child;
         if ((child = this.getChild(index)).traversal != 0) {
            int direction = 0;
            if (this.attached && this.selectedIndex != -1) {
               if (this.selectedIndex < index) {
                  direction = 6;
               } else if (this.selectedIndex > index) {
                  direction = 1;
               }
            }

            this.setSelectedChild(index, child, direction, true);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Central selection change. Re-selecting the current attached child only syncs the pane and
    * returns. Otherwise the old child is restyled back, the new one styled (through the pane when
    * present), and with a valid layout both are re-measured so that any size or layout change
    * marks this container for relayout. With a viewport, the view then scrolls to show the new
    * child together with its neighbour in the direction of travel.
    */
   public final void setSelectedChild(int index, BaseItem child, int direction, boolean force) {
      // While layout is pending, remember the index so the pending search in sizeContent starts
      // there.
      if (!this.layoutValid && this.selectionPending) {
         this.pendingIndex = index;
      }

      if (index == this.selectedIndex && child.attached && child == this.selectedChild) {
         if (this.scrollPane != null && this.scrollPane.focusIndex != index) {
            this.scrollPane.focusedItem = child;
            this.scrollPane.focusIndex = index;
         }

         return;
      }

      boolean relayout = false;
      BaseItem previous;
      if ((previous = this.selectedChild) != null) {
         // Size and layout flags are saved before restyling, so a change caused by the unselected
         // style can be detected.
         int oldWidth = previous.width;
         int oldHeight = previous.height;
         int oldLayout = previous.layout;
         if (this.selectionState != null) {
            previous.resetStyle(this.selectionState);
         } else {
            previous.resetStyle(Theme.panel1);
         }

         if (this.layoutValid) {
            int newWidth;
            if (previous.allocatedWidth > 0) {
               newWidth = previous.getWidthForHeight(previous.allocatedWidth, previous.allocatedWidth, previous.allocatedHeight);
            } else {
               newWidth = previous.getWidthForHeight(this.allocatedWidth, this.allocatedWidth, this.allocatedHeight);
            }

            int newHeight = previous.height;
            int newLayout = previous.layout;
            if (newWidth != oldWidth || newHeight != oldHeight || newLayout != oldLayout) {
               relayout = true;
               if (this.scrollPane != null) {
                  previous.layoutValid = false;
               }
            }
         }
      }

      int oldWidth = child.width;
      int oldHeight = child.height;
      int oldLayout = child.layout;
      PropertyMap style = child.getEffectiveStyle();
      // Directions 6 and 5 count as forward, 0 counts as forward only when the index grows, and
      // all others count as backward.
      boolean forward = direction == 6 || direction == 5 || direction == 0 && index > this.selectedIndex;
      int previousIndex = this.selectedIndex;
      this.selectedIndex = index;
      this.selectedChild = child;
      // Offset before styling; if the child's own styling already scrolled, the reveal below is
      // skipped.
      int scrollBefore = this.getScrollOffset();
      if (this.scrollPane != null) {
         this.selectionState = this.scrollPane.attachItem(index, child, direction, style);
      } else {
         this.selectionState = child.setStyle(style, direction);
      }

      if (this.layoutValid) {
         int newWidth = this.measureChild(child);
         int newHeight = child.height;
         int newLayout = child.layout;
         if (newWidth != oldWidth || newHeight != oldHeight || newLayout != oldLayout) {
            relayout = true;
            if (this.scrollPane != null) {
               child.layoutValid = false;
            }
         }

         this.updateChildBounds(child);
         if (this.getViewportHeight() != -1) {
            BaseItem neighbour;
            if (forward && index < this.children.size() - 1) {
               neighbour = this.getChild(index + 1);
            } else if (!forward && index > 0) {
               neighbour = this.getChild(index - 1);
            } else {
               neighbour = child;
            }

            // Moving forward to a lower index, or selecting for the first time, jumps to the top;
            // otherwise the span from the child to its neighbour is revealed, e.g. forward with
            // the child at 100 and the next child at 140 with height 30 reveals 100 to 170.
            if (this.getScrollOffset() == scrollBefore) {
               if (this.scrollable && (forward && index < previousIndex || previousIndex == -1)) {
                  if (this.scrollPane != null) {
                     ScrollableContainer.resetScroll();
                  }

                  this.scrollTo(0, true);
               } else {
                  int top = forward ? child.offsetY : neighbour.offsetY;
                  int bottom = forward ? neighbour.offsetY + neighbour.height : child.offsetY + child.height;
                  this.scrollToReveal(direction, this.offsetX, top, child.scrollExtraA, bottom - top, force);
               }
            }
         }
      } else if (this.getViewportHeight() != -1) {
         // No layout yet: flag it so the next sizeContent reveals the child.
         this.selectionDirty = true;
      }

      // A valid layout stays valid only if no size changed; otherwise the next layout pass
      // re-measures.
      if (this.layoutValid) {
         this.layoutValid = !relayout;
         return;
      }

      // Bounds are pushed upward only once the content has a width.
      if (this.contentWidth != 0) {
         this.updateChildBounds(child);
      }
   }

   /**
    * Measures at the child's own allocated size; subclasses may override this.
    */
   protected int measureChild(BaseItem child) {
      return child.getWidthForHeight(child.allocatedWidth, child.allocatedWidth, child.allocatedHeight);
   }

   /**
    * A child with a scroll marker that is a TextEditor, taller than the viewport, or whose marked
    * area ends below its content height reveals only that inner area. A child with offset 0 while
    * layout is invalid is stored as pendingChild and true is returned; any other child reveals its
    * full bounds. Otherwise returns whether a scroll happened.
    */
   public final boolean selectChildOrDefer(int direction, BaseItem child, boolean force) {
      if (child.scrollMarker != -9999
         && (
            child instanceof TextEditor
               || child.height > this.getViewportHeight()
               || child.scrollOffset + child.scrollExtraB > child.contentHeight
         )) {
         return this.scrollToReveal(
            direction,
            child.offsetX + child.contentLeft + child.scrollMarker,
            child.offsetY + child.contentTop + child.scrollOffset,
            child.scrollExtraA,
            child.scrollExtraB,
            force
         );
      } else if (!this.layoutValid && child.offsetY == 0) {
         synchronized(this.children) {
            this.pendingChild = child;
         }

         return true;
      } else {
         return this.scrollToReveal(direction, child.offsetX, child.offsetY, child.width, child.height, force);
      }
   }

   /**
    * Climbs to the first scrollable container, adding each level's content origin and offset so
    * the area is in that container's coordinates; returns false when no ancestor scrolls or the
    * height is 0. It then computes an offset that shows the area, limits the jump to one viewport
    * unless force is set, and scrolls with animation. Returns whether the offset changed.
    */
   protected final boolean scrollToReveal(int direction, int x, int y, int width, int height, boolean force) {
      Container target = this;

      // climb to the container that actually scrolls, translating the area into its coordinates
      while(!target.scrollable) {
         if (!(target.parent instanceof Container)) {
            return false;
         }

         x += target.contentLeft + target.offsetX;
         y += target.contentTop + target.offsetY;
         target = (Container)target.parent;
      }

      if (height == 0) {
         return false;
      }

      boolean down = direction == 6 || direction == 5 || direction == 0;
      boolean up = direction == 1;
      int current = target.targetScrollOffset;
      if (!target.useTargetOffset) {
         current = target.scrollOffset3;
      }

      // visible is the viewport minus the content top and the bottom decorations; screenOffset
      // adds how far the screen's item list starts below the screen's content area.
      int visible = target.viewportHeight - (target.contentTop + target.marginBottom + target.paddingBottom + target.getInsetBottom());
      int screenOffset = 0;
      PageScreen screen;
      if ((screen = target.screen) != null && target == screen.itemList && target.offsetY > screen.contentY) {
         screenOffset = target.offsetY - screen.contentY;
      }

      int newOffset;
      // Area ends below the view. Example: visible 200, current 0, y 180, height 40 give needed =
      // 200 - 220 = -20, so moving down the offset becomes -20.
      if (y + height + current + screenOffset > visible) {
         int needed = visible - (y + height + screenOffset);
         // Unless moving up, never scroll so far that the area's top leaves the view, e.g. y 50
         // with needed -80 becomes -50.
         if (!up && y + needed < 0) {
            needed = -y;
         }

         // Without force, a jump larger than one viewport is replaced by a single viewport step
         // from the current offset.
         if (down
            && Math.max(Math.abs(current), Math.abs(needed)) - Math.min(Math.abs(current), Math.abs(needed)) > visible
            && !force) {
            needed = current - visible;
         }

         if (down && needed < current) {
            newOffset = needed;
         } else if (down) {
            // Moving down while the offset already shows that far: step down by the smaller of 93
            // and one viewport.
            newOffset = Math.max(current - 93, current - visible);
         } else if (up && needed > current) {
            newOffset = needed;
         } else {
            // Otherwise step back toward 0 by at most 93.
            newOffset = Math.min(current + 93, 0);
         }
      } else {
         // Area ends inside the view: nothing to do if its top is also visible.
         if (y + current >= 0) {
            return false;
         }

         // Area starts above the view: align its top with the view top; when moving up with an
         // area taller than the view, align its bottom with the view bottom instead.
         int needed = -y;
         if (up && needed + y + height > visible) {
            needed = -(y + height) + visible;
         }

         if (Math.max(Math.abs(current), Math.abs(needed)) - Math.min(Math.abs(current), Math.abs(needed)) > visible && !force) {
            needed = current + visible;
         }

         newOffset = needed;
      }

      if (newOffset != current) {
         // With clampOffset, each call moves at most 93 in the direction of travel, and an offset
         // on the wrong side is replaced by a full 93 step.
         if (target.clampOffset) {
            if (down) {
               if (newOffset > current) {
                  newOffset = current - 93;
               }

               target.scrollTo(Math.max(newOffset, current - 93), true);
            } else {
               if (newOffset < current) {
                  newOffset = current + 93;
               }

               target.scrollTo(Math.min(newOffset, current + 93), true);
            }
         } else {
            target.scrollTo(newOffset, true);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * hasScrolled keeps traversal as set here even when sizeContent finds no focusable child.
    */
   public final void setTraversal(int traversal) {
      super.setTraversal(traversal);
      synchronized(this.children) {
         this.hasScrolled = true;
      }
   }

   /**
    * When a pane is present it applies both the box and the fields in place of this container.
    */
   protected final void applyStyleBox(PropertyMap style, int width) {
      if (this.scrollPane != null) {
         this.scrollPane.applyStyleBox(style, width);
      } else {
         super.applyStyleBox(style, width);
      }

      if (this.scrollPane != null) {
         this.scrollPane.applyStyleFields(style, width);
      } else {
         this.applyStyleFields(style, width);
      }
   }

   /**
    * Lays out the children. With a scrollPane it sizes through the pane, takes traversal from the
    * pane unless commands exist, performs any pending selection and reveals the selected or
    * pending child. Otherwise it stacks children top to bottom, aligns each horizontally, performs
    * the pending selection, grows boxed children into unused height, and sets contentWidth and
    * contentHeight.
    */
   protected void sizeContent(int available, int width, int height) {
      // contentOffset sums the focused style's right padding and margin plus values from its tile
      // and sprite sets.
      if (this.focusedStyle != null) {
         this.contentOffset = this.focusedStyle.getPaddingRight(width) + this.focusedStyle.getMarginRight(width);
         if (this.focusedStyle.tileSet != null) {
            this.contentOffset += this.focusedStyle.tileSet.y;
         }

         if (this.focusedStyle.spriteSet != null) {
            this.contentOffset += this.focusedStyle.spriteSet.flags;
         }
      }

      synchronized(this.children) {
         int maxWidth = 0;
         int y = 0;
         BaseItem[] items;
         // Reuse the cached array when the count matches, otherwise allocate and cache a new one.
         if (this.childArrayCache != null && this.childArrayCache.length == this.children.size()) {
            items = (BaseItem[])this.children.copyInto(this.childArrayCache);
         } else {
            items = (BaseItem[])this.children.copyInto(new BaseItem[this.children.size()]);
            this.childArrayCache = items;
         }

         // A pending index past the end, left by removed children, restarts the search at 0.
         if (this.selectionPending && this.pendingIndex >= items.length) {
            this.pendingIndex = 0;
         }

         if (this.scrollPane != null) {
            // reveal decides whether the selected child is scrolled into view after the pane lays
            // out; a pending selection at a non-zero index also sets it.
            boolean reveal = this.selectionDirty && this.attached;
            this.scrollPane.itemList = this;
            this.scrollPane.owner = this;
            this.scrollPane.sizeContent(this, available, width, height);
            if (this.defaultCommand == null && (this.commands == null || this.commands.size() <= 0)) {
               this.traversal = this.scrollPane.focusState;
            } else {
               this.traversal = 3;
            }

            if (this.attached && this.selectionPending && this.pendingIndex >= 0 && this.traversal != 0) {
               for(int i = this.pendingIndex; i < items.length; ++i) {
                  BaseItem item;
                  if ((item = items[i]).traversal != 0) {
                     this.selectionPending = false;
                     reveal = this.pendingIndex != 0;
                     this.setSelectedChild(i, item, 0, true);
                     this.selectionDirty = this.selectionDirty && reveal;
                     break;
                  }
               }
            }

            this.contentWidth = this.scrollPane.contentWidth;
            this.contentHeight = this.scrollPane.contentHeight;
            if (reveal && this.selectedChild != null) {
               BaseItem selected = this.selectedChild;
               this.scrollToReveal(0, selected.offsetX, selected.offsetY, selected.width, selected.height, true);
            } else if (this.pendingChild != null && this.selectChildOrDefer(0, this.pendingChild, true)) {
               this.pendingChild = null;
            }

            if (this.selectedChild != null) {
               this.updateChildBounds(this.selectedChild);
            }

            return;
         }

         // With layout bit 0x400 the selected child is measured with width 0 here and laid out
         // again at the final content width below.
         boolean expandSelected = (this.layout & 0x400) == 1024;
         boolean hasFocusable = false;
         int minX = Integer.MAX_VALUE;
         int maxX = Integer.MIN_VALUE;
         int boxedCount = 0;
         BaseItem boxed = null;
         int boxedIndex = 0;

         for(int i = 0; i < items.length; ++i) {
            BaseItem item;
            // Each child is measured at the full width; heights stack with innerGapA between them,
            // and zero-height children take neither space nor gap. Example: heights 20, 0, 30 with
            // gap 4 give offsets 0, 24, 24 and a content height of 58.
            int itemWidth = (item = items[i]).getWidthForHeight(width, width, height);
            int itemHeight = item.height;
            if (item.isLayoutBoxed()) {
               ++boxedCount;
               boxed = item;
               boxedIndex = i;
            }

            if (item.traversal != 0) {
               hasFocusable = true;
            }

            // The first focusable child at or after pendingIndex becomes the selection; it is
            // re-measured because selection may change its size, and is scrolled to only when the
            // pending index was not 0.
            if (this.attached && this.selectionPending && i >= this.pendingIndex && item.traversal != 0) {
               this.selectionPending = false;
               this.setSelectedChild(i, item, 0, true);
               this.selectionDirty = (this.selectionDirty || hasFocusable) && this.pendingIndex != 0;
               itemHeight = item.getHeightForWidth(width, width, height);
               if (!expandSelected) {
                  itemWidth = item.width;
               } else {
                  itemWidth = 0;
               }

               if (this.scrollable && this.pendingIndex != 0) {
                  this.scrollToReveal(0, 0, y, itemWidth, itemHeight, true);
               }
            } else if (i == this.selectedIndex) {
               if (expandSelected) {
                  itemWidth = 0;
               }

               // A selection made while layout was invalid is revealed now that its y is known.
               if (this.selectionDirty) {
                  this.scrollToReveal(0, 0, y, itemWidth, itemHeight, true);
                  this.selectionDirty = false;
               }
            }

            if (itemWidth > maxWidth) {
               maxWidth = itemWidth;
            }

            item.offsetY = y;
            // Centered or right-aligned children widen the content to the full width; e.g. width
            // 240 and a centered item of 100 give offsetX 70.
            if (item.layoutCenter) {
               item.offsetX = (width - itemWidth) / 2;
               maxWidth = width;
            } else if (item.layoutRight) {
               item.offsetX = width - itemWidth;
               maxWidth = width;
            } else {
               item.offsetX = 0;
            }

            if (item.offsetX < minX) {
               minX = item.offsetX;
            }

            if (item.offsetX + itemWidth > maxX) {
               maxX = item.offsetX + itemWidth;
            }

            y += itemHeight != 0 ? itemHeight + this.innerGapA : 0;
         }

         // hand the remaining height to the boxed children
         if (boxedCount > 0 && y < height) {
            int extra = height - y;
            if (boxedCount == 1) {
               boxed.setHeight(boxed.height + extra);

               for(int i = boxedIndex + 1; i < items.length; ++i) {
                  items[i].offsetY += extra;
               }
            } else {
               int share = extra / boxedCount;
               int shift = 0;

               for(int i = 0; i < items.length; ++i) {
                  BaseItem item = items[i];
                  item.offsetY += shift;
                  if (item.isLayoutBoxed()) {
                     item.setHeight(item.height + share);
                     shift += share;
                  }
               }
            }

            y = height;
         }

         // The width spanned by aligned children wins when it is larger than the widest single
         // child.
         if (maxX - minX > maxWidth) {
            maxWidth = maxX - minX;
         }

         // When the resolved minimum width exceeds maxWidth, maxWidth becomes that minimum less
         // the horizontal insets, margins and padding.
         if (this.minWidthStyle != null && this.minWidthStyle.resolveAgainst(available) > maxWidth) {
            maxWidth = this.minWidthStyle.resolveAgainst(available)
               - (this.getInsetLeft() + this.getInsetRight() + this.marginLeft + this.paddingLeft + this.marginRight + this.paddingRight);
         }

         // With no focusable child, traversal drops to 0 unless commands exist or setTraversal was
         // called; commands force traversal 3.
         if (!hasFocusable) {
            if (this.defaultCommand == null && (this.commands == null || this.commands.size() <= 0)) {
               if (!this.hasScrolled) {
                  this.traversal = 0;
               }
            } else {
               this.traversal = 3;
            }
         } else {
            this.traversal = 3;
            BaseItem selected;
            if ((selected = this.selectedChild) == null) {
               this.scrollMarker = -9999;
            } else {
               this.updateChildBounds(selected);
               // Expanded selection: a child that ends its line is measured once without
               // newLineAfter, then laid out again at the final maxWidth and realigned within it.
               if (expandSelected) {
                  selected.layoutValid = false;
                  boolean wrap;
                  int selectedWidth;
                  if (wrap = selected.newLineAfter) {
                     selected.newLineAfter = false;
                     selectedWidth = selected.getWidthForHeight(width, width, height);
                     selected.layoutValid = false;
                     selected.newLineAfter = true;
                  } else {
                     selectedWidth = selected.width;
                     if (selected.layoutCenter) {
                        selected.offsetX = (width - selectedWidth) / 2;
                        maxWidth = width;
                     } else if (selected.layoutRight) {
                        selected.offsetX = width - selectedWidth;
                        maxWidth = width;
                     }
                  }

                  if (selectedWidth > maxWidth) {
                     maxWidth = selectedWidth;
                  }

                  if (this.minWidthStyle != null && maxWidth < this.minWidthStyle.resolveAgainst(width)) {
                     maxWidth = this.minWidthStyle.resolveAgainst(width);
                  }

                  if (wrap) {
                     selected.layoutContent(maxWidth, maxWidth, height);
                     int laidOutWidth = selected.width;
                     if (selected.layoutCenter) {
                        selected.offsetX = (maxWidth - laidOutWidth) / 2;
                     } else if (selected.layoutRight) {
                        selected.offsetX = maxWidth - laidOutWidth;
                     }
                  }
               }
            }
         }

         // A deferred child is revealed now that offsets are known; it stays pending if its offset
         // is still 0 and layout is invalid.
         if (this.pendingChild != null && this.selectChildOrDefer(0, this.pendingChild, true)) {
            this.pendingChild = null;
         }

         this.contentHeight = y;
         this.contentWidth = maxWidth;
      }
   }

   /**
    * Copies the selected child's focus area into this container's scrollMarker, scrollOffset,
    * scrollExtraA and scrollExtraB, in this container's coordinates: its inner marked area when it
    * has a scroll marker, otherwise its bounds. The current scroll offset is added when this
    * container scrolls. A change is passed to the parent while attached, so the chain up to the
    * top follows the deepest selection.
    */
   protected void updateChildBounds(BaseItem child) {
      if (child != null) {
         int oldMarker = this.scrollMarker;
         int oldOffset = this.scrollOffset;
         int oldExtraA = this.scrollExtraA;
         int oldExtraB = this.scrollExtraB;
         if (child.scrollMarker != -9999) {
            this.scrollMarker = child.offsetX + child.contentLeft + child.scrollMarker;
            if (this.scrollable) {
               this.scrollOffset = this.getScrollOffset() + child.offsetY + child.contentTop + child.scrollOffset;
            } else {
               this.scrollOffset = child.offsetY + child.contentTop + child.scrollOffset;
            }

            this.scrollExtraA = child.scrollExtraA;
            this.scrollExtraB = child.scrollExtraB;
         } else {
            this.scrollMarker = child.offsetX;
            if (this.scrollable) {
               this.scrollOffset = this.getScrollOffset() + child.offsetY;
            } else {
               this.scrollOffset = child.offsetY;
            }

            this.scrollExtraA = child.width;
            this.scrollExtraB = child.height;
         }

         if (this.attached
            && this.parent instanceof Container
            && (oldOffset != this.scrollOffset || oldMarker != this.scrollMarker || oldExtraA != this.scrollExtraA || oldExtraB != this.scrollExtraB)) {
            ((Container)this.parent).updateChildBounds(this);
         }
      }
   }

   /**
    * Narrowing re-runs sizeContent at the new width; widening only stretches the content, the pane
    * and, with layout bit 0x400, the selected child.
    */
   protected final void setContentWidth(int width) {
      if (width < this.contentWidth) {
         this.sizeContent(width, width, this.availHeight);
      } else {
         super.setContentWidth(width);
         if (this.scrollPane != null) {
            this.scrollPane.setContentWidth(width);
         }

         if (this.selectedChild != null && (this.layout & 0x400) == 1024) {
            this.selectedChild.layoutContent(width, width, this.contentHeight);
         }
      }
   }

   protected final void setContentHeight(int height) {
      super.setContentHeight(height);
      if (this.scrollPane != null) {
         this.scrollPane.setContentHeight(height);
      }
   }

   /**
    * Paints the children shifted by scrollOffset3. When scrollable and either scrolled or taller
    * than the viewport, the clip is cut to start at y, reaching higher when this is the screen's
    * item list placed below the content area, and is restored afterwards. Only children
    * overlapping the clip are painted, and the selected child is painted last so it draws over its
    * neighbours.
    */
   protected void paintContent(int x, int y, int leftX, int rightX, Graphics g) {
      boolean clip = this.scrollable && (this.scrollOffset3 != 0 || this.height > this.viewportHeight);
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      if (clip) {
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipWidth = g.getClipWidth();
         clipHeight = g.getClipHeight();
         PageScreen screen;
         if ((screen = this.screen) != null && screen.itemList == this && this.offsetY > screen.contentY) {
            int overlap = this.offsetY - screen.contentY;
            g.clipRect(clipX, y - overlap, clipWidth, clipHeight - (y - clipY) + overlap);
         } else {
            g.clipRect(clipX, y, clipWidth, clipHeight - (y - clipY));
         }
      }

      int top = y + this.scrollOffset3;
      if (this.scrollPane != null) {
         this.scrollPane.paintContent(this, x, top, leftX, rightX, g);
         if (clip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      } else {
         BaseItem[] items = this.childArrayCache;
         if (!this.layoutCenter && !this.layoutRight) {
            // Left-aligned containers limit the right edge to the content width.
            rightX = leftX + this.contentWidth;
         }

         int visibleTop = g.getClipY();
         int visibleBottom = visibleTop + g.getClipHeight();
         BaseItem selected = this.selectedChild;
         int selected_index = this.selectedIndex;

         for(int i = 0; i < items.length; ++i) {
            BaseItem item = items[i];
            int itemY = top + item.offsetY;
            if (i != selected_index && itemY + item.height >= visibleTop && itemY < visibleBottom) {
               item.paintItem(x + item.offsetX, itemY, leftX, rightX, g);
            }
         }

         // a selected child with its own scroll marker is painted after the clip is restored
         boolean paintUnclipped = false;
         // A selected child with a scroll marker inside a clipped container is painted after the
         // clip is restored, so it can draw outside this container's area.
         if (selected != null && !(paintUnclipped = clip && selected.scrollMarker != -9999)) {
            selected.paintItem(x + selected.offsetX, top + selected.offsetY, leftX, rightX, g);
         }

         if (clip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         if (paintUnclipped) {
            selected.paintItem(x + selected.offsetX, top + selected.offsetY, leftX, rightX, g);
         }
      }
   }

   /**
    * With a pane, the border is drawn inside the insets when a background is also present, and
    * both are painted by the pane; the coordinates are restored before the background is drawn at
    * full size.
    */
   protected final void paintDecor(int x, int y, int width, int height, Graphics g) {
      if (this.scrollPane == null) {
         super.paintDecor(x, y, width, height, g);
      } else {
         if (this.border != null) {
            int insetLeft = this.getInsetLeft();
            int insetRight = this.getInsetRight();
            int insetTop = this.getInsetTop();
            int insetBottom = this.getInsetBottom();
            if (this.background != null) {
               x += insetLeft;
               y += insetTop;
               width -= insetLeft + insetRight;
               height -= insetTop + insetBottom;
            }

            this.scrollPane.paintBorder(this.border, x, y, width, height, g);
            if (this.background != null) {
               x -= insetLeft;
               y -= insetTop;
               width += insetLeft + insetRight;
               height += insetTop + insetBottom;
            }
         }

         if (this.background != null) {
            this.scrollPane.paintBackground(this.background, x, y, width, height, g);
         }
      }
   }

   /**
    * An empty container with no selection uses the base behaviour. An unlaid-out selected child is
    * laid out first; a laid-out one whose marked area lies partly above the viewport (action 1) or
    * below it (action 6) is scrolled into view instead of receiving the key. Keys the child does
    * not handle go to handleKeyScroll and then to the base behaviour.
    */
   protected boolean pressAt(int keyCode, int action) {
      if (this.children.size() == 0 && this.selectedChild == null) {
         return super.pressAt(keyCode, action);
      } else {
         BaseItem selected;
         if ((selected = this.selectedChild) != null) {
            if (!selected.layoutValid) {
               if (selected.allocatedWidth != 0) {
                  selected.layoutContent(selected.allocatedWidth, selected.allocatedWidth, selected.allocatedHeight);
               } else {
                  selected.layoutContent(this.contentWidth, this.contentWidth, this.contentHeight);
               }
            } else {
               int markerTop;
               if (this.scrollable
                  && selected.scrollMarker != -9999
                  && ((markerTop = this.getScrollOffset() + selected.offsetY + selected.contentTop + selected.scrollOffset) < 0 && action == 1 && keyCode != 50
                     || markerTop + selected.scrollExtraB > this.viewportHeight && action == 6 && keyCode != 56)
                  && this.selectChildOrDefer(action, selected, false)) {
                  return true;
               }
            }

            // If the child handled the key without scrolling, its changed focus area is kept in
            // view; a non-scrollable container only reports the new bounds upward.
            int scrollBefore = this.getScrollOffset();
            if (selected.pressAt(keyCode, action)) {
               if (this.scrollable) {
                  if (this.getScrollOffset() == scrollBefore) {
                     this.selectChildOrDefer(action, selected, false);
                  }
               } else {
                  this.updateChildBounds(selected);
               }

               return true;
            }
         }

         return !this.handleKeyScroll(keyCode, action) && !super.pressAt(keyCode, action) ? false : true;
      }
   }

   /**
    * For actions 6 and 1, moves the selection only when the selected area is fully in view in that
    * direction; if nothing moved and content extends past the viewport, the view scrolls instead.
    * Other actions go to the pane. Returns whether anything was handled.
    */
   protected boolean handleKeyScroll(int keyCode, int action) {
      boolean handled = false;
      int absoluteOffset = this.getAbsoluteScrollOffset();
      int viewport = this.getViewportHeight();
      BaseItem selected = this.selectedChild;
      int selectedTop = 0;
      int selectedHeight = 0;
      // For a child whose marked area reaches the viewport bottom, only that area counts;
      // otherwise the child's full bounds.
      if (selected != null && viewport != -1) {
         if (selected.scrollMarker != -9999
            && selected.offsetY + selected.contentTop + selected.scrollOffset + selected.scrollExtraB >= viewport) {
            selectedTop = selected.offsetY + selected.contentTop + selected.scrollOffset;
            selectedHeight = selected.scrollExtraB;
         } else {
            selectedTop = selected.offsetY;
            selectedHeight = selected.height;
         }
      }

      if (action == 6 && keyCode != 56) {
         if (selected == null || viewport == -1 || absoluteOffset + selectedTop + selectedHeight <= viewport) {
            if (this.scrollPane != null) {
               handled = this.scrollPane.pressAt(keyCode, action);
            } else {
               handled = this.selectAdjacentChild(true, 0);
            }
         }

         if (!handled
            && (viewport != -1 && absoluteOffset + selectedTop + selectedHeight > viewport || this.scrollable && absoluteOffset + this.height > viewport)) {
            // The step is the content still hidden below, capped at half the inner height.
            // Example: total 500, offset -100 and inner 200 give 200, capped to 100, so the offset
            // becomes -200.
            int totalHeight = Math.max(this.contentHeight, this.innerHeight);
            int inner = this.getInnerHeight2();
            int offset = this.getScrollOffset();
            int step;
            if ((step = totalHeight + offset - inner) > inner / 2) {
               step = inner / 2;
            }

            // Nothing hidden below: return false without scrolling.
            if (step == 0) {
               return false;
            }

            if (action == 6 && step < 0) {
               step = -step;
            } else if (action == 1 && step > 0) {
               step = -step;
            }

            int target;
            if ((target = offset - step) > 0) {
               target = 0;
            }

            this.scrollTo(target, true);
            handled = true;
         }
      } else if (action == 1 && keyCode != 50) {
         if (selected == null || viewport == -1 || absoluteOffset + selected.offsetY >= 0) {
            if (this.scrollPane != null) {
               handled = this.scrollPane.pressAt(keyCode, action);
            } else {
               handled = this.selectAdjacentChild(false, 0);
            }
         }

         if (!handled && (this.scrollable && absoluteOffset < 0 || viewport != -1 && selected != null && absoluteOffset + selected.offsetY < 0)) {
            // Scroll up by half the screen's content height, or 30 without a screen, never past
            // offset 0.
            int step = this.getScreen() != null ? this.getScreen().contentHeight / 2 : 30;
            if (action == 6 && step > 0) {
               step = -step;
            } else if (action == 1 && step < 0) {
               step = -step;
            }

            int target;
            if ((target = this.getScrollOffset() + step) > 0) {
               target = 0;
            }

            this.scrollTo(target, true);
            handled = true;
         }
      } else if (this.scrollPane != null) {
         handled = this.scrollPane.pressAt(keyCode, action);
      }

      return handled;
   }

   /**
    * The selected child gets the event first and is kept in view if it handled it; otherwise any
    * pane scroll is cancelled and the base behaviour runs.
    */
   protected boolean handleSelect(int keyCode, int action) {
      if (this.children.size() == 0 && this.selectedChild == null) {
         return super.handleSelect(keyCode, action);
      } else {
         BaseItem selected;
         if ((selected = this.selectedChild) != null) {
            int scrollBefore = this.getScrollOffset();
            if (selected.handleSelect(keyCode, action)) {
               if (this.scrollable) {
                  if (this.getScrollOffset() == scrollBefore) {
                     this.selectChildOrDefer(action, selected, false);
                  }
               } else {
                  this.updateChildBounds(selected);
               }

               return true;
            }
         }

         if (this.scrollPane != null) {
            ScrollableContainer.cancelScroll();
         }

         return super.handleSelect(keyCode, action);
      }
   }

   /**
    * Forwards to the selected child and re-reveals its marked area when handled; otherwise falls
    * back to key scrolling. An empty container with no selection returns false.
    */
   protected boolean handlePress(int keyCode, int action) {
      if (this.children.size() == 0 && this.selectedChild == null) {
         return false;
      } else {
         BaseItem selected;
         if (this.selectedChild != null && (selected = this.selectedChild).handlePress(keyCode, action)) {
            if (this.scrollable && selected.scrollMarker != -9999) {
               this.selectChildOrDefer(action, selected, false);
            }

            return true;
         } else {
            return this.handleKeyScroll(keyCode, action);
         }
      }
   }

   /**
    * Steps from the selected index in the requested direction over children with traversal 0 and
    * selects the first focusable one, with direction 6 forward or 1 backward and without force.
    * Returns false at either end of the list or when the found child is already selected.
    */
   private boolean selectAdjacentChild(boolean forward, int flags) {
      BaseItem[] items;
      if ((items = this.getChildArray()) != null && items.length != 0) {
         BaseItem current = this.selectedChild;
         int index;
         if ((index = this.selectedIndex) > items.length) {
            index = items.length - 2;
         }

         if (index < 0) {
            index = 1;
         }

         BaseItem next = null;

         do {
            if (forward) {
               ++index;
               if (index >= items.length) {
                  break;
               }
            } else if (--index < 0) {
               break;
            }
         } while((next = items[index]).traversal == 0);

         if (next != null && next.traversal != 0 && next != current) {
            int direction = 1;
            if (forward) {
               direction = 6;
            }

            this.setSelectedChild(index, next, direction, false);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final BaseItem getSelectedChild() {
      return this.selectedChild;
   }

   public void applyStyle(PropertyMap style) {
      this.applyStyle(style, false);
   }

   /**
    * override strips border, background and margins after the base style is applied, and makes
    * applyStyleFields keep margins at 0. A ScrollableContainer delegate created by the base class
    * moves into scrollPane and takes over the selection; otherwise the pane is dropped unless
    * keepDelegate is set or the style has a value under key 39. An integer above 1 under key 4
    * creates a pane, and key 85 equal to 1 turns on target scrolling.
    */
   public void applyStyle(PropertyMap style, boolean override) {
      super.applyStyle(style);
      if (override) {
         this.border = null;
         this.background = null;
         this.marginTop = 0;
         this.marginBottom = 0;
         this.marginLeft = 0;
         this.marginRight = 0;
      }

      this.styleOverridden = override;
      if (this.delegate != null && this.delegate instanceof ScrollableContainer) {
         ScrollableContainer pane = (ScrollableContainer)this.delegate;
         this.scrollPane = pane;
         this.delegate = null;
         pane.owner = this;
         pane.autoSelect = this.selectionPending;
         pane.refreshPending = false;
         if (this.selectedChild != null) {
            pane.focusIndex = this.selectedIndex;
            pane.focusedItem = this.selectedChild;
         }
      } else if (!this.keepDelegate && style.getObject(39) == null) {
         this.scrollPane = null;
      }

      Integer columns;
      if (this.scrollPane == null && (columns = style.getInteger(4)) != null && columns.intValue() > 1) {
         this.scrollPane = new ScrollableContainer();
         this.scrollPane.owner = this;
         this.scrollPane.autoSelect = this.selectionPending;
         this.scrollPane.refreshPending = false;
      }

      Integer smoothScroll;
      if ((smoothScroll = style.getInteger(85)) != null) {
         this.useTargetOffset = smoothScroll.intValue() == 1;
      }

      if (this.scrollPane != null) {
         this.scrollPane.applyStyle(style);
      }
   }

   public void refreshStyle(PropertyMap style, boolean force) {
      super.refreshStyle(style, force);
      if (this.scrollPane != null) {
         this.scrollPane.refreshStyle(style, force);
      }
   }

   /**
    * Already attached returns the current style unchanged. With children, it applies its own focus
    * style when that differs from the theme default and from the parent's, marks itself attached
    * and picks a child: the pane's first focusable child, or else the pending index if focusable,
    * the first focusable child, or the last one for directions 1 and 2. With none focusable it
    * falls back to the base setStyle.
    */
   public PropertyMap setStyle(PropertyMap style, int direction) {
      if (this.attached) {
         return this.style;
      }

      this.savedStyle2 = null;
      if (this.children.size() == 0) {
         return super.setStyle(style, direction);
      }

      PropertyMap effective = this.getEffectiveStyle();
      PropertyMap result = this.style;
      if (effective != null && effective != Theme.panel1 && (this.parent == null || this.parent.getEffectiveStyle() != effective)
         || this.forceOwnStyle && effective != null) {
         result = super.setStyle(effective, direction);
         this.savedStyle2 = result;
      }

      if (!this.styleApplied && result != null) {
         this.applyStyle(result);
      }

      if (this.scrollPane != null) {
         this.scrollPane.enterStyle(effective, direction);
      }

      this.attached = true;
      int index = this.selectedIndex;
      if (this.scrollPane != null && !this.scrollPane.manualSelection) {
         if (this.selectedIndex == -1) {
            Object[] items = this.children.getBuffer();

            BaseItem item;
            for(int i = 0; i < items.length && (item = (BaseItem)items[i]) != null; ++i) {
               if (item.traversal != 0) {
                  index = i;
                  break;
               }
            }

            this.selectedIndex = index;
            if (index == -1) {
               if (this.savedStyle2 != null) {
                  this.style = this.savedStyle2;
               }

               return super.setStyle(effective, direction);
            }
         }
      } else {
         BaseItem[] items = this.getChildArray();
         search: {
            if (this.selectionPending && this.pendingIndex < items.length && items[this.pendingIndex].traversal != 0) {
               index = this.pendingIndex;
               this.selectionPending = false;
            } else if (direction != 1 && direction != 2) {
               for(int i = 0; i < items.length; ++i) {
                  if (items[i].traversal != 0) {
                     index = i;
                     break;
                  }
               }
            } else {
               int i = items.length;

               do {
                  if (--i < 0) {
                     break search;
                  }
               } while(items[i].traversal == 0);

               index = i;
            }
         }

         this.selectedIndex = index;
         if (index == -1) {
            if (this.savedStyle2 != null) {
               this.style = this.savedStyle2;
            }

            return super.setStyle(effective, direction);
         }
      }

      BaseItem selected = this.getChild(this.selectedIndex);
      // setSelectedChild may call updateCommands and so set selectionChanged; commands are
      // collected here only if it did not.
      this.selectionChanged = false;
      this.setSelectedChild(this.selectedIndex, selected, direction, true);
      if (!this.selectionChanged && this.commands != null) {
         this.updateCommands();
      }

      PropertyMap headerStyle;
      // The effective style's entry under key 3 is applied to the label after saving the label's
      // current style.
      if (this.label != null && effective != null && (headerStyle = (PropertyMap)effective.getObject(3)) != null) {
         this.savedHeaderStyle = this.label.style;
         this.label.applyStyle(headerStyle);
      }

      return result;
   }

   /**
    * Restores the saved focus style or exits focus, detaches, resets the pane and the selected
    * child, and releases this container's commands when the child had none. The label then gets
    * the header style of the new style, or the theme default. An empty container, or one without a
    * selection, uses the base reset.
    */
   public void resetStyle(PropertyMap style) {
      PropertyMap state = this.selectionState;
      if (this.children.size() != 0 && this.selectedIndex != -1) {
         if (this.savedStyle2 != null) {
            super.resetStyle(this.savedStyle2);
            if (style == null) {
               style = this.savedStyle2;
            }

            this.savedStyle2 = null;
         } else if (this.focused) {
            this.exitFocus();
         }

         this.attached = false;
         if (this.scrollPane != null) {
            this.scrollPane.resetStyle(style);
            this.layoutValid = false;
         }

         BaseItem selected;
         if ((selected = this.selectedChild) != null) {
            selected.resetStyle(state);
            this.attached = false;
            PageScreen screen;
            if (selected.commands == null && this.commands != null && (screen = this.getScreen()) != null) {
               screen.releaseCommands(this);
            }
         }

         PropertyMap headerStyle = null;
         if (style != null) {
            headerStyle = (PropertyMap)style.getObject(3);
         }

         if (headerStyle == null) {
            headerStyle = Theme.defaultPanel;
         }

         if (this.label != null && headerStyle != null && this.label.style != headerStyle) {
            this.label.applyStyle(headerStyle);
         }
      } else {
         super.resetStyle(style);
      }
   }

   /**
    * selectionChanged tells setStyle that commands were already gathered.
    */
   public final void updateCommands() {
      this.selectionChanged = true;
      super.collectCommands();
   }

   /**
    * The painted offset eases toward the target by a third of the gap plus one pixel, first
    * jumping to within one viewport of a distant target; e.g. target -90 from 0 gives -31, then
    * -51. A fling then moves the offset by velocity times elapsed time and stops at either end.
    * Any movement adds the affected area to region, and then the selected child and the pane tick.
    */
   public void onTick(long time, DragState region) {
      super.onTick(time, region);
      boolean changed = false;
      int target = this.targetScrollOffset;
      int current = this.scrollOffset3;
      int moved = 0;
      // ease the current offset towards the target offset
      if (target != current) {
         if (this.viewportHeight != -1 && Math.abs(target - current) > this.viewportHeight) {
            if (current < target) {
               current = target - this.viewportHeight;
            } else {
               current = target + this.viewportHeight;
            }
         }

         // The extra one pixel keeps easing moving when the gap is under 3, and an overshoot is
         // clamped to the target.
         int step = (target - current) / 3 + (target > current ? 1 : -1);
         int next = current + step;
         if (step > 0 && next > target || step < 0 && next < target) {
            next = target;
         }

         moved = Math.abs(next - this.scrollOffset3);
         this.scrollOffset3 = next;
         changed = true;
      }

      int velocity;
      if ((velocity = this.flingVelocity) != 0) {
         int slowed;
         // Example: velocity 600 with friction 20 becomes 480, and over 50 ms that moves 480 * 50
         // / 1000 = 24 pixels. A gap of more than one second counts as 50 ms, and a zero distance
         // ends the fling.
         if ((slowed = velocity * (100 - this.flingFriction) / 100) <= 0) {
            slowed = 0;
         }

         this.flingVelocity = slowed;
         long elapsed;
         if ((elapsed = time - this.lastTickTime) > 1000L) {
            elapsed = 50L;
         }

         int distance;
         if ((distance = (int)(slowed * elapsed / 1000L)) == 0) {
            this.flingVelocity = 0;
         }

         int position = this.scrollOffset3;
         int offset;
         int clamped;
         // Direction 1 stops at offset 0; the other direction stops where the content bottom meets
         // the viewport bottom. The painted offset may pass the limit for this tick while the
         // target is clamped, so easing pulls it back.
         if (this.flingDirection == 1) {
            clamped = offset = position + distance;
            if (offset > 0) {
               this.flingVelocity = 0;
               clamped = 0;
            }
         } else {
            clamped = offset = position - distance;
            int required = this.getRequiredHeight();
            PageScreen screen;
            if ((screen = this.screen) != null && this == screen.itemList && this.offsetY > screen.contentY) {
               required += this.offsetY - screen.contentY;
            }

            if (offset + required < this.viewportHeight) {
               this.flingVelocity = 0;
               clamped = this.viewportHeight - required;
            }
         }

         this.scrollOffset3 = offset;
         this.targetScrollOffset = clamped;
         changed = true;
      }

      if (changed) {
         PageScreen screen = this.getScreen();
         int required = this.getRequiredHeight();
         int areaX;
         int areaY;
         int areaWidth;
         // A non-scrollable container marks its own area from its absolute position; a scrollable
         // one marks the screen's content area. The height is lengthened by the distance moved.
         if (this.viewportHeight <= required && !this.scrollable) {
            areaX = this.getAbsoluteX();
            areaY = this.getAbsoluteY();
            areaWidth = this.width + screen.getViewHeight();
         } else {
            areaX = screen.contentX;
            areaY = screen.contentY;
            required = screen.contentHeight;
            areaWidth = screen.contentWidth + screen.getViewHeight();
         }

         region.include(areaX, areaY, areaWidth, required + moved + 1);
      }

      this.lastTickTime = time;
      BaseItem selected;
      if ((selected = this.selectedChild) != null) {
         selected.onTick(time, region);
      }

      ScrollableContainer pane;
      if ((pane = this.scrollPane) != null) {
         pane.onTick(time, region);
      }
   }

   /**
    * Scrollable containers mark the whole screen content area as changed, since scrolling moves
    * everything in it.
    */
   public final void clipTo(DragState region) {
      if (this.scrollable) {
         PageScreen screen = this.getScreen();
         region.include(screen.contentX, screen.contentY, screen.contentWidth + screen.getViewHeight(), screen.contentHeight);
      } else {
         super.clipTo(region);
      }
   }

   /**
    * Applies any unapplied style, its own or the theme default when it has none, before notifying
    * the pane; each child gets the same treatment so it is styled before it is first shown.
    */
   protected final void showNotify() {
      super.showNotify();
      if (this.style != null && !this.styleApplied) {
         this.applyStyle(this.style);
      } else if (this.style == null && !this.styleApplied) {
         this.applyStyle(Theme.panel1);
      }

      if (this.scrollPane != null) {
         this.scrollPane.showNotify();
      }

      BaseItem[] items = this.getChildArray();

      for(int i = 0; i < items.length; ++i) {
         BaseItem item;
         if ((item = items[i]).style != null && !item.styleApplied) {
            item.applyStyle(item.style);
         } else if (item.style == null && !item.styleApplied) {
            item.applyStyle(Theme.panel1);
         }

         item.showNotify();
      }
   }

   /**
    * Hides the pane through a static call, then every child.
    */
   protected void hideNotify() {
      if (this.scrollPane != null) {
         ScrollableContainer.hideNotify();
      }

      BaseItem[] items = this.getChildArray();

      for(int i = 0; i < items.length; ++i) {
         items[i].hideNotify();
      }
   }

   /**
    * Lays out the selected child again after its layout flags changed and realigns it left,
    * centered or right within contentWidth; e.g. contentWidth 240 and width 100 centered give
    * offsetX 70.
    */
   private void realignSelected(BaseItem selected) {
      if (selected.allocatedWidth != 0) {
         selected.layoutContent(selected.allocatedWidth, selected.allocatedWidth, selected.allocatedHeight);
      } else {
         selected.layoutContent(this.contentWidth, this.contentWidth, this.contentHeight);
      }

      if (selected.isLayoutLeft()) {
         selected.offsetX = 0;
      } else if (selected.isLayoutCenter()) {
         selected.offsetX = (this.contentWidth - selected.width) / 2;
      } else {
         selected.offsetX = this.contentWidth - selected.width;
      }
   }

   /**
    * Records the drag start, converts the point to content coordinates (less scroll offset, image
    * space, content origin and pane scroll) and offers it to the selected child, then the pane. A
    * hit on another focusable child selects it, forwards the press, and stores it as pending when
    * not attached. Points above the screen content area or below the viewport go to the base
    * behaviour only when a default command exists.
    */
   protected boolean handlePointerDown(int x, int y) {
      this.dragStartY = y;
      this.dragStartOffset = this.getScrollOffset();
      this.dragStartTime = System.currentTimeMillis();
      int localY = y - this.scrollOffset3 - this.contentTop;
      int localX = x - this.getImageSpace() - this.contentLeft;
      int paneShift = 0;
      ScrollableContainer pane;
      if ((pane = this.scrollPane) != null) {
         paneShift = pane.getScrollPos();
         localX -= paneShift;
      }

      BaseItem selected;
      if ((selected = this.selectedChild) != null) {
         int oldLayout = selected.layout;
         if (selected.handlePointerDown(localX - selected.offsetX, localY - selected.offsetY)) {
            if (selected.layout != oldLayout && this.layoutValid) {
               this.realignSelected(selected);
            }

            return true;
         }
      }

      if (pane != null) {
         int paneX = localX + paneShift;
         if (pane.handlePointerDown(paneX + this.contentLeft, localY + this.contentTop)) {
            return true;
         }

         localX = paneX - paneShift;
      }

      if (this.containsPoint(x, y - this.scrollOffset3)
         && (selected == null || !selected.containsPoint(localX - selected.offsetX, localY - selected.offsetY))) {
         PageScreen screen = this.screen;
         if (y < 0 && (screen == null || y + this.offsetY - screen.contentY < 0) || this.scrollable && y > this.viewportHeight) {
            return this.defaultCommand != null && super.handlePointerDown(x, y);
         }

         BaseItem hit;
         if ((hit = this.handleFindChild(x, y)) != null && hit != selected) {
            int index = this.children.indexOf(hit);
            int offset = this.getScrollOffset();
            this.setSelectedChild(index, hit, 0, true);
            // Selecting may scroll to reveal the child; restoring the offset keeps a tap from
            // moving the view.
            this.scrollTo(offset, false);
            hit.handlePointerDown(localX - hit.offsetX, localY - hit.offsetY);
            if (!this.attached) {
               this.selectionPending = true;
               this.pendingIndex = index;
            }

            return true;
         }

         return this.defaultCommand != null && super.handlePointerDown(x, y);
      }

      return this.defaultCommand != null && super.handlePointerDown(x, y);
   }

   /**
    * Scrolls by the drag distance from the press point only when Clock reports no pointer motion
    * events, the drag exceeds 5 pixels, and there is more content in that direction; the offset is
    * capped at 0.
    */
   protected final boolean handleDragScroll(int y) {
      if (Clock.peekInstance().hasPointerMotionEvents()) {
         return false;
      }

      int delta = y - this.dragStartY;
      // extent is the lowest known content bottom, including the selected child's inner height.
      int extent = Math.max(this.height, this.scrollOffset + this.scrollExtraB);
      if (this.selectedChild != null && this.selectedChild.offsetY + this.selectedChild.innerHeight > extent) {
         extent = this.selectedChild.offsetY + this.selectedChild.innerHeight;
      }

      if (this.scrollable
         && (this.height > this.viewportHeight || this.scrollOffset3 != 0)
         && (delta < -5 && this.scrollOffset3 + extent > this.viewportHeight || delta > 5 && this.scrollOffset3 != 0)) {
         int target;
         if ((target = this.scrollOffset3 + delta) > 0) {
            target = 0;
         }

         this.scrollTo(target, true);
         return true;
      }

      return false;
   }

   /**
    * A release after the view moved more than a tenth of the canvas height, or one that
    * handleDragScroll turns into a scroll, ends as a scroll gesture: focused descendants lose
    * focus unless the selected child consumes the release, then a fling starts or the offset snaps
    * back into range. Otherwise the release goes to the pane, the selected child, or the child
    * under the point.
    */
   protected boolean handlePointerUp(int x, int y) {
      int localX = x - this.getImageSpace();
      BaseItem selected = this.selectedChild;
      int distance;
      // a drag that moved the content far enough ends as a scroll gesture
      if (this.scrollable && ((distance = Math.abs(this.getScrollOffset() - this.dragStartOffset)) > Clock.getCanvasHeight() / 10 || this.handleDragScroll(y))) {
         boolean consumed = false;
         if (selected != null && selected.focused) {
            consumed = selected.handlePointerUp(localX - selected.offsetX, y - selected.offsetY);
            this.layoutValid = false;
         }

         if (!consumed) {
            // Walks down the chain of selected containers, exiting focus on each one that has it.
            for(; selected instanceof Container; selected = ((Container)selected).selectedChild) {
               if (selected.focused) {
                  selected.exitFocus();
               }
            }

            if (selected != null && selected.focused) {
               selected.exitFocus();
               this.layoutValid = false;
            }
         }

         long elapsed;
         // A release within one second starts a fling with a speed in pixels per second and
         // friction 20; e.g. 120 pixels in 200 ms gives 600. The direction is 1 when the content
         // moved down, else 6.
         if ((elapsed = System.currentTimeMillis() - this.dragStartTime) < 1000L && elapsed > 1L) {
            int direction = 6;
            if (this.scrollOffset3 > this.dragStartOffset) {
               direction = 1;
            }

            this.startFling(direction, (int)(distance * 1000 / elapsed), 20);
         } else if (this.scrollOffset3 > 0) {
            this.scrollTo(0, true);
         } else if (this.scrollOffset3 + this.contentHeight < this.availHeight) {
            int required = this.getRequiredHeight();
            PageScreen screen;
            if ((screen = this.screen) != null && this == screen.itemList && this.offsetY > screen.contentY) {
               required += this.offsetY - screen.contentY;
            }

            if (this.scrollOffset3 + required < this.viewportHeight) {
               this.scrollTo(this.viewportHeight - required, true);
            }
         }

         if (this.focused) {
            this.exitFocus();
         }

         return true;
      }

      int pointX = localX + this.getImageSpace();
      int pointY = y;
      int localY = y - this.scrollOffset3 - this.contentTop;
      int innerX = localX - this.contentLeft;
      ScrollableContainer pane;
      if ((pane = this.scrollPane) != null) {
         if (pane.handlePointerUp(innerX + this.contentLeft, localY + this.contentTop)) {
            return true;
         }

         innerX -= pane.getScrollPos();
      }

      if (selected != null) {
         int oldLayout = selected.layout;
         if (selected.handlePointerUp(innerX - selected.offsetX, localY - selected.offsetY)) {
            if (this.focused) {
               this.exitFocus();
            }

            if (selected.layout != oldLayout && this.layoutValid) {
               this.realignSelected(selected);
            }

            return true;
         }

         if (selected.containsPoint(innerX - selected.offsetX, localY - selected.offsetY)) {
            return this.defaultCommand != null && super.handlePointerUp(pointX, pointY);
         }
      }

      if (!this.containsPoint(pointX, pointY)) {
         return this.defaultCommand != null && super.handlePointerUp(pointX, pointY);
      }

      BaseItem hit;
      if ((hit = this.handleFindChild(pointX, pointY)) != null && hit != selected) {
         hit.handlePointerUp(innerX - hit.offsetX, localY - hit.offsetY);
         return true;
      }

      return this.defaultCommand != null && super.handlePointerUp(pointX, pointY);
   }

   protected boolean acceptsDrag(int x, int y) {
      return false;
   }

   /**
    * The drag goes to the selected child, then to the pane; otherwise a scrollable container with
    * hidden content follows the finger from the drag start, marking its area only when the offset
    * changed.
    */
   protected final boolean handleDrag(int x, int y, DragState region) {
      int localX = x - this.getImageSpace();
      BaseItem selected;
      if ((selected = this.selectedChild) != null
         && selected.handleDrag(localX - this.contentLeft - selected.offsetX, y - this.scrollOffset3 - this.contentTop - selected.offsetY, region)) {
         return true;
      } else if (this.scrollPane != null && this.scrollPane.handleDrag(localX, y, region)) {
         this.clipTo(region);
         return true;
      } else {
         if (this.scrollable) {
            int required = this.getRequiredHeight();
            PageScreen screen;
            if ((screen = this.screen) != null && this == screen.itemList && this.offsetY > screen.contentY) {
               required += this.offsetY - screen.contentY;
            }

            if (required > this.viewportHeight || this.scrollOffset3 != 0) {
               int offset = this.getScrollOffset();
               int target;
               // allow overscrolling by a third of the viewport at either end
               if ((target = this.dragStartOffset + (y - this.dragStartY)) > this.viewportHeight / 3) {
                  target = this.viewportHeight / 3;
               } else {
                  // Example: a viewport of 300 allows at most +100 at the top; with a required
                  // height of 900 the limit is 1000, so the offset cannot go below -700.
                  int limit = required + this.viewportHeight / 3;
                  if (target + limit < this.viewportHeight) {
                     target = this.viewportHeight - limit;
                  }
               }

               this.scrollChanged = target != offset;
               if (this.scrollChanged) {
                  this.scrollTo(target, false);
                  this.clipTo(region);
                  return true;
               }
            }
         }

         return super.handleDrag(localX, y, region);
      }
   }

   /**
    * Extends the base required height so it covers the selected child's own required height below
    * its position.
    */
   public int getRequiredHeight() {
      int required = super.getRequiredHeight();
      BaseItem selected;
      if ((selected = this.selectedChild) != null) {
         required = Math.max(required, this.contentTop + selected.offsetY + selected.getRequiredHeight());
      }

      return required;
   }

   private BaseItem handleFindChild(int x, int y) {
      return this.scrollPane != null ? this.scrollPane.getItemAt(x, y) : this.findChildAtPoint(x, y);
   }

   /**
    * Converts to content coordinates as handlePointerDown does, prefers the selected child, then
    * returns the first other focusable child containing the point, or null.
    */
   protected final BaseItem findChildAtPoint(int x, int y) {
      int localY = y - this.scrollOffset3 - this.contentTop;
      int localX = x - this.getImageSpace() - this.contentLeft;
      ScrollableContainer pane;
      if ((pane = this.scrollPane) != null) {
         localX -= pane.getScrollPos();
      }

      BaseItem selected;
      if ((selected = this.selectedChild) != null && selected.containsPoint(localX - selected.offsetX, localY - selected.offsetY)) {
         return selected;
      } else {
         BaseItem[] items = this.getChildArray();

         for(int i = 0; i < items.length; ++i) {
            BaseItem item = items[i];
            int itemX = localX - item.offsetX;
            int itemY = localY - item.offsetY;
            if (i != this.selectedIndex && item.traversal != 0 && item.containsPoint(itemX, itemY)) {
               return item;
            }
         }

         return null;
      }
   }

   /**
    * Marks every descendant's layout stale recursively before invalidating this container.
    */
   public final void invalidateChildren() {
      for(int i = 0; i < this.children.size(); ++i) {
         BaseItem item;
         (item = (BaseItem)this.children.get(i)).layoutValid = false;
         if (item instanceof Container) {
            ((Container)item).invalidateChildren();
         }
      }

      this.invalidate();
   }

   /**
    * Reads the offset of the nearest scrollable ancestor, or of the topmost container when none
    * scrolls; that container's useTargetOffset chooses between the target and the painted offset.
    */
   public final int getScrollOffset() {
      Container current;
      for(current = this; !current.scrollable && current.parent instanceof Container; current = (Container)current.parent) {
      }

      return current.useTargetOffset ? current.targetScrollOffset : current.scrollOffset3;
   }

   /**
    * Adds each non-scrollable level's offsetY on the way up, giving this container's top relative
    * to the scrolling viewport; e.g. offsetY 40 inside a parent scrolled to -100 gives -60.
    */
   public final int getAbsoluteScrollOffset() {
      return this.scrollable || !(this.parent instanceof Container)
         ? (this.useTargetOffset ? this.targetScrollOffset : this.scrollOffset3)
         : ((Container)this.parent).getAbsoluteScrollOffset() + this.offsetY;
   }

   public final void setScrollOffset(int offset) {
      this.scrollTo(offset, false);
   }

   /**
    * Applies to the nearest scrollable ancestor, clamping on the way at each level with
    * clampOffset; e.g. viewport 300 and height 500 clamp to -200..0. Animated calls with
    * useTargetOffset set only the target, which onTick approaches; other calls jump at once. Every
    * call stops a fling.
    */
   public final void scrollTo(int offset, boolean animated) {
      Container target = this;

      while(true) {
         if (target.clampOffset) {
            if (offset < target.viewportHeight - target.height) {
               offset = target.viewportHeight - target.height;
            } else if (offset > 0) {
               offset = 0;
            }
         }

         if (target.scrollable || !(target.parent instanceof Container)) {
            break;
         }

         target = (Container)target.parent;
      }

      if (!animated || !target.useTargetOffset) {
         target.scrollOffset3 = offset;
      }

      target.targetScrollOffset = offset;
      target.flingVelocity = 0;
   }

   /**
    * Sets the fling on the nearest scrollable ancestor; onTick consumes the velocity.
    */
   public final void startFling(int direction, int velocity, int friction) {
      Container target;
      for(target = this; !target.scrollable && target.parent instanceof Container; target = (Container)target.parent) {
      }

      target.flingDirection = direction;
      target.flingFriction = friction;
      target.flingVelocity = velocity;
   }

   /**
    * Scans the backing buffer up to the first null slot, comparing by identity.
    */
   public int indexOfChild(BaseItem child) {
      Object[] items = this.children.getBuffer();

      Object item;
      for(int i = 0; i < items.length && (item = items[i]) != null; ++i) {
         if (item == child) {
            return i;
         }
      }

      return -1;
   }

   public boolean containsChild(BaseItem child) {
      return this.children.contains(child);
   }

   public final void releaseResources() {
      super.releaseResources();
      BaseItem[] items = this.getChildArray();

      for(int i = 0; i < items.length; ++i) {
         items[i].releaseResources();
      }

      if (this.scrollPane != null) {
         this.scrollPane.releaseResources();
      }
   }

   /**
    * The child array is taken before clear empties the list, so the children can still be
    * destroyed afterwards.
    */
   public void destroy() {
      BaseItem[] items = this.getChildArray();
      this.clear();
      super.destroy();

      for(int i = 0; i < items.length; ++i) {
         items[i].destroy();
      }

      if (this.scrollPane != null) {
         this.scrollPane.destroy();
         this.scrollPane = null;
      }
   }

   public final Object[] getChildrenArray() {
      return this.children.getBuffer();
   }

   /**
    * The absolute y includes the current painted scroll offset.
    */
   public final int getAbsoluteY() {
      return super.getAbsoluteY() + this.scrollOffset3;
   }

   /**
    * Adds the pane's horizontal scroll position.
    */
   public int getAbsoluteX() {
      int paneShift = 0;
      if (this.scrollPane != null) {
         paneShift = this.scrollPane.getScrollPos();
      }

      return super.getAbsoluteX() + paneShift;
   }

   /**
    * Removes this container's vertical scroll and the pane's horizontal scroll from the point
    * before the base test.
    */
   public final boolean containsRelative(int x, int y, BaseItem child) {
      int localY = y - this.scrollOffset3;
      if (this.scrollPane != null) {
         x -= this.scrollPane.getScrollPos();
      }

      return super.containsRelative(x, localY, child);
   }

   /**
    * A selected child that extends outside this container's bounds still counts as inside.
    */
   public boolean containsPoint(int x, int y) {
      BaseItem selected;
      return (selected = this.selectedChild) != null && selected.containsPoint(x - selected.offsetX, y - selected.offsetY)
         ? true
         : super.containsPoint(x, y);
   }

   /**
    * For a ScrollableContainer template, creates a new pane of the same class unless the current
    * pane already has that class; the new pane is owned by this container and is shown at once
    * when this container is showing. When the classes match, or on any exception, the current pane
    * is returned.
    */
   protected final BaseWidget createDelegate(BaseWidget template, PropertyMap style) {
      if (template instanceof ScrollableContainer) {
         if (this.scrollPane == null || this.scrollPane.getClass() != template.getClass()) {
            try {
               BaseWidget created = (BaseWidget)template.getClass().newInstance();
               created.owner = this;
               if (this.shown) {
                  if (this.scrollPane != null) {
                     ScrollableContainer.hideNotify();
                  }

                  created.showNotify();
               }

               return created;
            } catch (Exception e) {
            }
         }

         return this.scrollPane;
      } else {
         return super.createDelegate(template, style);
      }
   }

   /**
    * Margins take the style's padding values unless styleOverridden forces them to 0.
    */
   protected final void applyStyleFields(PropertyMap style, int width) {
      if (this.styleOverridden) {
         this.marginLeft = 0;
         this.marginRight = 0;
         this.marginTop = 0;
         this.marginBottom = 0;
      } else {
         this.marginLeft = style.getPaddingLeft(width);
         this.marginRight = style.getPaddingRight(width);
         this.marginTop = style.getPaddingTop(width);
         this.marginBottom = style.getPaddingBottom(width);
      }
   }

   /**
    * Forwards the scroll to each child up to the first null slot after the base handling.
    */
   public final void onScroll(int dx, int dy) {
      PropertyMap previousStyle = this.style;
      super.onScroll(dx, dy);
      Object[] items = this.children.getBuffer();

      BaseItem item;
      for(int i = 0; i < items.length && (item = (BaseItem)items[i]) != null; ++i) {
         item.onScroll(dx, dy);
      }
   }

   /**
    * Follows selectedChild links downward and returns the first selection that is not a container,
    * or the last container whose selection is empty.
    */
   public final BaseItem getDeepestSelected() {
      Container current = this;

      while(true) {
         BaseItem selected;
         if ((selected = current.selectedChild) == null) {
            return current;
         }

         if (!(selected instanceof Container)) {
            return selected;
         }

         current = (Container)selected;
      }
   }
}
