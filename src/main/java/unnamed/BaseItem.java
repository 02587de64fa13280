/*
 * Provides the shared layout, painting, style and input behaviour for items that sit in a parent
 * tree under a PageScreen. applyStyle copies decor, sub-styles, sizing rules and an optional
 * BaseWidget delegate out of a PropertyMap, and marks the layout stale. layoutContent turns an
 * allocated width and height into width, height, content origin and inner box sizes, caching the
 * result behind layoutValid until something invalidates it. paintItem lays out on demand and then
 * draws decor, label, image and content, handing content to the delegate or to the subclass's
 * paintContent. Input, focus styling, command collection up the parent chain, visibility changes
 * inside a Container and pixel snapshots all build on that cached geometry.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply sizeContent, which must set contentWidth and contentHeight, and paintContent.
 * When a delegate is present it replaces both, and it also takes over decor painting and pointer
 * handling.
 */
public abstract class BaseItem implements TickListener {
    /**
     * One list shared by every item. collectCommands clears and refills it on each call, so the
     * list passed to the screen is overwritten by the next collectCommands call on any item.
     */
    private static final ObjectList scratchCommands = new ObjectList();

    /**
     * Bit field read throughout. Bits 0x3 pick horizontal placement, bits 0x30 pick vertical
     * placement, 0x800 sets newLineAfter, 0x100 forces the label above the content, and 0x2000 is
     * reported by isLayoutBoxed.
     */
    protected int layout;
    /**
     * Receives the default command from handleSelect, the lowest-priority type 3 command, and
     * commands dispatched through dispatchCommand.
     */
    protected CommandTarget commandListener;
    protected Command4 defaultCommand;
    protected int reservedA;
    protected int reservedB;
    /**
     * The four size rules come from style keys 58, 144, 59 and 145. layoutContent resolves each
     * against the allocated width to clamp the content size, and a rule missing from a new style
     * leaves the previous one in place.
     */
    protected SizeSpec minWidthStyle;
    protected SizeSpec minHeightStyle;
    protected SizeSpec maxWidthStyle;
    protected SizeSpec maxHeightStyle;
    /**
     * Set true only at the end of layoutContent. setLabel, setLayout, applyStyle and invalidate
     * clear it, and the cached size getters lay out again whenever it is false.
     */
    boolean layoutValid;
    /**
     * Taken from the style's spriteSet unless setBorder was called. It supplies a uniform inset
     * through flags whenever there is no background.
     */
    public OwnedItem border;
    /**
     * Taken from the style's tileSet unless setBackground was called. Its x, y, width and height
     * fields are read as the left, right, top and bottom insets.
     */
    protected BoundedItem background;
    protected PropertyMap style;
    public int width;
    public int height;
    /**
     * Padding sits between the inset and the content. applyStyleBox fills it on every layout pass,
     * and refreshStyle(style, false) can overwrite it from the negative style keys.
     */
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;
    /**
     * innerGapB separates the image from the content and the inline label from the content.
     * innerGapA is added to the item height when a Container scrolls past a hidden item.
     */
    protected int innerGapA;
    protected int innerGapB;
    /**
     * Margins are the outermost band, so contentLeft is marginLeft plus the left inset plus
     * paddingLeft. applyStyleFields sets them on every layout pass.
     */
    protected int marginLeft;
    protected int marginTop;
    protected int marginRight;
    protected int marginBottom;
    /**
     * Written by sizeContent or copied from the delegate, then possibly replaced by
     * setContentWidth or setContentHeight when a min or max rule applies.
     */
    public int contentWidth;
    public int contentHeight;
    private int availWidth;  // cached available width after chrome (padding+insets+margins)
    protected int availHeight;  // cached available height after chrome
    /**
     * Size of the decor box that paintDecor fills: the item size minus margins and minus the
     * label's share. Style key 339 may rescale innerWidth after layout.
     */
    protected int innerWidth;
    protected int innerHeight;
    /**
     * Nonzero makes the item respond to press and select and counts as interactive. addCommand
     * raises 0 to 1, and setVisible parks the value in savedTraversal while the item is hidden.
     */
    public int traversal;
    /**
     * Usually null on nested items. getScreen returns the first non-null value found on this item
     * or its ancestors.
     */
    protected PageScreen screen;
    /**
     * False while a style has been assigned but not yet applied. setLayout, layoutContent,
     * showNotify, getEffectiveStyle and setStyle each apply the pending style lazily when they see
     * it false.
     */
    protected boolean styleApplied;
    public BaseItem parent;
    /**
     * Created on the first addCommand. Entries are unique because addCommand checks contains
     * first.
     */
    protected ObjectList commands;
    protected boolean layoutCenter;
    protected boolean newLineAfter;
    protected boolean layoutRight;
    /**
     * Position relative to the parent's content origin. getAbsoluteX and getAbsoluteY add each
     * ancestor's offset and content origin on top of it.
     */
    public int offsetX;
    public int offsetY;
    // Offset of the content area within the item
    protected int contentLeft;
    protected int contentTop;
    /**
     * setVisible walks up from this item and, on every item whose marker is set, shifts
     * scrollOffset by the height being hidden or shown.
     */
    protected int scrollMarker = -9999;  // -9999 while no scroll offset is tracked
    protected int scrollOffset;
    protected int scrollExtraA;
    protected int scrollExtraB;
    /**
     * Set by setStyle. Cleared by resetStyle and when setVisible hides the item. While true,
     * addCommand pushes the command list to the screen, and applyStyle resets the label style to
     * the default panel whenever the new style carries no key 3.
     */
    public boolean attached;
    /**
     * Path of the image named by style key 190. It is kept so that a refresh with the same path
     * does not load the image again.
     */
    private String imagePath;
    private int imageWidth;
    private int imageHeight;
    private Image image;
    /**
     * Style handed to the label. Key 3 of an applied style replaces it.
     */
    protected PropertyMap defaultStyle = Theme.defaultPanel;
    /**
     * TextItem whose parent is this item. Its own layout bits decide its alignment, and 0x200
     * keeps it above the content.
     */
    protected TextItem label;
    /**
     * Chosen by layoutContent. True places the label to the left of the content on the same row;
     * false stacks it above and adds its height to contentTop.
     */
    protected boolean labelInline;
    /**
     * From style key 1. getEffectiveStyle returns the nearest one up the parent chain.
     */
    protected PropertyMap focusedStyle;
    protected boolean focused;
    /**
     * Style in force before enterFocus switched to selectedStyle. exitFocus restores it and clears
     * the field.
     */
    private PropertyMap savedStyle;
    /**
     * From style key 292. It is applied on focus only when it differs from the current style.
     */
    private PropertyMap selectedStyle;
    /**
     * From style key 132. When true, decor covers the whole item minus margins, label included,
     * and is painted before the label. When false, decor covers only the inner box.
     */
    protected boolean outerBox;
    private int ticks;
    /**
     * Created from the style's key 39 prototype. Once set, it stays in place across style changes
     * unless exitFocus drops it or destroy releases it.
     */
    protected BaseWidget delegate;
    /**
     * True only while setStyle runs its applyStyle call.
     */
    protected boolean switchingStyle;
    private boolean hidden;
    /**
     * Traversal and height recorded when the item was hidden. setVisible(true) restores traversal
     * and reuses the height when it is nonzero.
     */
    private int savedTraversal;
    private int savedHeight;
    protected boolean shown;
    private ObjectTable properties;
    private FieldListener stateListener;
    /**
     * Inner width as computed before the key 339 rescale.
     */
    private int savedInnerX;
    private boolean compact;  // style 383: label width is taken from the content width
    protected int allocatedWidth;  // width passed to the last layoutContent call
    protected int allocatedHeight;  // height passed to last layoutContent call
    /**
     * Set by setBorder and setBackground. While set, applyStyle leaves the explicit decor object
     * in place instead of taking the style's.
     */
    private boolean hasOwnBorder;
    private boolean hasOwnBackground;
    /**
     * Checked only before running the default command in handleSelect. The type 3 command path
     * ignores it.
     */
    private boolean commandsEnabled = true;

    protected BaseItem() {
        this(null, 0, 0, null);
    }

    protected BaseItem(PropertyMap style1) {
        this(null, 0, 0, style1);
    }

    /**
     * The style is stored but not applied here. styleApplied stays false, so the first layout,
     * show or setLayout call applies it. A label is created only for non-empty text.
     */
    protected BaseItem(String text, int layout1, int traversal1, PropertyMap style1) {
        this.style = style1;
        this.layout = layout1;
        this.traversal = traversal1;
        if (text != null && text.length() != 0) {
            setLabel(text);
        }
        if (style1 == null) {
            this.layout = layout1;
        } else {
            this.style = style1;
            this.styleApplied = false;
        }
    }

    // ---- Label ----

