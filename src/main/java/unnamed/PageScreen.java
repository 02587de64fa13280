/*
 * A scrollable page screen. It lays out an optional item Container inside a border and padding,
 * paints a background, a frame, the items and a scroll bar, and routes key, pointer and command
 * input to the items. A size arrives through applySize (on first paint or showNotify) or through
 * sizeChanged. applySize applies the style, resolves padding and calls layoutContent, which
 * computes the view rectangle and hands it to layoutViewport; that places the items and computes
 * the content rectangle that paintOverlay fills. Input handlers set inInput so that requestRepaint
 * is deferred to one repaint when the handler ends. Key press and release handling, paint and
 * onTick run under lock, and subclasses hook in through layoutItems, createItems, the handleKey
 * methods, pointerDown, pointerUp and onDragOutside.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Implements TickListener so that onTick can advance the background, border, items and scroll bar
 * on each frame.
 */
public abstract class PageScreen extends BaseScreen implements TickListener {

   /**
    * Set from the style's spriteSet in setStyle. It fills the content rectangle and is told of
    * show, hide and removal.
    */
   protected OwnedItem background;

   /**
    * Read under lock in layoutContent and taken off the top of the view rectangle.
    */
   private int topGap;

   /**
    * The content rectangle, with contentY, contentWidth and contentHeight, is recomputed by
    * layoutViewport. It starts as the page inside padding and border, then shrinks to the items
    * when keepSize or hasPadding is set. paintOverlay fills it and draws the frame around it.
    */
   int contentX;

   int contentY;

   int contentWidth;

   int contentHeight;

   /**
    * Frame taken from the style's tileSet. Its x, y, width and height fields are read as the left,
    * right, top and bottom thicknesses, not as a rectangle.
    */
   private BoundedItem border;

   /**
    * The current style. setStyle resets the previous style when a different one replaces it.
    */
   public PropertyMap style;

   /**
    * Page height in pixels. It is 0 until a size is applied, and until then displayHeight falls
    * back to the canvas height.
    */
   protected int height;

   /**
    * Height last applied by applySize. sizeChanged compares an incoming height against it to
    * detect a change.
    */
   private int prevHeight;

   protected int width;

   /**
    * Relay created in the constructor and registered with the superclass. dispatchCommand forwards
    * through it, and destroy clears it.
    */
   private ChangeRelay listener2;

   /**
    * Null when the page is constructed with withItemList false.
    */
   public Container itemList;

   // Property flags (set during style application in setStyle)
   private boolean centerAlign;
   /**
    * rightAlign is set only when centerAlign is not, and vBottom only when vCenter is not, so each
    * pair is exclusive.
    */
   private boolean rightAlign;
   private boolean vCenter;
   private boolean vBottom;
   /**
    * When set, the items' preferred width places the scroll bar, and the content rectangle shrinks
    * horizontally to the items plus the style margins.
    */
   private boolean hasPadding;
   /**
    * When set, the content rectangle shrinks vertically to the items' height.
    */
   private boolean keepSize;

   /**
    * False until applySize runs with a nonzero size. While it is false, paint and showNotify apply
    * the size and onTick does nothing.
    */
   private boolean laidOut;

   /**
    * Among added commands of type 2, 3 or 7, the one with the lowest getPriority value.
    * onOutsideClick runs it.
    */
   private Command4 primaryCommand;

   /**
    * Item whose commands setCommands installed. handleCommand offers commands to it before the
    * active item, and getActiveItem returns it when there is no item list.
    */
   private BaseItem defaultItem;

   /**
    * Scroll bar for the item list. Its offsetX and offsetY place it in screen coordinates for
    * painting and for pointer hit tests.
    */
   private ScrollBar viewport = new ScrollBar(Theme.panel19);

   /**
    * The view rectangle, with viewY, viewWidth and viewHeight, is set by layoutContent. It is the
    * area inside border and padding, less topGap, and the items are laid out and clipped in it.
    */
   protected int viewX;

   protected int viewY;

   protected int viewWidth;

   protected int viewHeight;

   /**
    * Padding in pixels. Left and right are resolved from the style against the width, top and
    * bottom against the height.
    */
   private int padLeft;

   private int padRight;

   private int padTop;

   private int padBottom;

   /**
    * Taken from the style's boolean under key 116. When true, the previous screen is painted
    * beneath this page and a release outside the items can run a command.
    */
   private boolean overlayEnabled;

   /**
    * Screen painted beneath this page when overlayEnabled is set. showNotify chooses it.
    */
   private BaseScreen overlay;

   /**
    * Fill painted over the overlay screen. It is created in showNotify and dropped in hideNotify.
    */
   private OwnedItem overlayPainter;

   private boolean keyHeld;

   protected FieldListener itemListener;

   /**
    * Assigned at the end of the constructor, so it is still null while the earlier constructor
    * steps run. sizeChanged returns early in that case.
    */
   public final Object lock;

   /**
    * Commands installed by setCommands, which matches them by label.
    */
   private ObjectList commandSet;

   /**
    * Time in milliseconds of the last key or pointer event. It is also set when the page is shown.
    */
   protected long lastInputTime;

   /**
    * True while an input handler runs. During that time requestRepaint only sets needsRepaint,
    * repaintRegion does nothing, and the handler repaints once at its end.
    */
   private boolean inInput;

   private boolean needsRepaint;

   /**
    * Set by requestLayout. The next paint reruns layoutContent and clears it.
    */
   private boolean needsLayout;

   /**
    * Last fallback in handleCommand. This class's setListener stores handlers here without calling
    * the superclass, whose listener stays listener2.
    */
   ActionHandler commandDispatcher;

   /**
    * Set by suspend. paint does nothing until showNotify clears it.
    */
   private boolean hidden;

   /**
    * Bit masks indexed by game action. A press sets the action's bit in pressedKeys and clears it
    * in releasedKeys, and a release sets it in releasedKeys.
    */
   private int pressedKeys;

