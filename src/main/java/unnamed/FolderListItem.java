package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row in a list of folders and folder metadata.
 */
public final class FolderListItem extends BaseRow implements CommandTarget
{
    /** Item from node list. */
    private FolderEntry2 item;
    /**
     * The commands are static and shared by every row, and type 8 makes them a row's default
     * command.
     */
    private static Command4 checkCommand=new Command4(Translations.getString(306), 8, 100);
    private static Command4 uncheckCommand=new Command4(Translations.getString(334), 8, 101);

    /** Displayed label text. */
    private String label;
    /** Folder Icon. */
    private Image icon;
    /** Checkbox Icon. */
    private Image checkbox;
    /** Item count.*/
    private int count = 0;
    /** Hierarchy nesting level. */
    private int nest = 0;
    /** Count reporting flag.*/
    private boolean countUnread = false;

    /**
     * Shared by all rows; the last call to sizeContent sets it for every row.
     */
    private static int itemWidth = 1000;
    private static int itemHeight = 24;

    private static int gap = 5;  // gap between cell elements
    private static int checkWidth = 0;
    private static int iconWidth = 0;

    private int labelWidth = 0;

    // drawing pos'
    private int x2;
    private int x3;
    private int x4;
    private int ww;
    private int x5;

    private static Image closedFolder;
    private static Image openFolder;
    private static Image inbox;
    private static Image outbox;
    private static Image drafts;
    private static Image deleted;
    private static Image sent;
    private static Image checkedFocused;
    private static Image uncheckedFocused;

    private String countDisplay;

    /** Whether the shared images are loaded. */
    private static boolean imagesLoaded;

    private boolean checkable = false;
    private boolean checked = false;
    private boolean useDefaultFont = true; // use default font

    public FolderListItem(FolderHolder entry, int nest, boolean checkable, PropertyMap style)
    {
        super("", style);

        // Images are loaded once for all rows; a load that fails leaves that image null.
        if (!imagesLoaded)
        {
            try { closedFolder = Image.createImage("/folder_closed_icon.png"); } catch (IOException ex) { }
            try { openFolder = Image.createImage("/folder_open_icon.png"); } catch (IOException ex) { }
            try { inbox = Image.createImage("/fld_med_inbox.png"); } catch (IOException ex) { }
            try { outbox = Image.createImage("/fld_med_outbox.png"); } catch (IOException ex) { }
            try { drafts = Image.createImage("/fld_med_drafts.png"); } catch (IOException ex) { }
            try { deleted = Image.createImage("/fld_med_deleted.png"); } catch (IOException ex) { }
            try { sent = Image.createImage("/fld_med_sent.png"); } catch (IOException ex) { }
            try { checkedFocused = Image.createImage("/checkbox_unfocused_checked.png"); } catch (IOException ex) {Log.errorWithCause("Loading checked-unfocused icon",ex);}
            try { uncheckedFocused = Image.createImage("/checkbox_unfocused_unchecked.png"); } catch (IOException ex) { Log.errorWithCause("Loading unchecked-unfocused icon", ex);}
            imagesLoaded = true;
        }

        this.checkable = checkable;

        // Caps nesting at 9, matching the ninths of spare width used for indent in paint.
        this.nest = Math.min(nest, 9);
        this.label = entry.folder.name;
        this.checkbox = this.getCheckboxIcon();

        countDisplay ="";
    }

    private Image getCheckboxIcon()
    {
        return checked ? checkedFocused : uncheckedFocused ;
    }

    public final void releaseResources()
    {
        super.releaseResources();

        // Clears the shared images, so the next row that is built loads them again.
        imagesLoaded = false;
        closedFolder= openFolder = inbox = outbox = drafts = deleted = sent = checkedFocused = uncheckedFocused = null;
    }

    public final void onCommand(Command4 cmd, BaseItem item)
    {
        if(item instanceof FolderListItem && item==this) {
            FolderListItem i=(FolderListItem)item;
            if(cmd== checkCommand) {
                i.checked = true;
                this.removeCommand(checkCommand);
                this.setDefaultCommand(uncheckCommand);
                i.getItem().setSelected(true);
            } else if(cmd== uncheckCommand) {
                // Special folders cannot be unchecked, matching isSelected, which always reports
                // them as selected.
                if (!this.item.isSpecialFolder()) {
                    i.checked = false;
                    this.removeCommand(uncheckCommand);
                    this.setDefaultCommand(checkCommand);
                    i.getItem().setSelected(false);
                }
            }
        }
    }