    public void setLabel(String text) {
        // The first call creates the label with the current defaultStyle and parents it to this
        // item. The label gets showNotify at once if the item is already visible.
        if (this.label == null) {
            this.label = new TextItem(null, text, this.defaultStyle);
            this.label.parent = this;
            if (this.shown) {
                this.label.showNotify();
            }
        } else {
            // When both the old and the new text are null, nothing changes and the layout is kept.
            if ((text != null || this.label.getText() != null)) {
                // The same text returns early, so no relayout or repaint happens.
                if (text != null && text.equals(this.label.getText())) {
                    return;
                }
                this.label.setText(text);
            } else {
                return;
            }
        }
        // Repaint is requested only when a valid layout is being discarded. An item that was never
        // laid out picks up the label on its first layout.
        if (this.layoutValid) {
            this.layoutValid = false;
            repaint();
        }
    }

    public String getLabel() {
        if (this.label == null) {
            return null;
        }
        return this.label.getText();
    }

    public final BaseItem getLabelItem() {
        return this.label;
    }

    public final int getLayout() {
        return this.layout;
    }

    /**
     * Bits 0x3 equal to 3 mean centred. Bit 0x2 alone means right. Anything else means left. For
     * example, 0x802 gives layoutRight and newLineAfter.
     */
    public final void setLayout(int value) {
        if (value != this.layout) {
            this.layout = value;
            if ((value & 3) == 3) {
                this.layoutCenter = true;
                this.layoutRight = false;
            } else {
                this.layoutCenter = false;
                if ((value & 2) == 2) {
                    this.layoutRight = true;
                } else {
                    this.layoutRight = false;
                }
            }
            if ((value & 0x800) == 2048) {
                this.newLineAfter = true;
            } else {
                this.newLineAfter = false;
            }
            // A valid layout is invalidated. Otherwise a pending style is applied now, and the
            // requested value is written back because applyStyle calls setLayout with the style's
            // own size. The nested call cannot come back into this branch, because applyStyle sets
            // styleApplied first.
            if (this.layoutValid) {
                this.layoutValid = false;
                repaint();
            } else if (!this.styleApplied && this.style != null) {
                applyStyle(this.style);
                this.layout = value;  // applyStyle may have changed it
            }
        }
    }

    public void setTraversal(int value) {
        this.traversal = value;
    }

    public final PropertyMap getStyle() {
        return this.style;
    }

    // ---- Style / Border / Background ----

    public final void setBorder(OwnedItem decor) {
        // Marks the border as explicit so later applyStyle calls keep it, and makes this item its
        // owner.
        this.hasOwnBorder = true;
        this.border = decor;
        this.border.setOwner(this);
    }

    public final void setBackground(BoundedItem border1) {
        // Marks the background as explicit so later applyStyle calls keep it.
        this.hasOwnBackground = true;
        this.background = border1;
    }

    public void applyStyle(PropertyMap style1) {
        // Must come before setLayout below, or the nested setLayout would see a pending style and
        // apply it again.
        this.styleApplied = true;
        this.style = style1;
        // Theme.panel1 is the fallback style, and applying it keeps the item's current layout
        // bits.
        if (style1 != Theme.panel1) {
            setLayout(style1.size);
        }
        // While shown, show and hide notifications are exchanged only when the decor object
        // actually changes and is not an explicit one.
        if (this.shown) {
            if (this.border != style1.spriteSet && !this.hasOwnBorder) {
                if (this.border != null) {
                    this.border.hideNotify();
                }
                if (style1.spriteSet != null) {
                    style1.spriteSet.showNotify();
                }
            }
            if (this.background != style1.tileSet && !this.hasOwnBackground) {
                if (this.background != null) {
                    BoundedItem.hideNotify();
                }
                if (style1.tileSet != null) {
                    style1.tileSet.showNotify();
                }
            }
        }
        if (!this.hasOwnBorder) {
            this.border = style1.spriteSet;
        }
        if (!this.hasOwnBackground) {
            this.background = style1.tileSet;
        }
        PropertyMap defaultStyle1;
        // Key 3 gives the label its own style. With no key 3, the default panel is restored only
        // when there is no label style yet or the item is attached.
        if ((defaultStyle1 = (PropertyMap) style1.getObject(3)) != null) {
            this.defaultStyle = defaultStyle1;
        } else if (this.defaultStyle == null || this.attached) {
            this.defaultStyle = Theme.defaultPanel;
        }
        if (this.label != null) {
            this.label.applyStyle(this.defaultStyle);
        }
        PropertyMap focusedStyle1;
        // Keys 1 and 292 replace the focused and selected styles only when present. Otherwise the
        // earlier ones are kept.
        if ((focusedStyle1 = (PropertyMap) style1.getObject(1)) != null) {
            this.focusedStyle = focusedStyle1;
        }
        PropertyMap selectedStyle1;
        if ((selectedStyle1 = (PropertyMap) style1.getObject(292)) != null) {
            this.selectedStyle = selectedStyle1;
        }
        BaseWidget delegate1;
        // Key 39 holds a widget prototype. It is used only if it accepts this item and style, and
        // createDelegate keeps the existing delegate when its class already matches.
        if ((delegate1 = (BaseWidget) style1.getObject(39)) != null && delegate1.accepts(this, style1)) {
            this.delegate = createDelegate(delegate1, style1);
        }
        // An existing delegate receives every newly applied style, even when that style has no key
        // 39.
        if (this.delegate != null) {
            this.delegate.applyStyle(style1);
        }
        Boolean compact1;
        if ((compact1 = style1.getBoolean(383)) != null) {
            this.compact = compact1;
        }
        // A full refresh never resolves the margin, padding or key 339 rules; layoutContent
        // recomputes the box values on its next pass.
        refreshStyle(style1, true);
        this.layoutValid = false;
    }

    protected BaseWidget createDelegate(BaseWidget delegate1, PropertyMap style1) {
        // A new delegate is built by reflection from the prototype's class and owned by this item,
        // and it is notified at once if the item is shown. If instantiation fails, the exception
        // is swallowed and the current delegate, possibly null, is returned.
        if (this.delegate == null || this.delegate.getClass() != delegate1.getClass()) {
            try {
                BaseWidget delegate2;
                (delegate2 = (BaseWidget) delegate1.getClass().newInstance()).owner = this;
                if (this.shown) {
                    if (this.delegate != null) {
                        BaseWidget.hideNotify();
                    }
                    delegate2.showNotify();
                }
                return delegate2;
            } catch (Exception e) {
            }
        }
        return this.delegate;
    }