   private int releasedKeys;

   // Reused and reset on each pointerDragged call.
   private final DragState dragState = new DragState();

   /**
    * Incremented only when it is 0, so it becomes 1 after the first repaint from onDragOutside and
    * stays 1 until pointerReleased resets it. onDragOutside therefore repaints at most once per
    * drag gesture.
    */
   private int dragCount;

   /**
    * Header items in the order added. They occupy the first headers.size() positions of itemList.
    */
   private final ObjectList headers = new ObjectList();

   /**
    * Applies the theme's default style before itemList exists, so the container is restyled only
    * when applySize later calls setStyle again.
    */
   public PageScreen(String title, PropertyMap initialStyle, boolean withItemList) {
      this.setStyle(Theme.panel6);
      this.viewport.screen = this;
      if(withItemList) {
         this.itemList = new Container(true);
         this.itemList.screen = this;
         this.itemList.attached = true;
      }

      // Stored without setStyle, so the flags, background and border still come from Theme.panel6
      // until applySize applies this style. When this style is null, applySize keeps the theme's
      // flags and leaves padding at 0.
      this.style = initialStyle;
      this.listener2 = new ChangeRelay(this);
      super.setListener(this.listener2);
      this.setTitle(title);
      this.lock = new Object();
   }

   /**
    * Ignores a zero width or height. Otherwise it records the size and reapplies the style so
    * values derived from the style follow the new size. It then passes the size to
    * itemList.onScroll, resolves padding in pixels, lays out the whole page and marks it laid out.
    */
   private void applySize(int newWidth, int newHeight) {
      if(newHeight != 0 && newWidth != 0) {
         this.height = newHeight;
         this.prevHeight = newHeight;
         this.width = newWidth;
         if(this.style != null) {
            this.setStyle(this.style);
         }

         if(this.itemList != null) {
            this.itemList.onScroll(newWidth, newHeight);
         }

         if(this.style != null) {
            this.padLeft = this.style.getPaddingLeft(this.width);
            this.padRight = this.style.getPaddingRight(this.width);
            this.padTop = this.style.getPaddingTop(this.height);
            this.padBottom = this.style.getPaddingBottom(this.height);
         }

         if(this.itemList != null) {
            this.itemList.screen = this;
         }

         this.layoutContent(0, 0, this.width, this.height);
         this.laidOut = true;
      }
   }

   /**
    * Deferred layout: the next paint runs layoutContent.
    */
   protected final void requestLayout() {
      this.needsLayout = true;
   }

   /**
    * During input handling this only sets needsRepaint, so the handler repaints once when it
    * finishes. Otherwise it asks the Clock instance, if there is one, to repaint.
    */
   public final void requestRepaint() {
      if(this.inInput) {
         this.needsRepaint = true;
      } else {
         Clock clock;
         if((clock = Clock.peekInstance()) != null) {
            clock.requestRepaint();
         }

      }
   }

   /**
    * Dropped entirely during input handling, unlike requestRepaint, which defers the repaint.
    */
   public final void repaintRegion(int x, int y, int w, int h) {
      if(!this.inInput) {
         Clock clock;
         if((clock = Clock.peekInstance()) != null) {
            clock.repaintRegion(x, y, w, h);
         }

      }
   }

   /**
    * Computes the view rectangle inside the page, calls layoutItems, then measures the items
    * against the track and narrows them for the scroll bar when they overflow. Every caller passes
    * 0 for x and y, which the border's thicknesses then replace.
    */
   private void layoutContent(int x, int y, int w, int h) {
      if(w > 0 && h > 0) {
         if(this.border != null) {
            int borderLeft = this.border.x;
            x = borderLeft;
            w -= borderLeft + this.border.y;
            int borderTop = this.border.width;
            y = borderTop;
            h -= borderTop + this.border.height;
         }

         // Example: a 240x320 page with border thicknesses 2, 2, 3, 3 and padding 4 on each side
         // gives x 2, w 236, y 3, h 314. The view rectangle is then (6, 7, 228, 306) when topGap
         // is 0.
         int left = x + this.padLeft;
         int innerWidth = w - (this.padLeft + this.padRight);
         int top = y + this.padTop;
         int innerHeight = h - (this.padTop + this.padBottom);
         Container items = this.itemList;
         int itemsWidth = innerWidth;
         // The one extra pixel on the preferred width sets the scroll bar just right of the items
         // rather than at the right edge.
         if(items != null && this.hasPadding) {
            itemsWidth = items.getWidthForHeight(innerWidth, innerWidth, innerHeight) + 1;
         }

         int gap;
         int viewTop;
         synchronized(this.lock) {
            gap = this.topGap;
            viewTop = top + gap;
         }

         // Done outside the lock, but it uses the topGap value read under it.
         int availHeight = innerHeight - gap;
         this.viewX = left;
         this.viewY = viewTop;
         this.viewWidth = innerWidth;
         this.viewHeight = availHeight;
         this.layoutItems(left, viewTop, innerWidth, availHeight, items);
         // Read back after layoutItems, so a subclass can change the view rectangle there.
         int trackHeight = this.viewHeight;
         int trackWidth = this.viewWidth;
         if(items != null) {
            this.viewport.trackLength = trackHeight;
            int barWidth = this.viewport.getWidthForHeight(itemsWidth, itemsWidth, trackHeight);
            // Overflowing items are measured at the width less the bar, and are remeasured at full
            // width when they then fit. Items that fit are measured at full width, and are
            // remeasured narrower when that overflows and a bar exists. Example: with track 300,
            // width 228 and bar 6, items 280 tall at width 222 get remeasured at 228.
            if(items.height > trackHeight) {
               int narrowed = trackWidth - barWidth;
               if(items.getHeightForWidth(narrowed, narrowed, trackHeight) <= trackHeight && barWidth != 0) {
                  items.getHeightForWidth(trackWidth, trackWidth, trackHeight);
               }
            } else if(items.getHeightForWidth(trackWidth, trackWidth, trackHeight) > trackHeight && barWidth != 0) {
               int narrowed = trackWidth - barWidth;
               items.getHeightForWidth(narrowed, narrowed, trackHeight);
            }

            // Turns scrolling off when the items fit the track.
            if(items.height <= trackHeight) {
               this.viewport.scrollable = false;
            }
         }

         // Places the scroll bar just right of the item width chosen above.
         this.viewport.offsetX = left + itemsWidth;
         this.layoutViewport(items);
      }
   }

