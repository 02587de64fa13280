/*
 * Draws one entry of a choice group as an ImageField plus a state icon: radio style for type 1 and
 * check box for type 2, placed before or after the text. sizeContent reserves room for the widest
 * icon and aligns icon and text vertically; paintContent draws the icon and shifts the text;
 * setSelected swaps which icon is current. Check-box icons may come from style paths; otherwise
 * shared default icons are drawn once in the foreground color.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends ImageField
{
    /**
     * Default icons, drawn lazily once and shared by every item, colored with the foreground of
     * the first item that needs each one.
     */
    private static Image radioSelectedIcon;
    private static Image radioIcon;
    private static Image checkSelectedIcon;
    private static Image checkIcon;
    private boolean multiple;
    private Image selectedImage;
    private Image unselectedImage;
    public boolean selected;
    /**
     * Icon painted now; kept matching selected by setSelected and at the end of sizeContent.
     */
    private Image currentImage;
    /**
     * Widest icon width plus innerGapB; text is measured and drawn in the width left over.
     */
    private int iconSpace;
    /**
     * Added to y for the text in paintContent when the icon is taller; textYOffset is added to y
     * for the icon when the text is taller.
     */
    private int iconYOffset;
    public boolean showIcon;
    private int choiceType;
    private int foreground;
    /**
     * Set when the style names "none" for that icon, so no default is drawn and no width is
     * reserved for it.
     */
    private boolean noUnselectedImage;
    private boolean noSelectedImage;
    private int textYOffset;
    /**
     * True when style property key 421 equals 1; the icon is then drawn at the right edge.
     */
    private boolean imageOnRight;
    
    public ChoiceItem(final String s, final Image image, final int choiceType, final PropertyMap propertyMap) {
        super(s, image, propertyMap);
        this.choiceType = choiceType;
        // Only types 1 and 2 show an icon; other types size and paint as a plain ImageField.
        this.showIcon = (choiceType == 1 || choiceType == 2);
        this.multiple = (choiceType == 2);
        this.traversal = 3;
    }
    
    protected final void sizeContent(final int n, final int n2, final int n3) {
        if (!this.showIcon) {
            super.sizeContent(n, n2, n3);
            return;
        }
        // Missing icons fall back to the shared defaults unless the style suppressed them.
        if (this.selectedImage == null && !this.noSelectedImage) {
            Image selectedImage = null;
            if (this.multiple) {
                if (ChoiceItem.checkSelectedIcon == null) {
                    final Graphics graphics;
                    (graphics = (ChoiceItem.checkSelectedIcon = Image.createImage(12, 12)).getGraphics()).setColor(this.foreground);
                    graphics.drawRect(0, 0, 11, 11);
                    graphics.drawRect(1, 1, 9, 9);
                    graphics.drawLine(0, 0, 11, 11);
                    graphics.drawLine(11, 0, 0, 11);
                }
                selectedImage = ChoiceItem.checkSelectedIcon;
            }
            else {
                if (ChoiceItem.radioSelectedIcon == null) {
                    final Graphics graphics;
                    (graphics = (ChoiceItem.radioSelectedIcon = Image.createImage(11, 11)).getGraphics()).setColor(this.foreground);
                    graphics.fillRect(0, 0, 12, 12);
                    graphics.setColor(16777215);
                    graphics.fillArc(1, 1, 9, 9, 0, 360);
                    graphics.setColor(this.foreground);
                    graphics.fillArc(3, 3, 5, 5, 0, 360);
                }
                selectedImage = ChoiceItem.radioSelectedIcon;
            }
            this.selectedImage = selectedImage;
        }
        if (this.unselectedImage == null && !this.noUnselectedImage) {
            Image unselectedImage = null;
            if (this.multiple) {
                if (ChoiceItem.checkIcon == null) {
                    final Graphics graphics2;
                    (graphics2 = (ChoiceItem.checkIcon = Image.createImage(12, 12)).getGraphics()).setColor(this.foreground);
                    graphics2.drawRect(0, 0, 11, 11);
                    graphics2.drawRect(1, 1, 9, 9);
                }
                unselectedImage = ChoiceItem.checkIcon;
            }
            else {
                if (ChoiceItem.radioIcon == null) {
                    final Graphics graphics2;
                    (graphics2 = (ChoiceItem.radioIcon = Image.createImage(11, 11)).getGraphics()).setColor(this.foreground);
                    graphics2.fillRect(0, 0, 12, 12);
                    graphics2.setColor(16777215);
                    graphics2.fillArc(1, 1, 9, 9, 0, 360);
                }
                unselectedImage = ChoiceItem.radioIcon;
            }
            this.unselectedImage = unselectedImage;
        }
        // Example: selected 12 wide, unselected 12, innerGapB 4 gives iconSpace 16.
        int n4 = (this.selectedImage == null) ? 0 : this.selectedImage.getWidth();
        if (!this.noUnselectedImage && this.unselectedImage.getWidth() > n4) {
            n4 = this.unselectedImage.getWidth();
        }
        final int iconSpace = (this.iconSpace = n4 + this.innerGapB);
        int n5 = (this.selectedImage == null) ? 0 : this.selectedImage.getHeight();
        if (!this.noUnselectedImage && this.unselectedImage.getHeight() > n5) {
            n5 = this.unselectedImage.getHeight();
        }
        // Text gets the available widths minus the icon space; the icon width is added back
        // afterwards.
        super.sizeContent(n - iconSpace, n2 - iconSpace, n3);
        this.contentWidth += iconSpace;
        // Icon taller than text: height becomes the icon height and the text moves down. Example:
        // icon 12, text 8, both 0x30 bits set gives an offset of 2; only 0x20 gives 4; otherwise
        // 0.
        if (this.contentHeight < n5) {
            this.textYOffset = 0;
            if ((this.layout & 0x30) == 0x30) {
                this.iconYOffset = (n5 - this.contentHeight) / 2;
            }
            else if ((this.layout & 0x20) == 0x20) {
                this.iconYOffset = n5 - this.contentHeight;
            }
            else {
                this.iconYOffset = 0;
            }
            this.contentHeight = n5;
        }
        else {
            // Text taller than or as tall as the icon: the icon moves down by the same rule and
            // the text stays put.
            if ((this.layout & 0x30) == 0x30) {
                this.textYOffset = (this.contentHeight - n5) / 2;
            }
            else if ((this.layout & 0x20) == 0x20) {
                this.textYOffset = this.contentHeight - n5;
            }
            else {
                this.textYOffset = 0;
            }
            this.iconYOffset = 0;
        }
        // Chosen after both icons are resolved, so the first paint shows the right state.
        if (this.selected) {
            this.currentImage = this.selectedImage;
        }
        else {
            this.currentImage = this.unselectedImage;
        }
    }
    
    /**
     * Contributes only the item's own commands, if any; nothing is inherited from other items.
     */
    protected final void collectCommandsInto(final ObjectList list) {
        if (super.commands != null) {
            list.addAll(super.commands);
        }
    }
    
    public final void paintContent(int x, int y, int leftX, int rightX, final Graphics graphics) {
        if (this.showIcon) {
            int iconX = x;
            final int iconY = y + this.textYOffset;
            // Icon on the right: the right limit is pulled in by iconSpace plus innerGapB, and the
            // icon is drawn at that edge; otherwise the text starts after the icon.
            if (this.imageOnRight) {
                iconX = (rightX -= this.iconSpace + this.innerGapB);
            }
            else {
                x += this.iconSpace;
                leftX += this.iconSpace;
            }
            if (this.currentImage != null) {
                // Anchor 20 is TOP|LEFT in the MIDP Graphics constants.
                graphics.drawImage(this.currentImage, iconX, iconY, 20);
            }
            y += this.iconYOffset;
        }
        super.paintContent(x, y, leftX, rightX, graphics);
    }
    
    public final void applyStyle(final PropertyMap propertyMap) {
        super.applyStyle(propertyMap);
        if (this.showIcon) {
            PropertyMap style = null;
            if (super.parent != null) {
                style = super.parent.style;
            }
            // Check-box icon paths come from property keys 9 and 10, falling back to the parent's
            // style; "none" suppresses the icon.
            if (this.choiceType == 2) {
                String string;
                if ((string = propertyMap.getString(9)) == null && style != null) {
                    string = style.getString(9);
                }
                if ("none".equals(string)) {
                    this.noSelectedImage = true;
                }
                else {
                    this.loadIcon(string, false);
                }
            }
            if (this.choiceType == 2) {
                String string2;
                if ((string2 = propertyMap.getString(10)) == null && style != null) {
                    string2 = style.getString(10);
                }
                if ("none".equals(string2)) {
                    this.noUnselectedImage = true;
                }
                else {
                    this.loadIcon(string2, true);
                }
            }
            // Read after icon loading; sizeContent uses it later when drawing default icons.
            this.foreground = propertyMap.getColor();
        }
        final Integer integer;
        if ((integer = propertyMap.getInteger(421)) != null) {
            this.imageOnRight = (integer.intValue() == 1);
        }
    }
    
    /**
     * A null path leaves the icon unchanged, and an IOException leaves the previous image in
     * place; b picks the unselected slot.
     */
    private void loadIcon(final String s, final boolean b) {
        if (s == null) {
            return;
        }
        try {
            if (b) {
                this.unselectedImage = Theme.loadImage(s);
                return;
            }
            this.selectedImage = Theme.loadImage(s);
            return;
        }
        catch (IOException ex) {}
    }
    
    public final void setSelected(final boolean b) {
        // Unchanged state returns early, so currentImage is not reassigned.
        if (b == this.selected) {
            return;
        }
        this.selected = b;
        if (b) {
            this.currentImage = this.selectedImage;
            return;
        }
        this.currentImage = this.unselectedImage;
    }
    
    public final void toggle() {
        this.setSelected(!this.selected);
    }
    
    /**
     * Copies only the vertical offset from the given item.
     */
    public final void copyLayoutFrom(final BaseItem baseItem) {
        super.offsetY = baseItem.offsetY;
    }
}