    public void refreshStyle(PropertyMap style1, boolean full) {
        // The partial refresh only runs on a laid-out item, because it resolves the box rules
        // against allocatedWidth from the last layout. The group keys, 32743 for all margins and
        // -6 for padding and gaps, are read before the single-side keys, so a single side
        // overrides its group.
        if (!full) {
            if (this.layoutValid) {
                SizeSpec sizeRule;
                if ((sizeRule = (SizeSpec) style1.getObject(32743)) != null) {
                    int value = sizeRule.resolveAgainst(this.allocatedWidth);
                    this.marginRight = value;
                    this.marginLeft = value;
                    this.marginBottom = value;
                    this.marginTop = value;
                }
                SizeSpec sizeRule2;
                if ((sizeRule2 = (SizeSpec) style1.getObject(-2)) != null) {
                    this.marginLeft = sizeRule2.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule3;
                if ((sizeRule3 = (SizeSpec) style1.getObject(-3)) != null) {
                    this.marginRight = sizeRule3.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule4;
                if ((sizeRule4 = (SizeSpec) style1.getObject(-4)) != null) {
                    this.marginTop = sizeRule4.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule5;
                if ((sizeRule5 = (SizeSpec) style1.getObject(-5)) != null) {
                    this.marginBottom = sizeRule5.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule6;
                if ((sizeRule6 = (SizeSpec) style1.getObject(-6)) != null) {
                    int value = sizeRule6.resolveAgainst(this.allocatedWidth);
                    this.innerGapB = value;
                    this.innerGapA = value;
                    this.paddingTop = value;
                    this.paddingRight = value;
                    this.paddingLeft = value;
                }
                SizeSpec sizeRule7;
                if ((sizeRule7 = (SizeSpec) style1.getObject(-7)) != null) {
                    this.paddingLeft = sizeRule7.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule8;
                if ((sizeRule8 = (SizeSpec) style1.getObject(-8)) != null) {
                    this.paddingRight = sizeRule8.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule9;
                if ((sizeRule9 = (SizeSpec) style1.getObject(-9)) != null) {
                    this.paddingTop = sizeRule9.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule10;
                if ((sizeRule10 = (SizeSpec) style1.getObject(-10)) != null) {
                    this.paddingBottom = sizeRule10.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule11;
                if ((sizeRule11 = (SizeSpec) style1.getObject(-11)) != null) {
                    this.innerGapB = sizeRule11.resolveAgainst(this.allocatedWidth);
                }
                SizeSpec sizeRule12;
                if ((sizeRule12 = (SizeSpec) style1.getObject(-12)) != null) {
                    this.innerGapA = sizeRule12.resolveAgainst(this.allocatedWidth);
                }
            }
        }
        String imagePath1;
        if ((imagePath1 = style1.getString(190)) != null) {
            // A new path loads the image and caches its size. On IOException the image and size
            // are cleared.
            if (!imagePath1.equals(this.imagePath)) {
                try {
                    this.image = Theme.loadImage(imagePath1);
                    this.imageWidth = this.image.getWidth();
                    this.imageHeight = this.image.getHeight();
                } catch (IOException e) {
                    this.imagePath = null;
                    this.image = null;
                    this.imageWidth = 0;
                    this.imageHeight = 0;
                }
            }
            // The path is recorded even after a failed load, so the same path is not tried again
            // until a different one arrives.
            this.imagePath = imagePath1;
        } else if (full) {
            this.imagePath = imagePath1;
            this.image = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
        }
        SizeSpec sizeRule1;
        if ((sizeRule1 = (SizeSpec) style1.getObject(58)) != null) {
            this.minWidthStyle = sizeRule1;
        }
        SizeSpec sizeRule2;
        if ((sizeRule2 = (SizeSpec) style1.getObject(59)) != null) {
            this.maxWidthStyle = sizeRule2;
        }
        SizeSpec sizeRule3;
        if ((sizeRule3 = (SizeSpec) style1.getObject(144)) != null) {
            this.minHeightStyle = sizeRule3;
        }
        SizeSpec sizeRule4;
        if ((sizeRule4 = (SizeSpec) style1.getObject(145)) != null) {
            this.maxHeightStyle = sizeRule4;
        }
        Boolean outerBox1;
        // Key 132 updates outerBox only when present.
        if ((outerBox1 = style1.getBoolean(132)) != null) {
            this.outerBox = outerBox1;
        }
        // Key 339 is resolved against savedInnerX rather than the current innerWidth, so repeated
        // partial refreshes do not scale an already scaled width.
        if (!full && this.layoutValid) {
            SizeSpec sizeRule5;
            if ((sizeRule5 = (SizeSpec) style1.getObject(339)) != null) {
                this.innerWidth = sizeRule5.resolveAgainst(this.savedInnerX);
            }
        }
    }

    // ---- Content Sizing (cached) ----

    public final int getWidthForHeight(int maxWidth, int allocatedWidth, int allocatedHeight) {
        // The cache key is the allocated width and height only. A call that changes just maxWidth
        // returns the cached width without laying out again.
        if (!this.layoutValid || this.allocatedWidth != allocatedWidth || this.allocatedHeight != allocatedHeight) {
            layoutContent(maxWidth, allocatedWidth, allocatedHeight);
        }
        return this.width;
    }

    public final int getHeightForWidth(int maxWidth, int allocatedWidth, int allocatedHeight) {
        // Same cache rule as getWidthForHeight: layout runs only when invalid or when the
        // allocation differs.
        if (!this.layoutValid || this.allocatedWidth != allocatedWidth || this.allocatedHeight != allocatedHeight) {
            layoutContent(maxWidth, allocatedWidth, allocatedHeight);
        }
        return this.height;
    }

    // ---- Commands ----

    public final void addCommand(Command4 command) {
        // Adding a command makes the item traversable. Traversal goes from 0 to 1, or
        // savedTraversal does while the item is hidden, so setVisible(true) later restores 1.
        if (this.commands == null) {
            this.commands = new ObjectList();
        }
        if (!this.commands.contains(command)) {
            ObjectList objectList = this.commands;
            objectList.add(command);
            if (this.hidden) {
                if (this.savedTraversal == 0) {
                    this.savedTraversal = 1;
                }
            } else if (this.traversal == 0) {
                this.traversal = 1;
            }
            // While attached, the screen receives the refreshed list of this item's and its
            // ancestors' commands at once.
            if (this.attached) {
                collectCommands();
            }
            if (this.layoutValid) {
                repaint();
            }
        }
    }

    public final void removeCommand(Command4 command) {
        if (this.commands != null) {
            // The default command is cleared even when it turns out not to be in the list. The
            // screen is told only when the command was actually removed and the item is attached.
            if (command == this.defaultCommand) {
                this.defaultCommand = null;
            }
            if (this.commands.remove(command)) {
                PageScreen screen1;
                if (this.attached && (screen1 = getScreen()) != null) {
                    screen1.onItemRemoved(command);
                }
                if (this.layoutValid) {
                    repaint();
                }
            }
        }
    }

    // ---- Rendering ----

    protected void repaint() {
        // Hidden items never request painting.
        if (this.hidden) {
            return;
        }
        // With a valid layout, only the item's box is repainted. Its origin is moved left and up
        // by the left and top chrome, which is padding, margin and inset.
        if (this.layoutValid) {
            repaint(-(this.paddingLeft + this.marginLeft + getInsetLeft()), -(this.paddingTop + this.marginTop + getInsetTop()), this.width, this.height);
            return;
        }
        // Without a layout, a full repaint is requested, but only if this item's screen is the one
        // held in Theme.screen.
        PageScreen screen1;
        if ((screen1 = getScreen()) != null && screen1 == Theme.screen) {
            screen1.requestRepaint();
        }
    }

    /**
     * The background wins over the border. With no background, a border with flags 2 gives an
     * inset of 2 on every side, and with neither the inset is 0.
     */
    protected final int getInsetLeft() {
        if (this.background != null) {
            return this.background.x;
        } else if (this.border != null) {
            return this.border.flags;
        }
        return 0;
    }

    protected final int getInsetRight() {
        if (this.background != null) {
            return this.background.y;
        } else if (this.border != null) {
            return this.border.flags;
        }
        return 0;
    }

    protected final int getInsetTop() {
        if (this.background != null) {
            return this.background.width;
        } else if (this.border != null) {
            return this.border.flags;
        }
        return 0;
    }

    protected final int getInsetBottom() {
        if (this.background != null) {
            return this.background.height;
        } else if (this.border != null) {
            return this.border.flags;
        }
        return 0;
    }

    /**
     * Converts item-relative coordinates to screen coordinates through the absolute position. One
     * extra row is added to the height.
     */
    protected void repaint(int x, int y, int w, int h) {
        PageScreen screen1;
        if ((screen1 = getScreen()) != null) {
            screen1.repaintRegion(x + getAbsoluteX(), y + getAbsoluteY(), w, h + 1);
        }
    }

    // ---- Invalidation and Screen Lookup ----

    public final void invalidate() {
        // An item that is already invalid returns at once, so repeated calls do not walk the
        // ancestors again. A valid one invalidates every ancestor and asks the screen for a new
        // layout.
        if (this.layoutValid) {
            this.layoutValid = false;
            for (BaseItem parent1 = this.parent; parent1 != null; parent1 = parent1.parent) {
                parent1.layoutValid = false;
            }
            PageScreen screen1;
            if ((screen1 = getScreen()) != null) {
                screen1.requestLayout();
            }
            if (this.shown) {
                repaint();
            }
        }
    }

    public final PageScreen getScreen() {
        // Returns the screen of the nearest item, this one included, that has one, or null for a
        // detached tree.
        for (BaseItem item = this; item != null; item = item.parent) {
            if (item.screen != null) {
                return item.screen;
            }
        }
        return null;
    }

    // ---- Listeners ----

    public void setCommandListener(CommandTarget target) {
        this.commandListener = target;
    }

    public final void setCommandsEnabled(boolean enabled) {
        this.commandsEnabled = enabled;
    }

    public final void setStateListener(FieldListener listener) {
        this.stateListener = listener;
    }

    public void setDefaultCommand(Command4 command) {
        // The previous default command stays in the list as an ordinary command, since addCommand
        // ignores entries already present.
        if (this.defaultCommand != null && command != this.defaultCommand) {
            addCommand(this.defaultCommand);
        }
        this.defaultCommand = command;
        if (command != null) {
            addCommand(command);
        }
        if (this.attached) {
            getScreen();
        }
    }

    public void notifyStateChanged() {
        // When the state listener returns normally, the screen's item listener is skipped. If it
        // throws, the exception is swallowed and the screen is notified instead.
        if (this.stateListener != null) {
            try {
                this.stateListener.onItemChanged(this);
                return;
            } catch (Exception e) {
            }
        }
        PageScreen screen1;
        // The global screen is preferred over this item's own screen.
        if ((screen1 = Theme.screen) == null) {
            screen1 = getScreen();
        }
        if (screen1 != null) {
            screen1.notifyItemListener(this);
        }
    }

    // ---- Rendering ----

    public void paintItem(int x, int y, int leftX, int rightX, Graphics graphics) {
        // Hidden items paint nothing and keep their stale layout.
        if (this.hidden) {
            return;
        }
        if (!this.layoutValid) {
            // The allocation is derived only for an item that has never been allocated. The width
            // starts from rightX minus leftX. Missing values come from ancestors: an ancestor with
            // zero content width gives its allocation, and any other ancestor gives the smaller of
            // its content size and its allocation. The search stops once both values are positive.
            if (this.allocatedWidth == 0) {
                int w = rightX - leftX;
                int h = 0;
                BaseItem parent1;
                if ((parent1 = this.parent) != null) {
                    while (parent1 != null && (w <= 0 || h <= 0)) {
                        if (parent1.contentWidth == 0) {
                            if (h <= 0) {
                                h = parent1.allocatedHeight;
                            }
                            if (w <= 0) {
                                w = parent1.allocatedWidth;
                            }
                        } else {
                            if (h <= 0) {
                                h = Math.min(parent1.contentHeight, parent1.allocatedHeight);
                            }
                            if (w <= 0) {
                                w = Math.min(parent1.contentWidth, parent1.allocatedWidth);
                            }
                        }
                        parent1 = parent1.parent;
                    }
                } else {
                    // A root item with a screen takes its height, and its width when still unset,
                    // from the screen's view size.
                    PageScreen screen1;
                    if ((screen1 = getScreen()) != null) {
                        h = screen1.viewHeight;
                        if (w <= 0) {
                            w = screen1.viewWidth;
                        }
                    }
                }
                this.allocatedWidth = w;
                this.allocatedHeight = h;
            }
            int savedWidth = this.width;
            int savedHeight1 = this.height;
            layoutContent(this.allocatedWidth, this.allocatedWidth, this.allocatedHeight);
            // A change in size invalidates the parent so that it reflows its children before the
            // next paint.
            if ((savedWidth != this.width || savedHeight1 != this.height) && this.parent != null) {
                this.parent.invalidate();
            }
        }
        if (this.outerBox) {
            int boxWidth = this.width - this.marginLeft - this.marginRight;
            int boxHeight = this.height - this.marginTop - this.marginBottom;
            paintDecor(x + this.marginLeft, y + this.marginTop, boxWidth, boxHeight, graphics);
        }
        TextItem label1;
        if ((label1 = this.label) != null) {
            // An inline label is bounded on the right by the content width and gap, and the
            // content area then starts after the label.
            if (this.labelInline) {
                label1.paintItem(x + label1.offsetX, y + label1.offsetY, leftX, rightX - (this.contentWidth + this.innerGapB), graphics);
                leftX += label1.width;
            } else {
                int lx = x;
                int rx = leftX;
                // A right-aligned item with a label wider than itself shifts the label left by the
                // excess. Otherwise the label's own right or centre bits place it. For example,
                // leftX 0, rightX 240 and a centred label 100 wide give 70.
                if (this.layoutRight && label1.width > this.width) {
                    int diff = label1.width - this.width;
                    lx = x - diff;
                    rx = leftX - diff;
                } else if (label1.layoutRight) {
                    rx = lx = rightX - label1.width;
                } else if (label1.layoutCenter) {
                    rx = lx = (rightX - leftX - label1.width) / 2;
                }
                label1.paintItem(lx + label1.offsetX, y + label1.offsetY, rx, rx + label1.width, graphics);
                // A stacked label pushes everything below it down by its height.
                y += label1.height;
            }
        }
        // Content origin: past label, padding, and insets
        int cx2 = leftX + (this.marginLeft + getInsetLeft() + this.paddingLeft) + getImageSpace();
        int cy = rightX - (this.marginRight + getInsetRight() + this.paddingRight);
        int cx3 = x + this.marginLeft;
        int cy2 = y + this.marginTop;
        // Without an outer box, decor covers only the inner box. With a label, it starts at the
        // content's left edge less padding, margin and inset, which is past an inline label.
        if (!this.outerBox) {
            int cx4 = cx3;
            if (label1 != null) {
                cx4 += this.contentLeft - this.paddingLeft - this.marginLeft - getInsetLeft();
                // For a centred item with a label, the right bound is taken from the decor box and
                // the left bound from contentLeft.
                if (this.layoutCenter) {
                    cy = cx4 + this.innerWidth - this.paddingRight - this.marginRight - getInsetRight();
                    cx2 = cx3 + this.contentLeft;
                }
            }
            paintDecor(cx4, cy2, this.innerWidth, this.innerHeight, graphics);
        }
        int ly = cx3 + (this.contentLeft - this.marginLeft);
        int lyy = cy2 + (this.contentTop - this.marginTop);
        // contentTop already includes a stacked label's height, and y was advanced by the same
        // amount, so it is subtracted once here.
        if (label1 != null && !this.labelInline) {
            lyy -= label1.height;
        }
        // Both bits 0x30 mean centred vertically, 0x10 alone means top, and 0x20 alone means
        // bottom.
        int bitsCenter = (this.layout & 0x30) == 48 ? 1 : 0;
        int topV = bitsCenter == 0 && (this.layout & 0x10) == 16 ? 1 : 0;
        int bottomV = bitsCenter == 0 && (this.layout & 0x20) == 32 ? 1 : 0;
        if (this.image != null) {
            int ix = ly;
            int iy = lyy;
            // Shorter images are offset vertically within the content. Taller images instead push
            // the content start down. Bit 0x10 alone (top) means no vertical adjustment.
            int diff = this.imageHeight - this.contentHeight;
            // A 10-pixel image in 30-pixel content gives diff -20, so a centred image moves down
            // 10 and a bottom one moves down 20. A 40-pixel image in 30-pixel content moves a
            // centred content start down 5.
            if (this.imageHeight < this.contentHeight) {
                if (topV == 0) {
                    if (bottomV != 0) {
                        iy -= diff;
                    } else {
                        iy -= diff >> 1;
                    }
                }
            } else if (topV == 0) {
                if (bottomV != 0) {
                    lyy += diff;
                } else {
                    lyy += diff >> 1;
                }
            }
            // A right-aligned item draws the image just left of the content, measured back from
            // the right bound.
            if (this.layoutRight) {
                ix = cy - (this.contentWidth + this.imageWidth);
            }
            // Anchor 20 is Graphics.TOP | LEFT, so the coordinates give the image's top-left
            // corner.
            graphics.drawImage(this.image, ix, iy, 20);
            // The content starts after the image width plus innerGapB.
            ly += getImageSpace();
        }
        // The delegate paints in place of the subclass, with the same content origin and
        // horizontal bounds.
        if (this.delegate != null) {
            this.delegate.paintContent(this, ly, lyy, cx2, cy, graphics);
            return;
        }
        paintContent(ly, lyy, cx2, cy, graphics);
    }

    protected void paintDecor(int x, int y, int w, int h, Graphics graphics) {
        // With a background, the border is drawn inside the background's insets and the rectangle
        // is then restored, so the background gets the full box. The border is always painted
        // before the background.
        if (this.border != null) {
            int insetL = getInsetLeft();
            int insetR = getInsetRight();
            int insetT = getInsetTop();
            int insetB = getInsetBottom();
            if (this.background != null) {
                x += insetL;
                y += insetT;
                w -= insetL + insetR;
                h -= insetT + insetB;
            }
            paintBorder(x, y, w, h, graphics);
            if (this.background != null) {
                x -= insetL;
                y -= insetT;
                w += insetL + insetR;
                h += insetT + insetB;
            }
        }
        if (this.background != null) {
            // A delegate replaces background painting but is handed the background object to use.
            if (this.delegate != null) {
                this.delegate.paintBackground(this.background, x, y, w, h, graphics);
                return;
            }
            this.background.paint(x, y, w, h, graphics);
        }
    }

    protected void paintBorder(int x, int y, int w, int h, Graphics graphics) {
        // A delegate replaces border painting but is handed the border object.
        if (this.delegate != null) {
            this.delegate.paintBorder(this.border, x, y, w, h, graphics);
            return;
        }
        this.border.paint(x, y, w, h, graphics);
    }

    // ---- Layout Engine ----

    protected void layoutContent(int maxWidth, int allocatedWidth, int allocatedHeight) {
        // The allocation is stored before the hidden check so the cache test in the size getters
        // matches. A hidden item gets a zero size and returns without marking the layout valid.
        this.allocatedWidth = allocatedWidth;
        this.allocatedHeight = allocatedHeight;
        if (this.hidden) {
            this.width = 0;
            this.height = 0;
            return;
        }
        // A pending style is applied. An item with no style at all gets Theme.panel1.
        if (this.style == null || this.styleApplied) {
            if (this.style == null && !this.styleApplied) {
                applyStyle(Theme.panel1);
            }
        } else {
            applyStyle(this.style);
        }
        if (this.delegate != null) {
            this.delegate.owner = this;
        }
        PropertyMap style1;
        // Margins, padding and gaps are resolved against the allocated width on every pass, so
        // percentage-like rules follow the allocation.
        if ((style1 = this.style) != null) {
            applyStyle(style1, allocatedWidth);
        }
        int labelW = 0;
        int labelH = 0;
        BaseItem label1;
        // The label is measured with the same allocation first, because its size decides whether
        // it fits inline.
        if ((label1 = this.label) != null) {
            labelW = label1.getWidthForHeight(maxWidth, allocatedWidth, allocatedHeight);
            labelH = label1.height;
        }
        // hTotal is all horizontal chrome. Margins 2+2, insets 1+1, padding 3+3 and a 16-pixel
        // image with a 4-pixel gap give 32. availW follows maxWidth and availW2 follows the
        // allocation, and both are capped by the max-width rule.
        int hTotal = this.marginLeft + getInsetLeft() + this.paddingLeft + this.paddingRight + getInsetRight() + this.marginRight + getImageSpace();
        int availW = maxWidth - hTotal;
        int availW2 = allocatedWidth - hTotal;
        if (this.maxWidthStyle != null) {
            int limit = this.maxWidthStyle.resolveAgainst(allocatedWidth);
            if (availW > limit) {
                availW = limit;
            }
            if (availW2 > limit) {
                availW2 = limit;
            }
        }
        // The content origin before the label is taken into account. Inline or stacked labels move
        // it later.
        this.contentLeft = this.marginLeft + getInsetLeft() + this.paddingLeft;
        int vy = this.marginTop + getInsetTop() + this.paddingTop;
        this.contentTop = vy;
        int vh = vy + (this.paddingBottom + getInsetBottom() + this.marginBottom);
        int availH = allocatedHeight - vh;
        this.availWidth = availW2;
        this.availHeight = availH;
        // In compact mode, a label narrower than 90% of the allocation is taken out of the
        // content's width. With an allocation of 240, a 60-pixel label is under 216, so content
        // gets 60 less.
        if (this.compact && labelW < (allocatedWidth * 90) / 100) {
            availW -= labelW;
            availW2 -= labelW;
        }
        if (this.delegate != null) {
            this.delegate.sizeContent(this, availW, availW2, availH);
            this.contentWidth = this.delegate.contentWidth;
            this.contentHeight = this.delegate.contentHeight;
        } else {
            sizeContent(availW, availW2, availH);
        }
        // Only availW2 gets the label width back, so the width checks below see the full row.
        if (this.compact && labelW < (allocatedWidth * 90) / 100) {
            availW2 += labelW;
        }
        int cw = this.contentWidth;
        int ch = this.contentHeight;
        // Zero content in both directions skips to the label-only size at the end.
        if (cw != 0 || ch != 0) {
            // Only the local cw is clamped to the row. contentWidth itself changes only when a min
            // or max rule calls setContentWidth.
            if (cw > availW2) {
                cw = availW2;
            }
            if (this.minWidthStyle != null) {
                int limit = this.minWidthStyle.resolveAgainst(allocatedWidth);
                if (cw < limit) {
                    setContentWidth(limit);
                    cw = this.contentWidth;
                }
            }
            if (this.maxWidthStyle != null) {
                int limit = this.maxWidthStyle.resolveAgainst(allocatedWidth);
                if (cw > limit) {
                    setContentWidth(limit);
                    cw = this.contentWidth;
                }
            }
            this.width = hTotal + cw;
            if (ch < this.imageHeight) {
                ch = this.imageHeight;
            }
            // An item that ends its row grows to fill it. When the label fits beside it and there
            // is no max rule, the label's share is held back unless the label has 0x200 or the
            // item has 0x100. For example, availW2 200, cw 120, label 50 and width 140 grow by 30,
            // and the inline label later adds its 50.
            if (this.newLineAfter) {
                if (cw < availW2) {
                    if (this.maxWidthStyle == null && this.width + labelW <= allocatedWidth) {
                        if (this.label != null) {
                            TextItem label2;
                            if (((label2 = this.label).layout & 0x200) == 512) {
                                this.width += availW2 - cw;
                            } else {
                                if (((this.layout & 0x100) == 256)) {
                                    this.width += availW2 - cw;
                                } else {
                                    this.width += (availW2 - cw) - labelW;
                                }
                            }
                        } else {
                            this.width += (availW2 - cw) - labelW;
                        }
                    } else {
                        this.width += availW2 - cw;
                    }
                }
            } else if (this.width > allocatedWidth) {
                this.width = allocatedWidth;
            }
            // The label goes inline when the item plus label fits the allocation, unless label bit
            // 0x200 or item bit 0x100 force it above. An inline label widens the item and shifts
            // the content right, and the content height is raised so that height is at least the
            // label's.
            if (this.width + labelW <= allocatedWidth) {
                this.labelInline = true;
                if (this.label != null && ((this.label.layout & 0x200) != 0 || (this.layout & 0x100) == 256)) {
                    this.labelInline = false;
                    ch += labelH;
                    this.contentTop += labelH;
                }
                if (this.labelInline && labelW > 0) {
                    this.width += labelW;
                    this.contentLeft += labelW;
                    if (ch + vh < labelH) {
                        ch = labelH - vh;
                    }
                }
            } else {
                // A label that does not fit goes above the content and adds its height to both the
                // height and contentTop.
                this.labelInline = false;
                ch += labelH;
                this.contentTop += labelH;
            }
            int baseH = ch;
            if (this.minHeightStyle != null) {
                int limit = this.minHeightStyle.resolveAgainst(allocatedWidth);
                if (ch < limit) {
                    setContentHeight(limit);
                    ch = this.contentHeight;
                }
            }
            if (this.maxHeightStyle != null) {
                int limit = this.maxHeightStyle.resolveAgainst(allocatedWidth);
                if (ch > limit) {
                    setContentHeight(limit);
                    ch = this.contentHeight;
                }
            }
            // Growth from the min or max height rules is distributed by the vertical layout bits.
            // The centre case (0x30) adds half of it, the bottom case (0x20) adds all of it, and
            // other cases leave contentTop at the top.
            if (ch > baseH) {
                int grownH = ch;
                // A stacked label's height was already added to ch, so it is removed before the
                // growth is measured against baseH.
                if (!this.labelInline) {
                    grownH -= labelH;
                }
                if (isLayoutVCenter()) {
                    this.contentTop += grownH - baseH >> 1;
                } else if (isLayoutBottom()) {
                    this.contentTop += grownH - baseH;
                }
            }
            // The stored height includes all vertical chrome.
            this.height = ch + vh;
            // The inner box excludes margins and the label's share, in whichever direction the
            // label sits.
            if (this.labelInline) {
                this.innerWidth = this.width - this.marginLeft - this.marginRight - labelW;
                this.innerHeight = ch + vh - this.marginTop - this.marginBottom;
            } else {
                this.innerWidth = this.width - this.marginLeft - this.marginRight;
                this.innerHeight = (ch + vh) - this.marginTop - this.marginBottom - labelH;
            }
            // A centred or right-aligned item with a label and spare row space moves its content
            // within the full allocation, and it takes the full width when that moves the content
            // right. With an allocation of 240 and 100-wide centred content, lx is 70, and a
            // contentLeft of 60 becomes 70.
            if (labelW > 0 && availW2 > this.contentWidth) {
                int lx = this.contentLeft;
                if (this.layoutCenter) {
                    lx = (allocatedWidth - this.contentWidth) / 2;
                } else if (this.layoutRight) {
                    lx = allocatedWidth - this.contentWidth;
                }
                if (lx > this.contentLeft) {
                    this.contentLeft = lx;
                    this.width = allocatedWidth;
                }
            }
            // An inline label shorter than the item is placed by its own vertical bits. For
            // example, a height of 40 and a centred label 20 high give offsetY 10.
            if (labelW > 0 && this.labelInline && labelH < this.height) {
                if (this.label.isLayoutVCenter()) {
                    this.label.offsetY = (this.height - labelH) / 2;
                } else if (this.label.isLayoutBottom()) {
                    this.label.offsetY = this.height - labelH;
                }
            }
            // The pre-scaling inner width is kept so that refreshStyle(style, false) can resolve
            // rule 339 against it later without compounding.
            this.savedInnerX = this.innerWidth;
            SizeSpec sizeRule1;
            if (this.style != null && (sizeRule1 = (SizeSpec) this.style.getObject(339)) != null) {
                this.innerWidth = sizeRule1.resolveAgainst(this.innerWidth);
            }
            if (this.hidden) {
                this.width = 0;
                this.height = 0;
            }
            this.layoutValid = true;
            return;
        }
        // With no content, the item is just its label, and there is no decor box.
        this.width = labelW;
        this.height = labelH;
        this.innerHeight = 0;
        this.innerWidth = 0;
        this.layoutValid = true;
    }

    /**
     * Image width plus innerGapB, or 0 without an image. For example, a 16-pixel image with a
     * 4-pixel gap gives 20.
     */
    protected final int getImageSpace() {
        int imageSpace;
        if ((imageSpace = this.imageWidth) != 0) {
            imageSpace += this.innerGapB;
        }
        return imageSpace;
    }

    // ---- Style Application ----

    protected void applyStyle(PropertyMap style1, int width1) {
        // A delegate replaces both resolution steps. Box values come first, then the margins.
        if (this.delegate != null) {
            this.delegate.applyStyleBox(style1, width1);
        } else {
            applyStyleBox(style1, width1);
        }
        if (this.delegate != null) {
            this.delegate.applyStyleFields(style1, width1);
            return;
        }
        applyStyleFields(style1, width1);
    }

    /**
     * Fills the four margins from the style for the given width.
     */
    protected void applyStyleFields(PropertyMap style1, int width1) {
        this.marginLeft = style1.getPaddingLeft(width1);
        this.marginRight = style1.getPaddingRight(width1);
        this.marginTop = style1.getPaddingTop(width1);
        this.marginBottom = style1.getPaddingBottom(width1);
    }

    /**
     * Fills padding and both inner gaps from the style for the given width.
     */
    protected void applyStyleBox(PropertyMap style1, int width1) {
        this.paddingLeft = style1.getMarginLeft(width1);
        this.paddingRight = style1.getMarginRight(width1);
        this.paddingTop = style1.getMarginTop(width1);
        this.paddingBottom = style1.getMarginBottom(width1);
        this.innerGapA = style1.getSpacingLeft(width1);
        this.innerGapB = style1.getSpacingTop(width1);
    }

    /**
     * Mirrored to the delegate so that a delegate which sized and paints the content sees the
     * clamped width.
     */
    protected void setContentWidth(int value) {
        this.contentWidth = value;
        if (this.delegate != null) {
            this.delegate.setContentWidth(value);
        }
    }

    /**
     * Mirrored to the delegate for the same reason as the width.
     */
    protected void setContentHeight(int value) {
        this.contentHeight = value;
        if (this.delegate != null) {
            this.delegate.setContentHeight(value);
        }
    }

    // ---- Abstract Content Methods ----

    protected abstract void sizeContent(int availWidth1, int availWidth2, int availHeight1);

    /**
     * Receives the content origin, past label, image and chrome, plus the left and right bounds
     * for drawing.
     */
    protected abstract void paintContent(int x, int y, int leftX, int rightX, Graphics g);

    // ---- Input Handling ----

    protected boolean pressAt(int x, int y) {
        // A press focuses the item only when it is traversable, has a screen and the key pair
        // passes PageScreen.isSoftKey. The result reports whether a selected style was applied.
        // Otherwise the delegate decides.
        PageScreen screen1 = getScreen();
        if (this.traversal != 0 && screen1 != null && PageScreen.isSoftKey(x, y)) {
            return enterFocus();
        }
        if (this.delegate != null) {
            return this.delegate.pressAt(x, y);
        }
        return false;
    }

    protected boolean handlePress(int x, int y) {
        // When pressAt returns false, the delegate is asked, even if pressAt has just asked it
        // too.
        boolean pressed;
        if (!(pressed = pressAt(x, y)) && this.delegate != null) {
            pressed = this.delegate.pressAt(x, y);
        }
        return pressed;
    }

    protected boolean handleSelect(int x, int y) {
        PageScreen screen1 = getScreen();
        // Selecting a focused item clears focus and runs the default command, using the parent's
        // when this item has none. execute runs first. Only when it returns false does the
        // listener, or failing that the screen, receive the command.
        if (this.traversal != 0 && this.focused && screen1 != null && PageScreen.isSoftKey(x, y)) {
            exitFocus();
            BaseItem target = this;
            if (this.defaultCommand == null && this.parent != null) {
                target = this.parent;
            }
            if (target.defaultCommand != null && this.commandsEnabled) {
                if (!target.defaultCommand.execute(this, screen1)) {
                    if (target.commandListener != null) {
                        target.commandListener.onCommand(target.defaultCommand, this);
                    } else {
                        screen1.dispatchCommand(target.defaultCommand);
                    }
                }
                return true;
            }
        }
        // Key code -8 fires the type 3 command with the smallest priority value. Of priorities 2
        // and 1, 1 wins. The scan stops at the first null entry in the array.
        if (x == -8 && this.commands != null) {
            Command4 best = null;
            Object[] cmds = this.commands.toArray();
            Command4 cmd;
            for (int k = 0; k < cmds.length && (cmd = (Command4) cmds[k]) != null; k++) {
                if (cmd.getCommandType() == 3 && (best == null || best.getPriority() > cmd.getPriority())) {
                    best = cmd;
                }
            }
            if (best != null) {
                if (this.commandListener != null) {
                    this.commandListener.onCommand(best, this);
                } else if (screen1 != null) {
                    screen1.dispatchCommand(best);
                }
            }
        }
        if (this.delegate != null) {
            // With a delegate, the outcome comes from BaseWidget.isSelectHandled. Otherwise the
            // select counts as unhandled, even after a command was dispatched.
            return BaseWidget.isSelectHandled();
        }
        return false;
    }

    public final boolean enterFocus() {
        // A repeated call changes nothing and returns false. The current style is saved before the
        // selected style is applied, so exitFocus can put it back.
        if (this.focused) {
            return false;
        }
        this.focused = true;
        boolean changed = false;
        if (this.selectedStyle != null && this.style != this.selectedStyle) {
            this.savedStyle = this.style;
            applyStyle(this.selectedStyle);
            changed = true;
        }
        return changed;
    }

    public final void exitFocus() {
        // Focus is cleared upward until the first unfocused ancestor or the root, restoring each
        // saved style. When the focus style brought a key 39 delegate that the saved style lacks,
        // the delegate is dropped, because applyStyle keeps an existing delegate when the style
        // has no key 39.
        for (BaseItem item = this; item.focused; item = item.parent) {
            item.focused = false;
            PropertyMap saved;
            if ((saved = item.savedStyle) != null && item.style != saved) {
                int hadWidget = (item.style.getObject(39) == null || saved.getObject(39) != null) ? 0 : 1;
                item.applyStyle(saved);
                item.repaint();
                item.savedStyle = null;
                if (hadWidget != 0) {
                    item.delegate = null;
                }
            }
            if (item.parent == null) {
                return;
            }
        }
    }

    public boolean hitsContent(int x, int y) {
        // Edges are inclusive, and the width is capped by the width available at the last layout.
        int top = this.contentTop;
        int left = this.contentLeft;
        int w;
        if ((w = this.contentWidth) > this.availWidth) {
            w = this.availWidth;
        }
        if (y >= top && x >= left && y <= top + this.contentHeight && x <= left + w) {
            return true;
        }
        return false;
    }

    public final boolean hitsBounds(int x, int y) {
        // The content rectangle grown by padding on each side, with inclusive edges.
        int top = this.contentTop - this.paddingTop;
        if (y >= top && y <= top + this.contentHeight + this.paddingTop + this.paddingBottom) {
            int left = this.contentLeft - this.paddingLeft;
            if (x >= left && x <= left + this.contentWidth + this.paddingLeft + this.paddingRight) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean containsPoint(int x, int y) {
        // Inclusive on all edges, in item-relative coordinates.
        if (y >= 0 && y <= this.height && x >= 0 && x <= this.width) {
            return true;
        }
        return false;
    }

    public boolean containsRelative(int x, int y, BaseItem item) {
        if (item != null) {
            // Converts the point into the child's coordinates using the child's offset. A null
            // child never matches.
            return item.containsPoint(x - item.offsetX, y - item.offsetY);
        }
        return false;
    }

    protected boolean handlePointerDown(int x, int y) {
        // The delegate gets the first chance. A hit inside the item is then a press, and a miss
        // asks the delegate once more with the same point.
        if (this.delegate != null && this.delegate.handlePointerDown(x, y)) {
            return true;
        }
        if (containsPoint(x, y)) {
            return pressAt(0, 8);
        }
        if (this.delegate != null) {
            return this.delegate.handlePointerDown(x, y);
        }
        return false;
    }

    protected boolean handlePointerUp(int x, int y) {
        // Releasing inside selects. Releasing outside while focused clears focus and consumes the
        // event.
        if (this.delegate != null && this.delegate.handlePointerUp(x, y)) {
            return true;
        }
        if (containsPoint(x, y)) {
            return handleSelect(0, 8);
        }
        if (this.focused) {
            exitFocus();
            return true;
        }
        if (this.delegate != null) {
            return this.delegate.handlePointerUp(x, y);
        }
        return false;
    }

    protected boolean handleDrag(int x, int y, DragState drag) {
        // The delegate and the item's own acceptsDrag are both consulted, and either one can mark
        // the drag as handled.
        boolean result = false;
        if (this.delegate != null && this.delegate.handleDrag(x, y, drag)) {
            result = true;
        }
        if (acceptsDrag(x, y)) {
            clipTo(drag);
            result = true;
        }
        return result;
    }

    protected boolean acceptsDrag(int x, int y) {
        return false;
    }

    public void clipTo(DragState drag) {
        // Clips to the whole item in screen coordinates, with one extra row.
        drag.clip(getAbsoluteX(), getAbsoluteY(), this.width, this.height + 1);
    }

    public final void clipToContent(DragState drag, int x, int y, int w, int h) {
        // Clips to a rectangle given relative to the content origin.
        drag.clip(getAbsoluteX() + this.contentLeft + x, getAbsoluteY() + this.contentTop + y, w, h);
    }

    public final void clipToBounds(DragState drag, int x, int y, int w, int h) {
        // Clips to a rectangle relative to the decor origin, grown by one pixel on every side.
        drag.clip(getAbsoluteX() + getLabelOffsetX() + x - 1, getAbsoluteY() + getLabelOffsetY() + y - 1, w + 2, h + 2);
    }

    public final void clipToBorder(DragState drag, int x, int y, int w, int h) {
        // Clips to the same area as clipToBounds, one pixel beyond the decor-relative rectangle.
        drag.clip(getAbsoluteX() + getLabelOffsetX() + x - 1, getAbsoluteY() + getLabelOffsetY() + y - 1, w + 2, h + 2);
    }

    public void onTick(long time, DragState drag) {
        // Each tick reaches the label, lets the border and background render their frame, clips
        // the whole item when it is highlighted, and then reaches the delegate.
        if (this.label != null) {
            this.label.onTick(time, drag);
        }
        if (this.border != null) {
            this.border.render(this.screen, this, time, drag);
        }
        if (this.background != null) {
            this.background.render(this.screen, this, time, drag);
        }
        if (isHighlighted()) {
            clipTo(drag);
        }
        if (this.delegate != null) {
            this.delegate.onTick(time, drag);
        }
    }

    public boolean isHighlighted() {
        return false;
    }

    // ---- Style Resolution for Widget Theming ----

    public final PropertyMap getEffectiveStyle() {
        // A pending style is applied first because it may be what sets focusedStyle. Otherwise the
        // nearest ancestor's focused style is used, or Theme.focusedPanel at the root.
        if (!this.styleApplied && this.style != null) {
            applyStyle(this.style);
        }
        PropertyMap result;
        if (this.focusedStyle != null) {
            result = this.focusedStyle;
        } else if (this.parent != null) {
            result = this.parent.getEffectiveStyle();
        } else {
            result = Theme.focusedPanel;
        }
        return result;
    }

    // ---- Styled Lifecycle ----

    protected PropertyMap setStyle(PropertyMap style1, int mode) {
        // Runs when the item is not yet attached, or when a different non-null style is given. An
        // attached item given the same or a null style is left alone and its current style is
        // returned.
        PropertyMap oldStyle = this.style;
        if (!this.attached || (style1 != this.style && style1 != null)) {
            // Commands are pushed to the screen before the style switch.
            collectCommands();
            if (!this.styleApplied && oldStyle != null) {
                applyStyle(oldStyle);
            }
            if (style1 == null) {
                style1 = getEffectiveStyle();
            }
            this.switchingStyle = true;
            applyStyle(style1);
            // While focused, the new style becomes the one that exitFocus restores, instead of the
            // style saved before focus.
            if (this.focused) {
                this.savedStyle = style1;
            }
            this.switchingStyle = false;
            this.attached = true;
            // The return value is never null. An item that had no style reports Theme.panel1.
            if (oldStyle == null) {
                oldStyle = Theme.panel1;
            }
        }
        return oldStyle;
    }

    public void collectCommands() {
        // Own commands come first, then each ancestor's in order up to the root.
        scratchCommands.clear();
        collectCommandsInto(scratchCommands);
        PageScreen screen1;
        if ((screen1 = getScreen()) != null) {
            screen1.setCommands(scratchCommands, this);
        }
    }

    protected void collectCommandsInto(ObjectList list) {
        if (this.commands != null) {
            list.addAll(this.commands);
        }
        if (this.parent != null) {
            this.parent.collectCommandsInto(list);
        }
    }

    protected boolean dispatchCommand(Command4 command) {
        // The command's own execute runs first. The listener is used only for commands in this
        // item's list, and an exception from it reports failure.
        Command4 defaultCmd = this.defaultCommand;
        if (command.execute(this, null)) {
            return true;
        }
        CommandTarget target = this.commandListener;
        if (this.commands != null && target != null && this.commands.contains(command)) {
            try {
                target.onCommand(command, this);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void resetStyle(PropertyMap style1) {
        // Focus is cleared before the reset so the saved style is not reapplied afterwards. A null
        // style drops decor and style, but styleApplied is left as it was.
        if (this.focused) {
            exitFocus();
        }
        this.ticks = 0;
        if (style1 != null) {
            applyStyle(style1);
        } else {
            this.border = null;
            this.background = null;
            this.style = null;
        }
        this.attached = false;
    }

    protected void showNotify() {
        // A pending style is applied first so that the decor and delegate exist before they are
        // notified.
        if (!this.styleApplied && this.style != null) {
            applyStyle(this.style);
        }
        this.shown = true;
        if (this.label != null) {
            this.label.showNotify();
        }
        if (this.border != null) {
            this.border.showNotify();
        }
        if (this.background != null) {
            this.background.showNotify();
        }
        if (this.delegate != null) {
            this.delegate.showNotify();
        }
    }

    protected void hideNotify() {
        // Hiding also clears focus, up the chain of focused ancestors.
        this.shown = false;
        if (this.label != null) {
            this.label.hideNotify();
        }
        if (this.border != null) {
            this.border.hideNotify();
        }
        if (this.background != null) {
            BoundedItem.hideNotify();
        }
        if (this.delegate != null) {
            BaseWidget.hideNotify();
        }
        if (this.focused) {
            exitFocus();
        }
    }

    // ---- Lifecycle ----

    public void destroy() {
        // Resources go first, then the tick listener and all links to listeners, parent, screen
        // and delegate, so the item can no longer reach the tree.
        releaseResources();
        RenderThread.removeListener(this);
        if (this.commandListener != null) {
            this.commandListener = null;
        }
        if (this.stateListener != null) {
            this.stateListener = null;
        }
        if (this.parent != null) {
            this.parent = null;
        }
        if (this.screen != null) {
            this.screen = null;
        }
        if (this.delegate != null) {
            this.delegate.destroy();
            this.delegate = null;
        }
    }

    public void releaseResources() {
        // Only the border and the delegate are released.
        if (this.border != null) {
            this.border.onRemoved();
        }
        if (this.delegate != null) {
            this.delegate.releaseResources();
        }
    }

    public final void setProperty(Object key, Object value) {
        // The table is created on the first write. Reads before that return null.
        if (this.properties == null) {
            this.properties = new ObjectTable();
        }
        this.properties.put(key, value);
    }

    public final Object getProperty(Object key) {
        if (this.properties == null) {
            return null;
        }
        return this.properties.get(key);
    }

    // ---- Absolute Position ----

    public int getAbsoluteX() {
        // Sums every ancestor's offset and content origin. A label is positioned from its item's
        // decor origin, not from the content, so the parent's contentLeft is removed first. With a
        // parent at offsetX 10 and contentLeft 20, a label at offsetX 0 lands at 10.
        int x = this.offsetX;
        BaseItem item;
        if ((item = this.parent) != null && item.label == this) {
            x -= item.contentLeft;
        }
        for (; item != null; item = item.parent) {
            x += item.offsetX + item.contentLeft;
        }
        return x;
    }

    public int getAbsoluteY() {
        // Like getAbsoluteX, but each Container ancestor also adds its scroll offset.
        int y = this.offsetY;
        BaseItem item;
        if ((item = this.parent) != null && item.label == this) {
            y -= item.contentTop;
        }
        for (; item != null; item = item.parent) {
            y += item.offsetY + item.contentTop;
            if (item instanceof Container) {
                y += ((Container) item).scrollOffset3;
            }
        }
        return y;
    }

    // ---- Geometry Accessors ----

    public final int getContentLeft() {
        return this.contentLeft;
    }

    public final int getContentTop() {
        return this.contentTop;
    }

    public final int getContentWidth() {
        return this.contentWidth;
    }

    public final int getContentHeight() {
        return this.contentHeight;
    }

    public int getRequiredHeight() {
        // Never less than the current height, but can be larger when the inner box plus margins
        // exceeds it.
        return Math.max(this.height, this.marginTop + this.innerHeight + this.marginBottom);
    }

    private int getLabelOffsetX() {
        // Origin of the decor box, which is the label's reference point. With an outer box it is
        // just inside the margins; otherwise it is the content origin less padding.
        if (this.outerBox) {
            return this.marginLeft;
        }
        return this.contentLeft - this.paddingLeft;
    }

    private int getLabelOffsetY() {
        if (this.outerBox) {
            return this.marginTop;
        }
        return this.contentTop - this.paddingTop;
    }

    public final int getInnerWidth() {
        return this.innerWidth;
    }

    public final int getInnerHeight() {
        return this.innerHeight;
    }

    public final BaseItem getParent() {
        return this.parent;
    }

    public final void setParent(BaseItem parent1) {
        this.parent = parent1;
    }

    public final void setVisible(boolean visible) {
        boolean hiding;
        // A call that does not change visibility returns at once.
        if ((hiding = !visible) == this.hidden) {
            return;
        }
        if (this.parent instanceof Container) {
            Container container = (Container) this.parent;
            // Hiding an attached child releases its commands and moves the selection to a nearby
            // child. If the new selection sits after this child, the container scrolls up by this
            // child's height plus innerGapA, capped at 0.
            if (hiding && this.attached) {
                PageScreen screen1;
                if ((screen1 = getScreen()) != null) {
                    screen1.releaseCommands(this);
                }
                int index = container.indexOfChild(this);
                boolean refocused = container.selectNearbyChild(index);
                this.attached = false;
                if (refocused) {
                    if (container.selectedIndex > index) {
                        int i;
                        if ((i = container.scrollOffset3 + this.height + container.innerGapA) > 0) {
                            i = 0;
                        }
                        container.scrollTo(i, false);
                    } else {
                        container.selectChildOrDefer(0, container.selectedChild, true);
                    }
                } else {
                    container.selectChildAt(-1);
                }
                if (this instanceof Container) {
                    ((Container) this).selectChildAt(-1);
                }
            } else if (!this.attached && container.selectedIndex > container.indexOfChild(this)) {
                Object layoutDelegate = container.style.getObject(39);
                if (hiding) {
                    int i;
                    if ((i = container.getScrollOffset() + this.height) > 0) {
                        i = 0;
                    }
                    if (layoutDelegate != null && !(layoutDelegate instanceof ScrollingRowLayout)) {
                        container.scrollTo(i, false);
                    }
                } else {
                    int i;
                    // With no saved height, the item is unhidden early and laid out again so that
                    // layoutContent does not zero its size.
                    if ((i = this.savedHeight) == 0 && this.parent != null) {
                        this.hidden = false;
                        this.layoutValid = false;
                        i = getHeightForWidth(this.parent.contentWidth, this.parent.contentWidth, this.parent.contentHeight);
                    } else {
                        this.height = i;
                    }
                    if (layoutDelegate != null && !(layoutDelegate instanceof ScrollingRowLayout)) {
                        container.scrollTo(container.getScrollOffset() - i, false);
                    }
                }
                for (BaseItem item = this; item != null; item = item.parent) {
                    if (item.scrollMarker != -9999) {
                        if (hiding) {
                            item.scrollOffset -= this.height;
                        } else {
                            item.scrollOffset += this.height;
                        }
                    }
                }
            } else if (container.selectedIndex == -1 && visible) {
                this.offsetY = 0;
                container.setScrollOffset(0);
                container.selectChildAt(container.indexOfChild(this));
            }
        }
        // A hidden item stops being traversable. Its traversal and height are kept for when it is
        // shown again.
        if (hiding) {
            this.savedTraversal = this.traversal;
            this.savedHeight = this.height;
            this.traversal = 0;
        } else {
            this.traversal = this.savedTraversal;
        }
        this.hidden = hiding;
        // invalidate only acts on a valid layout, so an item that was never laid out waits for its
        // first layout.
        invalidate();
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    public final boolean containsCommand(Command4 command) {
        if (this.commands != null && this.commands.contains(command)) {
            return true;
        }
        return false;
    }

    public final Command4 getDefaultCommand() {
        return this.defaultCommand;
    }

    public final void setLayoutValid(boolean valid) {
        this.layoutValid = valid;
    }

    public final boolean isLayoutValid() {
        return this.layoutValid;
    }

    public final void setHeight(int newHeight) {
        // The inner box follows the change, and the content moves by the item's vertical bits.
        // Going from 40 to 50 with centred content moves contentTop down 5.
        int delta = newHeight - this.height;
        this.height = newHeight;
        this.innerHeight += delta;
        if (isLayoutVCenter()) {
            this.contentTop += delta / 2;
        } else if (isLayoutBottom()) {
            this.contentTop += delta;
        }
    }

    public final void setWidth(int newWidth) {
        // The inner box follows the change, and the content moves by the horizontal bits. Going
        // from 100 to 120 while centred moves contentLeft right 10.
        int delta = newWidth - this.width;
        this.width = newWidth;
        this.innerWidth += delta;
        if (this.layoutCenter) {
            this.contentLeft += delta / 2;
        } else if (this.layoutRight) {
            this.contentLeft += delta;
        }
    }

    public void onLayoutReset() {
    }

    public final boolean isLayoutRight() {
        return this.layoutRight;
    }

    public final boolean isLayoutLeft() {
        // Left is the default, meaning neither the right nor the centre flag is set.
        if (!(this.layoutRight | this.layoutCenter)) {
            return true;
        }
        return false;
    }

    public final boolean isLayoutCenter() {
        return this.layoutCenter;
    }

    public final boolean isLayoutBottom() {
        if ((this.layout & 0x30) == 32) {
            return true;
        }
        return false;
    }

    public final boolean isLayoutVCenter() {
        if ((this.layout & 0x30) == 48) {
            return true;
        }
        return false;
    }

    public final boolean isLayoutBoxed() {
        if ((this.layout & 0x2000) == 8192) {
            return true;
        }
        return false;
    }

    public boolean isInteractive() {
        if (this.traversal != 0) {
            return true;
        }
        return false;
    }

    // ---- Scroll Callback ----

    public void onScroll(int x, int y) {
        // Scroll notices reach only the label.
        if (this.label != null) {
            this.label.onScroll(x, y);
        }
    }

    // ---- Snapshot ----

    public int[] createSnapshot(boolean transparent, int alpha) {
        // Paints the item into an off-screen image and returns its ARGB pixels, with width times
        // height entries. A zero or negative size gives an empty array.
        int[] result = new int[0];
        if (this.width <= 0 || this.height <= 0) {
            return new int[0];
        }
        Image image1 = Image.createImage(this.width, this.height);
        if (transparent) {
            Graphics graphics;
            (graphics = image1.getGraphics()).setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            int[] probe1 = new int[1];
            // The corner pixel is read back after the fill and before painting, so it holds the
            // background exactly as the image stores it.
            image1.getRGB(probe1, 0, 1, 0, 0, 1, 1);
            int corner1 = probe1[0];
            paintItem(0, 0, 0, this.width, graphics);
            int[] pixels1 = new int[this.width * this.height];
            image1.getRGB(pixels1, 0, this.width, 0, 0, this.width, this.height);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.width, this.height);
            image1.getRGB(probe1, 0, 1, 0, 0, 1, 1);
            int corner2 = probe1[0];
            paintItem(0, 0, 0, this.width, graphics);
            int[] pixels2 = new int[this.width * this.height];
            image1.getRGB(pixels2, 0, this.width, 0, 0, this.width, this.height);
            // The result alpha is combined with the alpha argument by bitwise AND, and the colour
            // bits pass through unchanged.
            int alphaMask = (alpha << 24) | 0xFFFFFF;
            result = new int[pixels1.length];
            int prevB = 0;
            int prevA = 0;
            int prevOut = 0;
            for (int idx = 0; idx < pixels1.length; idx++) {
                int p1 = pixels1[idx];
                int p2 = pixels2[idx];
                // A pixel that looks the same over black and white is opaque. Pixels that still
                // match both background readings stay 0, which is transparent.
                if (p1 == p2) {
                    result[idx] = p1 & alphaMask;
                } else if (p1 != corner1 || p2 != corner2) {
                    // A pixel pair equal to the previous one reuses the previous result instead of
                    // being worked out again.
                    if (p1 == prevA && p2 == prevB) {
                        result[idx] = prevOut;
                    } else {
                        int r1 = (p1 & 0xFF0000) >> 16;
                        int g1 = (p1 & 0xFF00) >> 8;
                        int b1 = p1 & 0xFF;
                        int r2 = (p2 & 0xFF0000) >> 16;
                        int g2 = (p2 & 0xFF00) >> 8;
                        int b2 = p2 & 0xFF;
                        int a = 0;
                        int ra;
                        // The alpha of each channel is worked out from how far it moved between
                        // the two backgrounds: alpha = c1 - c2 + 255 and colour = c1 * 255 /
                        // alpha. For example, 64 over black and 191 over white give alpha 128 and
                        // colour 127. The 0 and 255 nudges keep the divisor from reaching zero.
                        if (r1 == 0 && r2 == 255) {
                            ra = 0;
                        } else {
                            if (r1 == 0) {
                                r1 = 1;
                            } else if (r2 == 255) {
                                r2 = 254;
                            }
                            ra = (r1 * 255) / ((r1 - r2) + 255);
                            a = (r1 - r2) + 255;
                        }
                        int ga;
                        if (g1 == 0 && g2 == 255) {
                            ga = 0;
                        } else {
                            if (g1 == 0) {
                                g1 = 1;
                            } else if (g2 == 255) {
                                g2 = 254;
                            }
                            ga = (g1 * 255) / ((g1 - g2) + 255);
                            a = (g1 - g2) + 255;
                        }
                        int ba;
                        if (b1 == 0 && b2 == 255) {
                            ba = 0;
                        } else {
                            if (b1 == 0) {
                                b1 = 1;
                            } else if (b2 == 255) {
                                b2 = 254;
                            }
                            ba = (b1 * 255) / ((b1 - b2) + 255);
                            a = (b1 - b2) + 255;
                        }
                        // The alpha that is stored comes from the last channel that reached the
                        // formula, which is blue unless blue fell into the 0 and 255 case.
                        prevB = p2;
                        prevA = p1;
                        prevOut = ((a << 24) | (ra << 16) | (ga << 8) | ba) & alphaMask;
                        result[idx] = prevOut;
                    }
                }
            }
        } else {
            Graphics graphics;
            (graphics = image1.getGraphics()).setColor(305419896);
            // A single fill with a fixed colour serves as the key, and pixels that still match it
            // after painting become 0.
            graphics.fillRect(0, 0, this.width, this.height);
            int[] probe2 = new int[1];
            image1.getRGB(probe2, 0, 1, 0, 0, 1, 1);
            int corner3 = probe2[0];
            paintItem(0, 0, 0, this.width, graphics);
            int[] pixels3 = new int[this.width * this.height];
            image1.getRGB(pixels3, 0, this.width, 0, 0, this.width, this.height);
            // When alpha is 255 the other pixels are left as read. Otherwise their alpha is ANDed
            // with the argument.
            int semi = (alpha != 255 ? 1 : 0);
            int alphaMask2 = (alpha << 24) | 0xFFFFFF;
            for (int idx2 = 0; idx2 < pixels3.length; idx2++) {
                int px;
                if ((px = pixels3[idx2]) == corner3) {
                    pixels3[idx2] = 0;
                } else if (semi != 0) {
                    pixels3[idx2] = px & alphaMask2;
                }
            }
            result = pixels3;
        }
        return result;
    }
}