   /**
    * Hook for subclasses to lay out their own content in the view rectangle before the scroll bar
    * is sized. It is empty here.
    */
   protected void layoutItems(int x, int y, int w, int h, Container items) {
   }

   /**
    * Places the items in the view rectangle and computes the content rectangle. Items shorter than
    * the view may be centred or bottom-aligned, and keepSize shrinks the content rectangle to them
    * vertically. Items narrower than the view may be centred or right-aligned, and hasPadding
    * shrinks the content rectangle to the items plus the style margins.
    */
   public void layoutViewport(Container items) {
      int borderLeft = 0;
      int borderRight = 0;
      int borderTop = 0;
      int borderBottom = 0;
      if(this.border != null) {
         borderLeft = this.border.x;
         borderRight = this.border.y;
         borderTop = this.border.width;
         borderBottom = this.border.height;
      }

      this.contentX = this.padLeft + borderLeft;
      this.contentY = this.padTop + borderTop;
      this.contentWidth = this.width - this.contentX - borderRight - this.padRight;
      this.contentHeight = this.height - this.contentY - borderBottom - this.padBottom;
      int left = this.viewX;
      int top = this.viewY;
      int availWidth = this.viewWidth;
      int availHeight = this.viewHeight;
      if(items != null) {
         items.offsetX = left;
         items.offsetY = top;
         items.setViewportHeight(availHeight);
         int itemsHeight = items.height;
         int itemsWidth = items.width;
         if(itemsHeight < availHeight) {
            if(this.vCenter) {
               // Example: view top 7, height 306 and items 200 tall give offsetY 7 + 53 = 60.
               items.offsetY = top + (availHeight - itemsHeight) / 2;
               if(this.keepSize) {
                  this.contentY += (availHeight - itemsHeight) / 2;
               }
            } else if(this.vBottom) {
               items.offsetY = top + (availHeight - itemsHeight);
               if(this.keepSize) {
                  this.contentY += availHeight - itemsHeight;
               }
            }

            if(this.keepSize) {
               this.contentHeight -= availHeight - itemsHeight;
            }
         }

         if(itemsHeight > availHeight) {
            // An overflowing list leaves room for the scroll bar, whose width getViewHeight
            // returns.
            availWidth -= this.getViewHeight();
         }

         if(itemsWidth < availWidth) {
            int margin = 0;
            PropertyMap currentStyle;
            if(this.hasPadding && (currentStyle = this.style) != null) {
               margin = currentStyle.getMarginLeft(availWidth) + currentStyle.getMarginRight(availWidth);
            }

            if(this.centerAlign) {
               items.offsetX = left + (availWidth - itemsWidth) / 2;
               if(this.hasPadding) {
                  // The shift is half the free space less the margins, so the shrunk rectangle, as
                  // wide as the items plus the margin, stays around the centred items.
                  this.contentX += (availWidth - itemsWidth - margin) / 2;
               }
            } else if(this.rightAlign) {
               items.offsetX = left + (availWidth - itemsWidth);
               if(this.hasPadding) {
                  this.contentX += availWidth - itemsWidth - margin;
               }
            }

            if(this.hasPadding) {
               this.contentWidth -= availWidth - itemsWidth - margin;
            }

            return;
         }

         // Items at least as wide as the available width stay at the left edge.
         items.offsetX = left;
      }
   }

   /**
    * Applies the size on first show, picks the overlay screen when overlayEnabled is set, and
    * forwards showNotify to the created items, the item list, the background and the border.
    * Exceptions from those steps are swallowed, and the page is still made current and visible.
    */
   public void showNotify() {
      try {
         if(!this.laidOut) {
            this.applySize(Clock.getCanvasWidth(), this.displayHeight());
         }

         if(this.overlayEnabled) {
            if(this.overlayPainter == null) {
               this.overlayPainter = new PolygonFill(-1778384896);
            }

            Object previous;
            // The previous screen is Theme.screen, unless that is unset or is this page, in which
            // case the Clock's current screen is used.
            if((previous = Theme.screen) == null || previous == this) {
               previous = Clock.peekInstance().getCurrentScreen();
            }

            if(previous != this && previous instanceof BaseScreen) {
               PageScreen previousPage = previous instanceof PageScreen ? (PageScreen)previous : null;
               // Follow the overlay chain; if it loops back to this screen, use this screen's own overlay instead.
               findCycle: {
                  if(previousPage != null) {
                     PageScreen walker = previousPage;

                     // Example: if the previous page's overlay is this page, walker reaches this
                     // page after one step, and previous becomes this page's own overlay.
                     do {
                        if(walker == null || !(walker.overlay instanceof PageScreen)) {
                           break findCycle;
                        }
                     } while((walker = (PageScreen)walker.overlay) != this);

                     previous = walker.overlay;
                     previousPage = previous instanceof PageScreen ? (PageScreen)previous : null;
                  }
               }

               // If the chosen page already overlays this one, that back link is cut and this page
               // keeps its overlay, so the two screens never paint each other.
               if(this.overlay != null && previousPage != null) {
                  if(previousPage.overlay != this) {
                     this.overlay = previousPage;
                  } else {
                     previousPage.overlay = null;
                  }
               } else {
                  this.overlay = (BaseScreen)previous;
               }
            }
         }

         // Each created item gets this page as its screen before its showNotify.
         BaseItem[] items = this.createItems();

         for(int i = 0; i < items.length; ++i) {
            BaseItem item;
            (item = items[i]).screen = this;
            item.showNotify();
         }

         if(this.itemList != null) {
            this.itemList.showNotify();
         }
      } catch(Exception e) {
         ;
      }

      // Set even when a step above failed, so the next page shown takes this one as its previous
      // screen.
      Theme.screen = this;
      if(this.background != null) {
         this.background.showNotify();
      }

      if(this.border != null) {
         this.border.showNotify();
      }

      this.lastInputTime = System.currentTimeMillis();
      this.hidden = false;
   }