    public final void sizeContent(int containerWidth, int containerHeight, int textLineHeight)
    {
        super.sizeContent(containerWidth, containerHeight, textLineHeight);
        // Stores the height, not the width, as the item width.
        itemWidth = containerHeight;
    }

    protected final int preferredWidth()
    {
        return itemWidth;
    }

    protected final int preferredHeight()
    {
        return itemHeight;
    }

    protected final void paint(Graphics gc, int width, int height)
    {
        // icon is set only by setItem, so painting before setItem throws NullPointerException.
        iconWidth = this.icon.getWidth();
        checkWidth = this.checkbox.getWidth();

        // indent left edge of checkbox/icon according to level
        int indent = (width - 128) / 9 * this.nest;

        if (!this.useDefaultFont) {
            gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
            gc.setColor(0xa0a0a0);
        }

        this.labelWidth = gc.getFont().stringWidth(this.label);
        if (!StringUtil3.isWhitespaceOnly(this.countDisplay)) {
            gc.getFont().stringWidth(this.countDisplay);
        }

        // checkbox center, icon center, label and count positions
        this.x2 = indent + checkWidth / 2;
        int iconLeft = indent;
        if (this.checkable) {
            iconLeft = indent + (checkWidth + gap);
        }
        this.x3 = iconLeft + iconWidth / 2;
        this.x4 = iconLeft + iconWidth + gap;
        this.ww = width - this.x4;
        this.x5 = this.x4 + this.labelWidth + gap;

        if (this.checkable) {
            gc.drawImage(this.getCheckboxIcon(), this.x2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        gc.drawImage(this.icon, this.x3, height / 2, Graphics.VCENTER | Graphics.HCENTER);

        // use a smaller font, then truncate the label if it is still too wide
        if (this.labelWidth > this.ww) {
            gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.labelWidth = gc.getFont().stringWidth(this.label);
        }
        if (this.labelWidth > this.ww) {
            // Room for the ellipsis is reserved first so that the cut label plus "…" fits in ww.
            this.ww -= gc.getFont().stringWidth("\u2026");
            while ((this.labelWidth = gc.getFont().stringWidth(this.label)) > this.ww) {
                // The label is cut for good, so later paints start from the already shortened
                // text.
                this.label = this.label.substring(0, this.label.length() - 1);
            }
            this.label = this.label + "\u2026";
        }

        gc.setColor(this.style.getColor());
        gc.drawString(this.label, this.x4, (height / 2) - (gc.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT );
        if (this.countUnread && !StringUtil3.isWhitespaceOnly(this.countDisplay)) {
            gc.drawString(this.countDisplay, this.x5, (height / 2) - (gc.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Gets the item from the list.
     * @return item
     */
    public final FolderEntry2 getItem()
    {
        return this.item;
    }

    /**
     * Sets the item for the list.
     * @param item item to be displayed
     */
    public final void setItem(FolderEntry2 item)
    {
        this.item = item;
        // checked starts from the stored selection, which is always true for a special folder.
        this.checked = this.item.isSelected();

        // folder types: 2 inbox, 6 outbox, 3 drafts, 4 deleted, 5 sent
        this.icon = (item.node.folder.type  == 2) ? inbox   :
                    (item.node.folder.type  == 6) ? outbox  :
                    (item.node.folder.type  == 3) ? drafts  :
                    (item.node.folder.type  == 4) ? deleted :
                    (item.node.folder.type  == 5) ? sent    :
                    item.isSelected() ? openFolder : closedFolder;

        // Draw count for Inbox only
        this.countUnread = (item.node.folder.type == 2);
        {
            // Display count
            int localCount = MailStoreFactory.getUnseenCount(this.item.node.folder);
            // count starts at 0, so an unseen count of 0 leaves countDisplay empty and shows
            // nothing.
            if (this.count != localCount && this.countUnread ) {
                this.count = localCount;
                this.countDisplay = localCount > 0 ? "(" + String.valueOf(localCount) + ")" : "";
            }
        }

        // Only checkable rows toggle on tap; other rows keep any default command set by the view.
        if (this.checkable) {
            this.setDefaultCommand(this.checked ? uncheckCommand : checkCommand);
            this.setCommandListener(this);
        }
    }

    /**
     * Draws this entry greyed; the argument is not used.
     */
    public final void setGrayed(boolean greyed)
    {
        this.useDefaultFont = false;
    }

    protected final void pointerReleased(int x, int y)
    {
        // The listener receives the tap only when a default command exists; commandListener must
        // then be set.
        if (getDefaultCommand() != null) {
            commandListener.onCommand(getDefaultCommand(), this);
            repaintPending = true;
        }
    }
}
