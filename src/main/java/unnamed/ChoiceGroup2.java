/*
 * Shows a list of ChoiceItem children whose selection rules depend on the type code given to the
 * constructor. Type 2 lets each item toggle on its own. Type 4 shows one collapsed ImageField that
 * opens into the full list. Type 3, accepted only with the constructor flag set, dispatches a
 * select command when an item is picked. For the single-choice types, the chosen entry is kept in
 * exclusiveIndex, apart from the Container's focused selectedIndex; key presses, pointer events
 * and commands mostly end in setSelectedIndex or updateItemState. In popup mode, popupCollapsed
 * switches sizing, painting and hit testing between the collapsed field and the open list, and the
 * parent's scroll offset is saved on opening and restored on closing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup2 extends Container implements CommandTarget
{
    /**
     * Both commands are static and shared by every multiple-choice group; applyStyle re-reads
     * their labels from Translations, so a changed string reaches all instances.
     */
    private static Command4 selectCommand = new Command4(Translations.getString(607), 8, 9);
    private static Command4 deselectCommand = new Command4(Translations.getString(614), 8, 10);
    /**
     * Index of the chosen entry for the single-choice types; clear sets it to -1, which the code
     * treats as no choice.
     */
    private int exclusiveIndex;
    private boolean multiple;
    private int choiceType;
    private boolean implicit;
    private Command4 selectAction;
    private static Image dropArrowImage;
    boolean popup;
    private int popupAnchorX;
    private int arrowBackground;
    /**
     * Collapsed face of a popup group: it shows the chosen entry's text next to the drop arrow,
     * and it is sized and painted in place of the list while popupCollapsed is true.
     */
    private ImageField popupItem;
    private boolean popupCollapsed;
    /**
     * Parent container's scroll offset, captured by expandPopup and restored by collapsePopup.
     */
    private int savedScroll;
    /**
     * Content size of the full list, recorded by sizeContent while the popup is open;
     * layoutContent, hitsContent and containsPoint use its difference from the field's size to
     * extend the bounds.
     */
    private int collapsedWidth;
    private int collapsedHeight;
    /**
     * Content height plus both inner gaps, plus the label height and a gap when the label is not
     * inline; expandPopup assigns it to height at once.
     */
    private int expandedHeight;
    /**
     * External CommandTarget from setListener; it gets commands this group does not handle itself,
     * and the default command on a soft-key press.
     */
    private CommandTarget listener;
    /**
     * Makes applyStyle install the popup's default command once only, not on every restyle.
     */
    private boolean defaultCommandSet;
    /**
     * Set by handlePointerDown when a tap counts as a select, and cleared by the next
     * handlePointerUp, which then completes the selection.
     */
    private boolean pointerSelectPending;

    public ChoiceGroup2(final String text, final int type, final PropertyMap style) {
        this(text, type, new String[0], null, style, false);
    }

    /**
     * Wraps each string in a ChoiceItem of the same type before handing it to the main
     * constructor.
     */
    private ChoiceGroup2(final String text, final int type, final String[] array, final Image[] array2, final PropertyMap style, final boolean b) {
        this(text, type, createItems(array, null, type, style), style, false);
    }
    
    /**
     * Type 1 needs no extra setup here. Any type other than 1, 2 or 4 is accepted only when it is
     * 3 and b is true; every other combination throws IllegalArgumentException.
     */
    public ChoiceGroup2(final String s, final int n, final ChoiceItem[] array, final PropertyMap propertyMap, final boolean b) {
        super(s, false, propertyMap, -1);
        this.popupAnchorX = 0;
        this.arrowBackground = 0xFFFFFF;
        if (n != 1) {
            if (n == 2) {
                this.multiple = true;
            }
            else if (n == 4) {
                this.popup = true;
                this.popupCollapsed = true;
                (this.popupItem = new ImageField(null, null, propertyMap)).setAnchor(8);
                this.popupItem.setTraversal(2);
                // Makes the face field treat this group as its container.
                this.popupItem.parent = this;
            }
            else {
                if (n != 3 || !b) {
                    throw new IllegalArgumentException();
                }
                this.implicit = true;
                // Same flag setSelectedIndex raises when a selection arrives before layout is
                // valid.
                this.pendingRefresh = true;
            }
        }
        // Stored before adding items, because addItem and each new ChoiceItem read the type.
        this.choiceType = n;
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                this.addItem(array[i], null);
            }
        }
    }
    
    /**
     * Pairs image i with string i; a non-null image array of a different length throws
     * IllegalArgumentException, and a missing image becomes null.
     */
    protected static ChoiceItem[] createItems(final String[] array, final Image[] array2, final int n, final PropertyMap propertyMap) {
        if (array2 != null && array2.length != array.length) {
            throw new IllegalArgumentException();
        }
        final ChoiceItem[] array3 = new ChoiceItem[array.length];
        for (int i = 0; i < array.length; ++i) {
            Image image = null;
            if (array2 != null) {
                image = array2[i];
            }
            array3[i] = new ChoiceItem(array[i], image, n, propertyMap);
        }
        return array3;
    }
    
    /**
     * The new item takes the group's choice type, so it draws the matching icon; the returned
     * value is its child index.
     */
    public final int append(final String s, final Image image, final PropertyMap propertyMap) {
        return this.addItem(new ChoiceItem(s, null, this.choiceType, propertyMap), propertyMap);
    }
    
    public final int append(final ChoiceItem choiceItem) {
        return this.addItem(choiceItem, null);
    }
    
    /**
     * Adds the item as the last child, applies an optional style, then updates selection
     * bookkeeping for the group's type.
     */
    private int addItem(final ChoiceItem choiceItem, final PropertyMap propertyMap) {
        this.addChild(choiceItem);
        if (propertyMap != null) {
            choiceItem.applyStyle(propertyMap);
        }
        final int n = this.children.size() - 1;
        // In type 1, a new item that arrives already selected takes the exclusive choice, and the
        // previous holder is unselected, so at most one stays selected.
        if (this.choiceType == 1 && choiceItem.selected) {
            if (this.exclusiveIndex != -1 && this.exclusiveIndex != n) {
                ((ChoiceItem)this.getChild(this.exclusiveIndex)).setSelected(false);
            }
            this.exclusiveIndex = n;
        }
        // Multiple items get the select or deselect default command that matches their state, and
        // they route commands back to this group.
        if (this.multiple) {
            this.updateItemState(choiceItem, choiceItem.selected);
            choiceItem.setCommandListener(this);
        }
        // A collapsed popup with no choice yet shows this item's text and treats index 0 as
        // chosen.
        if (this.popup && this.popupCollapsed && this.exclusiveIndex == -1) {
            this.popupItem.setText(choiceItem.text);
            this.exclusiveIndex = 0;
        }
        return n;
    }
    
    public final void clear() {
        // Reset before the container drops its children, so no stale index outlives them.
        this.exclusiveIndex = -1;
        super.clear();
    }
    
    public final boolean isSelected(final int n) {
        return ((ChoiceItem)this.children.get(n)).selected;
    }
    
    /**
     * Multiple or empty groups report -1; implicit groups prefer the focused child; otherwise the
     * exclusive choice is used.
     */
    public final int getSelectedIndex() {
        if (this.multiple || this.children.size() == 0) {
            return -1;
        }
        if (this.implicit && this.selectedIndex != -1) {
            return this.selectedIndex;
        }
        return this.exclusiveIndex;
    }
    
    public final int getSelectedFlags(final boolean[] array) {
        // The caller's array must cover every child; longer arrays are allowed and their extra
        // slots are left untouched.
        if (array.length < this.children.size()) {
            throw new IllegalArgumentException();
        }
        int n = 0;
        // A snapshot array is iterated, so later changes to the child list during the loop do not
        // affect it.
        final ChoiceItem[] array2 = (ChoiceItem[])this.children.copyInto(new ChoiceItem[this.children.size()]);
        for (int i = 0; i < array2.length; ++i) {
            final ChoiceItem choiceItem;
            // An entry counts as selected if its own flag is set, if it is the focused child of an
            // implicit group, or if it is the exclusive choice of a single-choice group. Example:
            // implicit group, 3 items, none flagged, focus 1, exclusiveIndex 0 gives [true, true,
            // false] and returns 2.
            if (!(choiceItem = array2[i]).selected && (!this.implicit || i != this.selectedIndex) && (this.multiple || i != this.exclusiveIndex)) {
                array[i] = false;
            }
            else {
                array[i] = true;
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Multiple groups set item n to b. Single-choice groups ignore b == false; otherwise the old
     * choice loses its selection, default command and listener before item n gains them, and n ==
     * -1 only clears.
     */
    public final void setSelectedIndex(final int n, final boolean b) {
        if (this.multiple) {
            this.updateItemState((ChoiceItem)this.children.get(n), b);
        }
        else {
            if (!b) {
                return;
            }
            if (this.exclusiveIndex != -1) {
                final ChoiceItem choiceItem;
                (choiceItem = (ChoiceItem)this.children.get(this.exclusiveIndex)).setSelected(false);
                choiceItem.setDefaultCommand(null);
                choiceItem.setCommandListener((CommandTarget)null);
            }
            if (n != -1) {
                this.exclusiveIndex = n;
                final ChoiceItem choiceItem;
                (choiceItem = (ChoiceItem)this.children.get(n)).setSelected(true);
                choiceItem.setDefaultCommand(ChoiceGroup.defaultSelectCommand);
                choiceItem.setCommandListener(this);
                // While attached, focus moves to the new choice now if layout is valid; otherwise
                // it is remembered in pendingIndex for the next layout.
                if (this.attached) {
                    if (this.layoutValid) {
                        this.setSelectedChild(n, choiceItem, 0, true);
                    }
                    else {
                        this.pendingRefresh = true;
                        this.pendingIndex = n;
                    }
                }
                // Keeps the collapsed face in step with the new choice.
                if (this.popup) {
                    this.popupItem.setText(choiceItem.getText());
                }
            }
        }
        // Invalidates and repaints only when a valid layout exists; before the first layout
        // nothing is scheduled here.
        if (this.layoutValid) {
            this.layoutValid = false;
            this.repaint();
        }
    }
    
    public final void setSelectedFlags(final boolean[] array) {
        // Null or empty input leaves the selection unchanged; a non-empty array shorter than the
        // child count throws IllegalArgumentException.
        if (array == null || array.length == 0) {
            return;
        }
        if (array.length < this.children.size()) {
            throw new IllegalArgumentException();
        }
        if (!this.multiple) {
            // Single-choice groups take the first true flag, for example [false, false, true]
            // selects index 2; when no flag is true, index 0 is selected.
            int n = 0;
            for (int i = 0; i < array.length; ++i) {
                if (array[i]) {
                    n = i;
                    break;
                }
            }
            if (n > this.children.size()) {
                n = 0;
            }
            this.setSelectedIndex(n, true);
        }
        else {
            // Each child takes the flag at its own index, and updateItemState also swaps its
            // default command.
            final ChoiceItem[] array2 = (ChoiceItem[])this.children.copyInto(new ChoiceItem[this.children.size()]);
            for (int j = 0; j < array2.length; ++j) {
                this.updateItemState(array2[j], array[j]);
            }
        }
        if (this.layoutValid) {
            this.layoutValid = false;
            this.repaint();
        }
    }
    
    protected final void hideNotify() {
        // Closes an open popup when the group is hidden, so it reappears collapsed.
        if (this.popup && !this.popupCollapsed) {
            this.collapsePopup();
        }
    }
    
    public final void paintContent(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        // With a scroll pane, the container paints; a collapsed popup paints only its face field,
        // never the list.
        if (this.scrollPane != null) {
            super.paintContent(n, n2, n3, n4, graphics);
            return;
        }
        if (this.popup && this.popupCollapsed) {
            this.popupItem.paintContent(n, n2, n3, n4, graphics);
            return;
        }
        super.paintContent(n, n2, n3, n4, graphics);
    }
    
    protected final void layoutContent(final int n, final int n2, final int n3) {
        super.layoutContent(n, n2, n3);
        if (this.scrollPane != null) {
            return;
        }
        // While the popup is open, the outer size grows by the gap between list content and face
        // content. Example: list height 60, face 20, so height grows by 40.
        if (this.popup && !this.popupCollapsed) {
            this.width += this.collapsedWidth - this.contentWidth;
            this.height += this.collapsedHeight - this.contentHeight;
        }
    }
    
    protected final void sizeContent(final int n, final int n2, final int n3) {
        super.sizeContent(n, n2, n3);
        if (this.scrollPane != null) {
            return;
        }
        // The Container has already measured the children at this point; the code below resizes
        // the content to the face field and records the list's size.
        if (this.popup) {
            if (this.popupItem.image == null) {
                final ImageField popupItem = this.popupItem;
                // Built on first use and shared by all groups, filled with the arrowBackground of
                // the group that builds it.
                if (ChoiceGroup2.dropArrowImage == null) {
                    // small down arrow shown next to the collapsed popup
                    final Graphics graphics;
                    (graphics = (ChoiceGroup2.dropArrowImage = Image.createImage(9, 12)).getGraphics()).setColor(this.arrowBackground);
                    graphics.fillRect(0, 0, 10, 13);
                    graphics.setColor(0);
                    graphics.drawLine(0, 0, 9, 0);
                    graphics.drawLine(3, 3, 3, 9);
                    graphics.drawLine(4, 3, 4, 10);
                    graphics.drawLine(5, 3, 5, 9);
                    graphics.drawLine(2, 8, 6, 8);
                    graphics.drawLine(1, 7, 7, 7);
                }
                popupItem.setImage(ChoiceGroup2.dropArrowImage);
            }
            if (this.popupCollapsed) {
                // A collapsed face that has no text yet shows the first entry's text.
                if (this.popupItem.getText() == null && this.children.size() > 0) {
                    final ChoiceItem choiceItem = (ChoiceItem)this.children.get(0);
                    this.popupItem.setText(choiceItem.getText());
                }
                // Resets scrollMarker to the same value collapsePopup uses.
                this.scrollMarker = -9999;
            }
            else {
                // While open, records the list's content size before it is replaced by the field's
                // size below.
                this.collapsedWidth = this.contentWidth;
                this.collapsedHeight = this.contentHeight;
            }
            this.popupItem.getWidthForHeight(this.innerWidth, this.innerWidth, this.innerHeight);
            // contentHeight here is still the list's measured height, so expandedHeight is the
            // full open height.
            this.expandedHeight = this.contentHeight + this.innerGapA + this.innerGapB;
            if (!this.labelInline && this.label != null) {
                this.expandedHeight += ((TextItem)this.label).height + this.innerGapA;
            }
            // Width becomes the wider of list and field, while height always follows the field;
            // layoutContent adds the open-list difference back.
            if (this.popupItem.contentWidth > this.contentWidth) {
                this.contentWidth = this.popupItem.contentWidth;
            }
            this.contentHeight = this.popupItem.contentHeight;
        }
    }
    
    protected final void updateChildBounds(final BaseItem baseItem) {
        // While collapsed, the list children are not on screen, so the group reports its own
        // bounds to the parent instead of the child's.
        if (this.popup && this.popupCollapsed) {
            if (this.parent instanceof Container) {
                this.scrollMarker = -9999;
                ((Container)this.parent).updateChildBounds(this);
            }
        }
        else {
            super.updateChildBounds(baseItem);
        }
    }
    
    /**
     * No-op if already collapsed. Restores the parent's scroll from savedScroll and invalidates
     * layout so sizeContent switches back to the face size.
     */
    private void collapsePopup() {
        if (this.popupCollapsed) {
            return;
        }
        this.getScreen();
        this.popupCollapsed = true;
        this.scrollMarker = -9999;
        if (this.parent instanceof Container) {
            ((Container)this.parent).scrollTo(this.savedScroll, false);
        }
        this.layoutValid = false;
    }
    
    /**
     * No-op if already open. Saves the parent's scroll, focuses the current choice, and copies
     * that item's offsets and size into the scroll fields.
     */
    private void expandPopup() {
        if (!this.popupCollapsed) {
            return;
        }
        this.getScreen();
        // This array is built and never used; the okCommand and cancelCommand are handled
        // in handleCommand.
        final Command4[] commands = { Theme.okCommand, Theme.cancelCommand };
        if (this.parent instanceof Container) {
            this.savedScroll = ((Container)this.parent).getScrollOffset();
        }
        this.popupCollapsed = false;
        this.selectChildAt(this.exclusiveIndex);
        if (this.exclusiveIndex != -1) {
            final BaseItem baseItem = (BaseItem)this.children.get(this.exclusiveIndex);
            this.scrollOffset = baseItem.offsetY;
            this.scrollExtraB = baseItem.height;
            this.scrollMarker = baseItem.offsetX;
            this.scrollExtraA = baseItem.width;
        }
        this.layoutValid = false;
        // Height is set to the open size right away, before the next layout pass runs.
        this.height = this.expandedHeight;
    }
    
    protected final boolean pressAt(final int n, final int n2) {
        // Empty groups defer entirely to the container.
        if (this.children.size() == 0) {
            return super.pressAt(n, n2);
        }
        this.getScreen();
        final boolean softKey = PageScreen.isSoftKey(n, n2);
        // On a soft key, a list or collapsed popup with both a default command and a listener
        // forwards that command to the listener and takes focus.
        if (softKey && (!this.popup || this.popupCollapsed)) {
            final CommandTarget commandListener = this.commandListener;
            final CommandTarget listener = this.listener;
            if (this.defaultCommand != null && listener != null) {
                listener.onCommand(this.defaultCommand, this);
                this.enterFocus();
                return true;
            }
        }
        boolean b = false;
        // Plain lists and open popups let the container try the key first, for example to move
        // focus.
        if (!this.popup || !this.popupCollapsed) {
            b |= super.pressAt(n, n2);
        }
        if (!b) {
            final ChoiceItem choiceItem;
            final ChoiceItem choiceItem2 = choiceItem = (ChoiceItem)this.selectedChild;
            // If the container did not take the key: a soft key focuses a collapsed popup, or else
            // the focused item.
            if (this.popup && this.popupCollapsed && softKey) {
                this.enterFocus();
                return true;
            }
            if (softKey && choiceItem != null) {
                choiceItem2.enterFocus();
                return true;
            }
            // digit keys 1-9 pick the matching entry directly
            final int n3;
            // Example: key code 51 gives index 2, used only if at least 3 children exist.
            if (n >= 49 && n <= 57 && (n3 = n - 49) < this.children.size()) {
                final BaseItem baseItem;
                // Ignored for a collapsed popup, or when the target item has traversal 0.
                if (((this.popup && this.popupCollapsed) || (baseItem = (BaseItem)this.children.get(n3)).traversal == 0)) {
                    return b;
                }
                this.setSelectedIndex(n3, true);
                if (this.popup) {
                    this.collapsePopup();
                }
                // Implicit groups dispatch the stored select action, or the shared default command
                // when none is stored; other types report a state change.
                if (this.implicit) {
                    PageScreen pageScreen;
                    if ((pageScreen = this.getScreen()) != null) {
                        pageScreen.dispatchCommand((this.selectAction == null) ? ChoiceGroup.defaultSelectCommand : this.selectAction);
                    }
                }
                else {
                    this.notifyStateChanged();
                }
                this.enterFocus();
                b = true;
            }
        }
        return b;
    }
    
    protected final boolean acceptsDrag(final int n, final int n2) {
        // The collapsed face never accepts a drag; otherwise the container decides.
        if (this.popup && this.popupCollapsed) {
            return false;
        }
        return super.acceptsDrag(n, n2);
    }
    
    /**
     * For multiple groups, the default command always offers the opposite action: a selected item
     * offers deselect, an unselected item offers select.
     */
    private void updateItemState(final ChoiceItem choiceItem, final boolean b) {
        choiceItem.setSelected(b);
        if (this.multiple) {
            if (choiceItem.selected) {
                choiceItem.removeCommand(selectCommand);
                choiceItem.setDefaultCommand(deselectCommand);
            }
            else {
                choiceItem.removeCommand(deselectCommand);
                choiceItem.setDefaultCommand(selectCommand);
            }
        }
    }
    
    protected final boolean handleSelect(final int n, final int n2) {
        // Collapsed state is read before any change, so the popup toggle below acts on the state
        // at entry.
        final boolean b = this.popupCollapsed;
        this.getScreen();
        if (PageScreen.isSoftKey(n, n2)) {
            final ChoiceItem choiceItem = (ChoiceItem)this.selectedChild;
            boolean b2 = false;
            // Acts on the focused item unless the popup was collapsed at entry.
            if (choiceItem != null && (!this.popup || !b)) {
                if (this.multiple) {
                    this.updateItemState(choiceItem, !choiceItem.selected);
                    b2 = true;
                }
                else if (this.exclusiveIndex != this.selectedIndex) {
                    this.setSelectedIndex(this.selectedIndex, true);
                    b2 = true;
                }
                // Type 3 reports no state change here; if the item held focus, it leaves focus,
                // and implicit groups dispatch their select action.
                if (this.choiceType != 3) {
                    this.notifyStateChanged();
                }
                if (choiceItem.focused) {
                    choiceItem.exitFocus();
                    PageScreen pageScreen;
                    if (this.implicit && (pageScreen = this.getScreen()) != null) {
                        pageScreen.dispatchCommand((this.selectAction == null) ? ChoiceGroup.defaultSelectCommand : this.selectAction);
                        b2 = true;
                    }
                }
            }
            // A popup always toggles open or closed and reports the key as consumed.
            if (this.popup) {
                if (b) {
                    this.exitFocus();
                    this.expandPopup();
                }
                else {
                    this.collapsePopup();
                }
                b2 = true;
            }
            return b2;
        }
        return super.handleSelect(n, n2);
    }
    
    protected final boolean handlePointerDown(final int n, final int n2) {
        // Focus index is saved before the container may move focus for this tap.
        final int focusIndex = this.selectedIndex;
        final boolean handlePointerDown = super.handlePointerDown(n, n2);
        // a tap on the focused item acts like the fire key
        final boolean b = !((!handlePointerDown && !this.containsRelative(n - this.contentLeft, n2 - this.contentTop, this.selectedChild)) || (focusIndex != this.selectedIndex && this.scrollPane != null && !this.scrollPane.dragging));
        if (b) {
            this.pointerSelectPending = true;
            // Sends the same arguments to pressAt that handlePointerUp later sends to
            // handleSelect.
            return handlePointerDown | this.pressAt(0, 8);
        }
        return handlePointerDown;
    }
    
    protected final boolean handlePointerUp(final int n, final int n2) {
        // A release after more than 20 pixels of scrolling counts as a scroll, not a tap. Example:
        // start offset 100, now 125, difference 25, so the container handles it.
        if (Math.abs(this.getScrollOffset() - this.dragStartOffset) > 20) {
            return super.handlePointerUp(n, n2);
        }
        final boolean popupCollapsed = this.popupCollapsed;
        // Tapping a collapsed popup opens it only when the release lies inside it; a release
        // outside returns false.
        if (this.attached && this.popup && popupCollapsed) {
            if (this.containsPoint(n, n2)) {
                this.expandPopup();
                return true;
            }
            return false;
        }
        else {
            // A pending select goes first to drag scrolling and the scroll pane; only if neither
            // takes it and the release is still inside the focused child does it become a select.
            if (this.pointerSelectPending) {
                this.pointerSelectPending = false;
                boolean scrollBar;
                if (!(scrollBar = this.handleDragScroll(n2))) {
                    if (this.scrollPane != null) {
                        scrollBar = this.scrollPane.handlePointerUp(n, n2 - this.contentTop);
                    }
                    if (!scrollBar && this.containsRelative(n - this.contentLeft, n2 - this.contentTop, this.selectedChild)) {
                        scrollBar = this.handleSelect(0, 8);
                    }
                }
                if (scrollBar) {
                    return true;
                }
            }
            boolean handlePointerUp;
            // A release nobody handled while the popup is open closes the popup.
            if (!(handlePointerUp = super.handlePointerUp(n, n2)) && this.popup && !popupCollapsed) {
                this.collapsePopup();
                handlePointerUp = true;
            }
            return handlePointerUp;
        }
    }
    
    public final boolean hitsContent(final int n, final int n2) {
        // While open, only the rectangle at the content origin sized by collapsedWidth and
        // collapsedHeight counts as content; bounds are inclusive.
        if (this.popup && !this.popupCollapsed) {
            if (n2 < this.contentTop || n2 > this.contentTop + this.collapsedHeight) {
                return false;
            }
            if (n < this.contentLeft || n > this.contentLeft + this.collapsedWidth) {
                return false;
            }
            return true;
        }
        return super.hitsContent(n, n2);
    }
    
    public final boolean containsPoint(final int n, final int n2) {
        // While open, the bounds extend beyond width and height by the list-minus-field
        // difference, matching layoutContent's growth.
        if (this.popup && !this.popupCollapsed) {
            if (n2 < 0 || n2 > this.height + (this.collapsedHeight - this.contentHeight)) {
                return false;
            }
            if (n < 0 || n > this.width + (this.collapsedWidth - this.contentWidth)) {
                return false;
            }
            return true;
        }
        return super.containsPoint(n, n2);
    }
    
    protected final void storeSelectAction(final Command4 selectAction) {
        this.selectAction = selectAction;
    }
    
    /**
     * Removes the select-type commands that may already be installed before adding the new one, so
     * only one remains. The new command also becomes selectAction, and commands route back to this
     * group.
     */
    public final void setDefaultCommand(final Command4 command3) {
        if (this.choiceType == 2) {
            this.removeCommand(ChoiceGroup2.selectCommand);
        }
        else {
            this.removeCommand(ChoiceGroup.defaultSelectCommand);
            if (this.selectAction != null) {
                this.removeCommand(this.selectAction);
            }
        }
        this.addCommand(command3);
        final Command4 command4;
        this.defaultCommand = (command4 = command3);
        this.selectAction = command4;
        this.commandListener = this;
    }
    
    public final void resetStyle(final PropertyMap propertyMap) {
        // A collapsed popup restyles its face, while an open one is closed first. Commands are
        // released from the screen, the label gets the panel style at property key 3 or
        // Theme.defaultPanel, and the group is marked not attached.
        if (this.popup) {
            if (this.popupCollapsed) {
                this.popupItem.applyStyle(propertyMap);
            }
            else {
                this.collapsePopup();
            }
            this.applyStyle(propertyMap);
            final PageScreen screen;
            if ((screen = this.getScreen()) != null) {
                screen.releaseCommands(this);
            }
            PropertyMap defaultPanel = null;
            if (propertyMap != null) {
                defaultPanel = (PropertyMap)propertyMap.getObject(3);
            }
            if (defaultPanel == null) {
                defaultPanel = Theme.defaultPanel;
            }
            if (this.label != null && defaultPanel != null && this.label.style != defaultPanel) {
                this.label.applyStyle(defaultPanel);
            }
            this.attached = false;
        }
        else {
            super.resetStyle(propertyMap);
        }
    }
    
    public final PropertyMap setStyle(PropertyMap defaultStyle, final int n) {
        // Only a collapsed popup takes this path: it uses the focused style if one exists, styles
        // face and group, gathers commands, and marks itself attached.
        if (!this.popup || !this.popupCollapsed) {
            return super.setStyle(defaultStyle, n);
        }
        if (this.focusedStyle != null) {
            defaultStyle = this.focusedStyle;
        }
        final PropertyMap style = this.style;
        this.popupItem.applyStyle(defaultStyle);
        this.applyStyle(defaultStyle);
        this.collectCommands();
        PropertyMap defaultStyle2;
        // The label's current style is saved in defaultStyle before the style from property key 3
        // replaces it.
        if (this.label != null && (defaultStyle2 = (PropertyMap)defaultStyle.getObject(3)) != null) {
            this.defaultStyle = this.label.style;
            this.label.applyStyle(defaultStyle2);
        }
        this.attached = true;
        // Returns the style that was in force before this call.
        return style;
    }
    
    public final void applyStyle(final PropertyMap propertyMap, final boolean b) {
        super.applyStyle(propertyMap, b);
        if (this.popup && this.popupItem != null) {
            this.popupItem.applyStyle(propertyMap);
        }
        // The face image may come from the path at property key 13; if loading fails, the face
        // keeps no image and sizeContent later installs the drop arrow.
        if (this.popup && this.popupItem.image == null) {
            final String string;
            if ((string = propertyMap.getString(13)) != null) {
                final ImageField imageField = this.popupItem;
                final String name = string;
                final ImageField imageField2 = imageField;
                try {
                    Image image;
                    if ((image = Theme.loadImage(name)) != null) {
                        imageField2.setImage(image);
                    }
                }
                catch (IOException ex) {}
            }
            // Type 1 groups without a scroll pane get their default command once, preferring a
            // stored select action.
            if (!this.defaultCommandSet && this.choiceType == 1 && this.scrollPane == null) {
                if (this.selectAction != null) {
                    this.setDefaultCommand(this.selectAction);
                }
                else {
                    this.setDefaultCommand(ChoiceGroup.defaultSelectCommand);
                }
                this.defaultCommandSet = true;
            }
        }
        if (this.choiceType == 2) {
            final String string2;
            // Labels are compared by reference, so setLabel runs only when Translations returns a
            // different String object.
            if ((string2 = Translations.getString(607)) != ChoiceGroup2.selectCommand.getLabel()) {
                ChoiceGroup2.selectCommand.setLabel(string2);
            }
            final String string3;
            if ((string3 = Translations.getString(614)) != ChoiceGroup2.deselectCommand.getLabel()) {
                ChoiceGroup2.deselectCommand.setLabel(string3);
            }
        }
        else if ((this.choiceType == 1 || this.choiceType == 4) && this.scrollPane == null) {
            final String string4;
            if ((string4 = Translations.getString(610)) != ChoiceGroup.defaultSelectCommand.getLabel()) {
                ChoiceGroup.defaultSelectCommand.setLabel(string4);
            }
            this.setDefaultCommand(ChoiceGroup.defaultSelectCommand);
        }
        this.commandListener = this;
        this.refreshStyle(propertyMap, true);
    }
    
    public final void refreshStyle(final PropertyMap propertyMap, final boolean b) {
        // The face field is refreshed only when b is false; with b true it was already styled in
        // applyStyle.
        super.refreshStyle(propertyMap, b);
        if (!b && this.popup && this.popupItem != null) {
            this.popupItem.refreshStyle(propertyMap, b);
        }
        if (this.popup) {
            final Image image = this.popupItem.image;
        }
    }
    
    public final void onCommand(final Command4 command3, final BaseItem baseItem) {
        // Only commands from this group or one of its own children are handled; others are
        // dropped.
        if (baseItem == this || this.children.contains(baseItem)) {
            this.dispatchCommand(command3);
        }
    }
    
    protected final boolean dispatchCommand(final Command4 command3) {
        if (this.popup && !this.popupCollapsed) {
            // In an open popup, OK commits the focused item and reports a change before closing;
            // Cancel just closes.
            if (command3 == Theme.okCommand) {
                final ChoiceItem choiceItem;
                if ((choiceItem = (ChoiceItem)this.selectedChild) != null) {
                    this.setSelectedIndex(this.selectedIndex, true);
                    this.notifyStateChanged();
                }
                this.collapsePopup();
                return true;
            }
            if (command3 == Theme.cancelCommand) {
                this.collapsePopup();
                return true;
            }
        }
        if (this.choiceType == 1 && command3 == ChoiceGroup.defaultSelectCommand && this.children.size() > 0) {
            // The default command in an exclusive list cycles the selection forward. For example,
            // with 3 entries index 2 wraps to 0. With no entries, this step is skipped.
            this.setSelectedIndex((this.getSelectedIndex() + 1) % this.children.size(), true);
            this.notifyStateChanged();
            this.repaint();
            return true;
        }
        // Deselect acts on the focused item; for single-choice groups setSelectedIndex ignores
        // false, so the only visible effect is the notification.
        if (command3 != ChoiceGroup.defaultSelectCommand && command3 != ChoiceGroup2.selectCommand && command3 != this.selectAction) {
            if (command3 == ChoiceGroup2.deselectCommand) {
                if (this.selectedIndex != -1) {
                    this.setSelectedIndex(this.selectedIndex, false);
                    if (this.choiceType != 3 && (!this.popup || this.popupCollapsed)) {
                        this.notifyStateChanged();
                    }
                    return true;
                }
            }
            else if (this.listener != null && this.listener != this) {
                this.listener.onCommand(command3, this);
                return true;
            }
        }
        else {
            // Select-type commands commit the focused item; a popup then toggles. Implicit groups
            // return false, all others true.
            if (this.selectedIndex != -1) {
                this.setSelectedIndex(this.selectedIndex, true);
                if (this.choiceType != 3 && (!this.popup || this.popupCollapsed)) {
                    this.notifyStateChanged();
                }
                if (this.popup) {
                    if (this.popupCollapsed) {
                        this.expandPopup();
                    }
                    else {
                        this.collapsePopup();
                    }
                    this.repaint();
                }
                return !this.implicit;
            }
            // With nothing focused, a collapsed popup simply opens.
            if (this.popup && this.popupCollapsed) {
                this.expandPopup();
                return true;
            }
        }
        return super.dispatchCommand(command3);
    }
    
    public final void setListener(final CommandTarget listener) {
        this.listener = listener;
    }
    
    public final int getType() {
        return this.choiceType;
    }
}