   /**
    * Mirrors showNotify for the created items, the item list, the background and the border. It
    * drops the overlay fill, which showNotify creates again.
    */
   public final void hideNotify() {
      this.overlayPainter = null;
      BaseItem[] items = this.createItems();

      for(int i = 0; i < items.length; ++i) {
         items[i].hideNotify();
      }

      if(this.itemList != null) {
         this.itemList.hideNotify();
      }

      if(this.background != null) {
         this.background.hideNotify();
      }

      if(this.border != null) {
         BoundedItem.hideNotify();
      }
   }

   /**
    * Resets the old style first, unless the same style is being reapplied. It then takes the
    * background and border from the new style, restyles the item list, reads the layout flags from
    * the size bit field, and calls applyStyle with initial true.
    */
   public void setStyle(PropertyMap newStyle) {
      PropertyMap oldStyle;
      if(newStyle != (oldStyle = this.style) && oldStyle != null) {
         oldStyle.reset();
      }

      this.style = newStyle;
      this.background = newStyle.spriteSet;
      this.border = newStyle.tileSet;
      if(this.itemList != null) {
         this.itemList.applyStyle(newStyle, true);
      }

      // Example: size 51 has all bits of 48 and of 3 set, so vCenter and centerAlign are true
      // while vBottom and rightAlign stay false.
      this.vCenter = (newStyle.size & 48) == 48;
      this.vBottom = !this.vCenter && (newStyle.size & 32) == 32;
      this.centerAlign = (newStyle.size & 3) == 3;
      this.rightAlign = !this.centerAlign && (newStyle.size & 2) == 2;
      this.hasPadding = (newStyle.size & 1024) == 1024;
      this.keepSize = (newStyle.size & 4096) == 4096;
      // overlayEnabled keeps its previous value when the style has no boolean under key 116.
      Boolean overlayFlag;
      if((overlayFlag = newStyle.getBoolean(116)) != null) {
         this.overlayEnabled = overlayFlag.booleanValue();
      }

      // With initial true the base applyStyle does nothing; overrides can react here.
      this.applyStyle(newStyle, true);
   }

   /**
    * Re-resolves padding only when initial is false and the page is laid out. The SizeSpec under
    * key 32743 sets all four sides, then those under -2 to -5 override left, right, top and
    * bottom. The new padding takes effect at the next layoutContent run.
    */
   public void applyStyle(PropertyMap newStyle, boolean initial) {
      if(!initial) {
         if(this.laidOut) {
            SizeSpec spec;
            if((spec = (SizeSpec)newStyle.getObject(32743)) != null) {
               this.padLeft = this.padRight = this.padTop = this.padBottom = spec.resolveAgainst(this.width);
            }

            if((spec = (SizeSpec)newStyle.getObject(-2)) != null) {
               this.padLeft = spec.resolveAgainst(this.width);
            }

            if((spec = (SizeSpec)newStyle.getObject(-3)) != null) {
               this.padRight = spec.resolveAgainst(this.width);
            }

            if((spec = (SizeSpec)newStyle.getObject(-4)) != null) {
               this.padTop = spec.resolveAgainst(this.height);
            }

            if((spec = (SizeSpec)newStyle.getObject(-5)) != null) {
               this.padBottom = spec.resolveAgainst(this.height);
            }

         }
      }
   }

   /**
    * Per-frame update under lock. It renders the background and border, ticks the items and the
    * scroll bar, and passes the scroll bar rectangle to dirty.intersect when the list's
    * scrollOffset3 changed during the tick. Exceptions are swallowed so that the tick still
    * completes.
    */
   public void onTick(long time, DragState dirty) {
      if(this.laidOut) {
         synchronized(this.lock) {
            try {
               int scrollMark = 0;
               if(this.itemList != null) {
                  scrollMark = this.itemList.scrollOffset3;
               }

               if(this.background != null) {
                  this.background.render(this, (BaseItem)null, time, dirty);
               }

               if(this.border != null) {
                  this.border.render(this, (BaseItem)null, time, dirty);
               }

               if(this.itemList != null) {
                  this.itemList.onTick(time, dirty);
               }

               this.viewport.onTick(time, dirty);
               if(this.itemList != null && this.itemList.scrollOffset3 != scrollMark) {
                  dirty.intersect(this.viewport.offsetX, this.viewport.offsetY, this.viewport.width, this.viewport.height);
               }
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   /**
    * Does nothing while hidden. The first paint applies the size, and later paints rerun
    * layoutContent only after requestLayout. Under lock it then paints the overlay screen with its
    * fill, the background and frame, the items, and, when the items overflow the view, the scroll
    * bar level with the list's top.
    */
   public void paint(Graphics g) {
      try {
         if(this.hidden) return;
         if(!this.laidOut) {
            this.applySize(Clock.getCanvasWidth(), this.displayHeight());
         } else if(this.needsLayout) {
            this.layoutContent(0, 0, this.width, this.height);
            this.needsLayout = false;
         }
         synchronized(this.lock) {
            if(this.overlayEnabled && this.overlay != null) {
               this.overlay.paint(g);
               if(this.overlayPainter != null) {
                  this.overlayPainter.paint(0, 0, this.width, this.height, g);
               }
            }

            this.paintOverlay(g);
            this.paintItems(g);
            if(this.itemList != null && this.itemList.height > this.viewHeight) {
               int right = this.width - this.padRight;
               // barX is the right padding edge less the value updateThumb returns for the page
               // width, view height, content height and scroll offset.
               int barX = right - this.viewport.updateThumb(this.width, this.viewHeight, this.itemList.height, this.itemList.scrollOffset3);
               this.viewport.offsetX = barX;
               this.viewport.offsetY = this.itemList.offsetY;
               this.viewport.paintItem(barX, this.viewport.offsetY, barX, right, g);
            }
         }
      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Fills the content rectangle with the background, or with a solid colour when there is neither
    * a background nor an overlay, so an overlay screen stays visible around the content. It then
    * draws the frame just outside the content rectangle.
    */
   public void paintOverlay(Graphics g) {
      if(this.background != null) {
         this.background.paint(this.contentX, this.contentY, this.contentWidth, this.contentHeight, g);
      } else if(!this.overlayEnabled) {
         g.setColor(16777215);
         g.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      }

      BoundedItem frame;
      if((frame = this.border) != null) {
         // Example: content (6, 7, 228, 306) with border thicknesses 2, 2, 3, 3 gives a frame at
         // (4, 4) of size 232 by 312, plus the extra pixel of width below when it applies.
         int frameX = this.contentX - frame.x;
         int frameY = this.contentY - frame.width;
         int frameWidth = this.contentWidth + frame.x + frame.y;
         if(this.padRight != 0 || this.hasPadding) {
            ++frameWidth;
         }

         frame.paint(frameX, frameY, frameWidth, this.contentHeight + frame.width + frame.height, g);
      }

   }

   /**
    * Paints only when the list has children, and lays out again first if the container reports its
    * layout invalid. Drawing is clipped to the view rectangle and skipped when nothing of it is
    * visible; the caller's clip is restored afterwards.
    */
   protected void paintItems(Graphics g) {
      Container items;
      if((items = this.itemList) != null && items.size() != 0) {
         if(!items.isLayoutValid()) {
            this.layoutContent(0, 0, this.width, this.height);
         }

         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         if(g.getClipHeight() > 0) {
            items.paintItem(items.offsetX, items.offsetY, items.offsetX, items.offsetX + items.width, g);
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Maps the key to a game action and updates the bit masks unless the action is 0, then lets
    * handleKey act. A repaint follows when handleKey reports a change or a deferred requestRepaint
    * was made. For actions 1 and 6 the scroll bar is reset before repainting.
    */
   public final void keyPressed(int keyCode) {
      try {
         this.lastInputTime = System.currentTimeMillis();
         synchronized(this.lock) {
            try {
               this.inInput = true;
               int action = -1;

               try {
                  action = Clock.peekInstance().getGameAction(keyCode);
               } catch (Exception e) {
                  ;
               }

               if(action != 0) {
                  int bit = 1 << action;
                  this.pressedKeys |= bit;
                  this.releasedKeys &= ~bit;
               }

               if(this.handleKey(keyCode, action) || this.needsRepaint) {
                  this.needsRepaint = false;
                  if(action == 1 || action == 6) {
                     ScrollBar.reset();
                  }

                  this.repaint();
               }
            } finally {
               // Cleared even when handling throws, so later repaint requests are not deferred.
               this.inInput = false;
               this.keyHeld = false;
            }

         }
      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Unlike press and release, it does not take lock and leaves the bit masks alone.
    */
   public final void keyRepeated(int keyCode) {
      try {
         try {
            this.inInput = true;
            this.lastInputTime = System.currentTimeMillis();
            int action = 0;

            try {
               action = Clock.peekInstance().getGameAction(keyCode);
            } catch (Exception e) {
               ;
            }

            if(this.handleKeyRepeat(keyCode, action) || this.needsRepaint) {
               this.needsRepaint = false;
               this.repaint();
            }
         } finally {
            this.inInput = false;
         }

      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Only sets the action's bit in releasedKeys. The bit in pressedKeys is left as it is.
    */
   public void keyReleased(int keyCode) {
      try {
         try {
            synchronized(this.lock) {
               this.inInput = true;
               this.lastInputTime = System.currentTimeMillis();
               int action = 0;

               try {
                  action = Clock.peekInstance().getGameAction(keyCode);
               } catch (Exception e) {
                  ;
               }

               if(action != 0) {
                  this.releasedKeys |= 1 << action;
               }

               if(this.handleKeyRelease(keyCode, action) || this.needsRepaint) {
                  this.needsRepaint = false;
                  this.repaint();
               }
            }
         } finally {
            this.inInput = false;
         }

      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Items outside the list that take part in show and hide notifications. Callers fetch a new
    * array on each show and hide.
    */
   protected BaseItem[] createItems() {
      return new BaseItem[0];
   }

   /**
    * Press goes to pressAt, repeat to handlePress and release to handleSelect on the item list.
    * All three report false when there is no list.
    */
   protected boolean handleKey(int keyCode, int action) {
      return this.itemList == null ?false:this.itemList.pressAt(keyCode, action);
   }

   protected boolean handleKeyRepeat(int keyCode, int action) {
      return this.itemList == null ?false:this.itemList.handlePress(keyCode, action);
   }

   public boolean handleKeyRelease(int keyCode, int action) {
      return this.itemList == null ?false:this.itemList.handleSelect(keyCode, action);
   }

   public void setListener(ActionHandler handler) {
      this.commandDispatcher = handler;
   }

   /**
    * Keeps the primary command: among commands of type 2, 3 or 7 a lower getPriority value wins,
    * and on a tie the command added first stays.
    */
   public void onItemAdded(Command4 command) {
      super.onItemAdded(command);
      int type;
      if(((type = command.getCommandType()) == 2 || type == 3 || type == 7) && (this.primaryCommand == null || command.getPriority() < this.primaryCommand.getPriority())) {
         this.primaryCommand = command;
      }
   }

   /**
    * Goes through onItemRemoved for each command so the superclass is told. It stops at the first
    * null slot of the array.
    */
   public void removeAllCommands() {
      Object[] commands;
      if((commands = this.getCommands()) != null) {
         Command4 command;
         for(int i = 0; i < commands.length && (command = (Command4)commands[i]) != null; ++i) {
            this.onItemRemoved(command);
         }
      }

      this.primaryCommand = null;
   }

   /**
    * When the primary command goes, the other commands are scanned for a replacement by the same
    * rule as onItemAdded. The removed one is skipped explicitly, since the superclass removal only
    * happens afterwards.
    */
   public void onItemRemoved(Command4 removed) {
      if(removed == this.primaryCommand) {
         this.primaryCommand = null;
         Object[] commands = this.getCommands();

         Command command;
         for(int i = 0; i < commands.length && (command = (Command)commands[i]) != null; ++i) {
            int type = command.getCommandType();
            if(command != removed && (type == 2 || type == 3 || type == 7) && (this.primaryCommand == null || command.getPriority() < this.primaryCommand.getPriority())) {
               this.primaryCommand = (Command4)command;
            }
         }
      }

      super.onItemRemoved(removed);
   }

   /**
    * Syncs the installed commands with the given list by label. Installed ones whose label is
    * absent are removed, then new labels are added. Example: installed Back and Save, given Save
    * and Edit, leaves the old Save instance and adds Edit. A null list clears commandSet without
    * telling the superclass.
    */
   protected void setCommands(ObjectList commands, BaseItem item) {
      this.defaultItem = item;
      if(commands != null) {
         Object[] added = commands.toArray();
         if(this.commandSet == null) {
            this.commandSet = new ObjectList(added.length);
         } else if(this.commandSet.size() > 0) {
            Object[] current = this.commandSet.toArray();

            // Walks backwards so that removeAt leaves the indices still to be visited valid.
            for(int i = current.length - 1; i >= 0; --i) {
               Command4 existing;
               if((existing = (Command4)current[i]) != null && !containsLabel(commands, existing)) {
                  this.onItemRemoved(existing);
                  this.commandSet.removeAt(i);
               }
            }
         }

         Command4 command;
         for(int i = 0; i < added.length && (command = (Command4)added[i]) != null; ++i) {
            if(!containsLabel(this.commandSet, command)) {
               this.onItemAdded(command);
               this.commandSet.add(command);
            }
         }
      } else if(this.commandSet != null) {
         this.commandSet.clear();
      }

   }

   /**
    * Matches by label equality, not identity, and skips null entries. It is false for a null list
    * or a null command.
    */
   private static boolean containsLabel(ObjectList list, Command4 command) {
      if(list != null && command != null) {
         for(int i = 0; i < list.size(); ++i) {
            Command4 other;
            if((other = (Command4)list.get(i)) != null && other.getLabel().equals(command.getLabel())) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Acts only when commands are installed. It removes them through onItemRemoved and forgets
    * defaultItem only if it is the given item.
    */
   protected final void releaseCommands(BaseItem item) {
      if(this.commandSet != null && this.commandSet.size() > 0) {
         Object[] commands = this.commandSet.toArray();

         Command4 command;
         for(int i = 0; i < commands.length && (command = (Command4)commands[i]) != null; ++i) {
            this.onItemRemoved(command);
         }

         this.commandSet.clear();
         if(this.defaultItem == item) {
            this.defaultItem = null;
         }
      }
   }

   /**
    * Forwards through the relay and swallows exceptions. It does nothing once destroy has cleared
    * the relay.
    */
   protected final void dispatchCommand(Command4 command) {
      if(this.listener2 != null) {
         try {
            this.listener2.dispatchCommand(command, this);
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * The items get the press first. If they do not take it, the scroll bar gets it in its own
    * coordinates; otherwise the bar's pointerOver flag is cleared. Exceptions are swallowed.
    */
   public final void pointerPressed(int x, int y) {
      this.lastInputTime = System.currentTimeMillis();

      try {
         this.inInput = true;
         boolean handled;
         if(!(handled = this.pointerDown(x, y))) {
            this.viewport.handlePointerDown(x - this.viewport.offsetX, y - this.viewport.offsetY);
         } else {
            this.viewport.pointerOver = false;
         }

         if(handled || this.needsRepaint) {
            this.needsRepaint = false;
            this.repaint();
         }
      } catch (Exception e) {
         ;
      } finally {
         this.inInput = false;
         this.keyHeld = false;
      }

   }

   /**
    * Ignores drags with y above 400. The scroll bar takes the drag first and, if it accepts it,
    * the whole screen is repainted. Otherwise onDragOutside may repaint once per gesture, and the
    * list reports the region it changed in the reused dragState, so only that region is repainted.
    */
   public final void pointerDragged(int x, int y) {
      if(y <= 400) {
         try {
            try {
               this.inInput = true;
               if(this.viewport.acceptsDrag(x - this.viewport.offsetX, y - this.viewport.offsetY)) {
                  this.repaint();
                  return;
               }

               if(this.onDragOutside(x, y) && this.dragCount == 0) {
                  this.repaint();
                  ++this.dragCount;
                  this.dragCount %= 5;
               }

               DragState region;
               (region = this.dragState).reset();
               if(this.itemList != null) {
                  this.itemList.handleDrag(x - this.itemList.offsetX, y - this.itemList.offsetY, region);
               }

               if(region.moved) {
                  int regionX = region.getX();
                  int regionY = region.getY();
                  int regionWidth = region.getWidth();
                  int regionHeight = region.getHeight();
                  Clock clock;
                  if((clock = Clock.peekInstance()) != null) {
                     clock.repaintRegion(regionX, regionY, regionWidth, regionHeight);
                  }
               }

               return;
            } finally {
               this.inInput = false;
            }

         } catch (RuntimeException e) {
            throw e;
         }
      }
   }

   /**
    * y is capped at 400, the same limit pointerDragged uses. The items and then, if they decline,
    * the scroll bar get the release.
    */
   public final void pointerReleased(int x, int y) {
      try {
         this.dragCount = 0;
         int clampedY = Math.min(y, 400);

         try {
            this.inInput = true;
            this.lastInputTime = System.currentTimeMillis();
            boolean handled;
            if(!(handled = this.pointerUp(x, clampedY))) {
               handled = this.viewport.handlePointerUp(x - this.viewport.offsetX, clampedY - this.viewport.offsetY);
            }

            if(handled || this.needsRepaint) {
               this.needsRepaint = false;
               this.repaint();
            }
         } finally {
            this.inInput = false;
         }

      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Default press handling passes the press to the item list in its own coordinates.
    */
   public boolean pointerDown(int x, int y) {
      boolean handled = false;
      if(this.itemList != null) {
         handled = this.itemList.handlePointerDown(x - this.itemList.offsetX, y - this.itemList.offsetY);
      }

      return handled;
   }

   /**
    * When the items do not take the release and overlayEnabled is set, a release outside the
    * items' box, or outside the padded page when there is no list, counts as an outside click. A
    * release on an edge also counts. Example: items at (6, 60) sized 228 by 200 with viewY +
    * viewHeight 313 give bottom 260, so a release at y 270 is outside.
    */
   public boolean pointerUp(int x, int y) {
      boolean handled = false;
      Container items = this.itemList;
      if(items != null) {
         handled = items.handlePointerUp(x - items.offsetX, y - items.offsetY);
      }

      if(!handled && this.overlayEnabled) {
         if(items != null) {
            int left = items.offsetX;
            int top = items.offsetY;
            int right = left + items.width;
            int bottom = top + Math.min(this.viewY + this.viewHeight, items.height);
            if(x <= left || y <= top || x >= right || y >= bottom) {
               this.onOutsideClick();
            }
         } else if(x <= this.padLeft || y <= this.padTop || x >= this.width - this.padRight || y >= this.height - this.padBottom) {
            this.onOutsideClick();
         }
      }

      return handled;
   }

   /**
    * Runs primaryCommand if it is set. Otherwise it runs the command list's only entry when
    * exactly one is non-null before the first null slot. The result is always false.
    */
   private boolean onOutsideClick() {
      if(this.primaryCommand != null) {
         this.handleCommand(this.primaryCommand);
      } else {
         Object[] commands;
         if((commands = this.getCommands()) != null) {
            int count = 0;

            for(int i = 0; i < commands.length && commands[i] != null; ++i) {
               ++count;
            }

            if(count == 1) {
               this.handleCommand((Command4)commands[0]);
            }
         }
      }

      return false;
   }

   /**
    * Hook for drags the scroll bar does not accept. Returning true asks pointerDragged for a
    * repaint.
    */
   protected boolean onDragOutside(int x, int y) {
      return false;
   }

   /**
    * Offers the command in turn to the default item (or the active item when there is none), then
    * to the command's own execute, then to commandDispatcher. It returns true as soon as one takes
    * it, and the dispatcher always counts as taking it.
    */
   protected boolean handleCommand(Command4 command) {
      BaseItem target;
      if((target = this.defaultItem) == null) {
         target = this.getActiveItem();
      }

      if(target != null && target.dispatchCommand(command)) {
         return true;
      } else if(command.execute(target, this)) {
         return true;
      } else {
         ActionHandler handler;
         if((handler = this.commandDispatcher) != null) {
            handler.dispatchCommand(command, this);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns early while lock is still null. A change is any new width, or a height different from
    * prevHeight. On a change the page is laid out again under lock, and it scrolls to the top when
    * the scroll position moved and the items now fit the view. Example: going from 320 to 280 lays
    * out at 280, and a repeated 280 does nothing.
    */
   public void sizeChanged(int newWidth, int newHeight) {
      if(this.lock != null) {
         boolean changed = true;
         if(newWidth == this.width && newHeight == this.prevHeight) {
            changed = false;
         }

         if(changed) {
            this.prevHeight = this.height;
            this.width = newWidth;
            this.height = newHeight;
         }

         if(changed) {
            int oldPosition = this.getScrollPosition();
            synchronized(this.lock) {
               this.applySize(newWidth, newHeight);
            }

            if(oldPosition != this.getScrollPosition() && this.itemList != null && this.itemList.height < this.viewHeight) {
               this.scrollTo(0, false);
            }
         }

         // The overlay is resized even when this page's size did not change.
         if(this.overlayEnabled && this.overlay != null) {
            this.overlay.sizeChanged(newWidth, newHeight);
         }

      }
   }

   public final int getHeight2() {
      return this.height;
   }

   /**
    * Selects an item in the list. It does nothing for an attached item, or for a non-interactive
    * one unless force is set. A direct child is selected by index, and a null item clears the
    * selection.
    */
   public void showItem(BaseItem item, boolean force) {
      int index;
      if(item == null) {
         index = -1;
      } else {
         if(item.attached) {
            return;
         }

         if(!force && !item.isInteractive()) {
            return;
         }

         if((index = this.itemList.indexOfChild(item)) == -1) {
            // Item is nested: select its top-level ancestor, then the chain down to the item.
            ObjectList chain = new ObjectList();
            chain.add(item);

            for(BaseItem ancestor = item.parent; ancestor != null; ancestor = ancestor.parent) {
               if(ancestor.parent == this.itemList && (index = this.itemList.indexOfChild(ancestor)) != -1) {
                  this.selectItem(index, ancestor, force);

                  // The chain holds the item, then its ancestors up to just below the top-level
                  // child. Example: for C inside B inside A, A is selected, then B within A, then
                  // C within B. The walk stops early at a non-traversable link unless force is
                  // set.
                  for(int i = chain.size() - 1; i >= 0; --i) {
                     BaseItem nested;
                     if((nested = (BaseItem)chain.get(i)).traversal == 0 && !force) {
                        return;
                     }

                     Container owner = (Container)nested.parent;
                     owner.setSelectedChild(owner.indexOfChild(nested), nested, 0, force);
                  }

                  return;
               }

               chain.add(ancestor);
            }

            // No ancestor is a child of itemList, so nothing is selected.
            if(index == -1) {
               return;
            }
         }
      }

      this.selectItem(index, item, force);
   }

   /**
    * Forces selection of the child at index, or clears the selection for -1.
    */
   public final void setSelectedIndex(int index) {
      BaseItem item = null;
      if(index != -1) {
         item = this.itemList.getChild(index);
      }

      this.selectItem(index, item, true);
   }

   /**
    * Attached items are never selected. A valid index with a traversable item, or with force,
    * selects it, and index 0 also scrolls to the top. Index -1 clears the selection. A repaint
    * follows unless the item was attached.
    */
   private void selectItem(int index, BaseItem item, boolean force) {
      if(item == null || !item.attached) {
         if(index != -1 && item != null && (item.traversal != 0 || force)) {
            this.itemList.setSelectedChild(index, item, 0, force);
            if(index == 0) {
               this.itemList.scrollTo(0, false);
            }
         } else if(index == -1) {
            this.itemList.selectChildAt(-1);
         }

         this.repaint();
      }
   }

   /**
    * While the list has a pending selection, returns the first traversable child at or after
    * pendingIndex. Otherwise, or when no child qualifies, it returns the selected child. Without a
    * list it returns defaultItem.
    */
   public BaseItem getActiveItem() {
      if(this.itemList != null) {
         if(this.itemList.selectionPending) {
            BaseItem[] items = this.itemList.getChildArray();

            for(int i = 0; i < items.length; ++i) {
               if(i >= this.itemList.pendingIndex && items[i].traversal != 0) {
                  return items[i];
               }
            }
         }

         return this.itemList.selectedChild;
      } else {
         return this.defaultItem;
      }
   }

   /**
    * Releases the background and item resources and hides the page, so paint does nothing until
    * showNotify.
    */
   public void suspend() {
      synchronized(this.lock) {
         if(this.background != null) {
            this.background.onRemoved();
         }

         if(this.itemList != null) {
            this.itemList.releaseResources();
         }

         this.hidden = true;
      }
   }

   /**
    * After this, dispatchCommand and notifyItemListener do nothing, and handleCommand has no
    * dispatcher to fall back to.
    */
   public void destroy() {
      this.suspend();
      if(this.itemList != null) {
         this.itemList.destroy();
      }

      if(this.itemListener != null) {
         this.itemListener = null;
      }

      if(this.listener2 != null) {
         this.listener2 = null;
      }

      if(this.commandDispatcher != null) {
         this.commandDispatcher = null;
      }

   }

   /**
    * The repaint goes through requestRepaint, so it is deferred when this is called from an input
    * handler.
    */
   public final void scrollBy(int delta) {
      if(this.itemList != null) {
         this.itemList.setScrollOffset(this.itemList.getScrollOffset() + delta);
         this.requestRepaint();
      }
   }

   public final void setItemListener(FieldListener listener) {
      this.itemListener = listener;
   }

   /**
    * Exceptions from the listener are swallowed.
    */
   protected final void notifyItemListener(BaseItem item) {
      if(this.itemListener != null) {
         try {
            this.itemListener.onItemChanged(item);
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Returns the scroll bar's width, which layoutViewport subtracts from the available width when
    * the items overflow.
    */
   protected final int getViewHeight() {
      return this.viewport.width;
   }

   /**
    * Lays out on demand while the view height is 0. A page that still has no size stays at 0,
    * because layoutContent ignores a zero width or height.
    */
   public final int getLayoutHeight() {
      if(this.viewHeight == 0) {
         this.layoutContent(0, 0, this.width, this.height);
      }

      return this.viewHeight;
   }

   /**
    * Height to lay out with: the current height, or the canvas height before any height is set.
    */
   private int displayHeight() {
      int current;
      return (current = this.height) != 0?current:Clock.getCanvasHeight();
   }

   public final int getScrollPosition() {
      return this.itemList != null?this.itemList.getScrollOffset():0;
   }

   /**
    * Returns the list's getRequiredHeight value, or 0 when there is no list.
    */
   public final int getItemCount() {
      return this.itemList != null?this.itemList.getRequiredHeight():0;
   }

   public final void scrollTo(int position, boolean animate) {
      if(this.itemList != null) {
         this.itemList.scrollTo(position, false);
      }

   }

   /**
    * True for action 8 unless the key code is 53.
    */
   public static boolean isSoftKey(int keyCode, int action) {
      return action == 8 && keyCode != 53;
   }

   public static boolean isPressedKey(int keyCode, int action) {
      return isSoftKey(keyCode, action);
   }

   public final PropertyMap getStyle() {
      return this.style;
   }

   /**
    * Makes the item the page's only header item. Header items stand first in the item list, in
    * the order added; the anchor is not used.
    */
   public final void setHeader(int anchor, BaseItem item) {
      this.removeHeader(anchor);
      this.addHeader(anchor, item);
   }

   /**
    * Inserts the item right after the existing headers. Example: with two headers, a third goes to
    * index 2.
    */
   public final void addHeader(int anchor, BaseItem item) {
      this.headers.add(item);
      this.itemList.insertChild(this.headers.size() - 1, item);
   }

   /**
    * Removes every header from the list, whatever the anchor.
    */
   public final void removeHeader(int anchor) {
      for(int i = 0; i < this.headers.size(); ++i) {
         this.itemList.removeChild((BaseItem)this.headers.get(i));
      }

      this.headers.clear();
   }

   public final Container getItemList() {
      return this.itemList;
   }
}
