/*
 * Renders one mail message as a list row by painting it into an off-screen image and caching that
 * image per row. bindMessage derives the date, sender-or-recipient and subject texts from a
 * Message. applyStyle sets the per-row color and, on its first run for the class, loads the shared
 * fonts and icons from the attribute map. paint calls renderImage, which recomputes the layout
 * positions when the size changes, then returns this row's cached image or draws a new one into a
 * shared cache of at most 10 entries. Fonts, icons, layout positions and the cache are static, so
 * whichever row was last laid out at a new size sets the positions every row draws with.
 */
package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRowRenderer extends BaseRow
{
    /**
     * Gap in pixels between columns, recomputed by renderImage: a third of the icon width in wide
     * layout and half of it in narrow layout, so a 24-pixel icon gives 8 or 12.
     */
    private static int spacing;

    /**
     * Column widths from the last layout; a fromWidth or subjectWidth of zero makes renderImage
     * return null instead of drawing.
     */
    private static int iconWidth = 0;
    private static int dateWidth = 0;
    private static int fromWidth = 0;
    private static int subjectWidth = 0;

    // precalculated positions of various row parts
    private static int iconX = 0;
    private static int iconY = 0;
    private static int dateX = 0;
    private static int dateY = 0;
    private static int fromX = 0;
    private static int fromY = 0;
    private static int subjectX = 0;
    private static int subjectY = 0;
    /**
     * The attachment, priority and flag positions are centers for images drawn with
     * VCENTER|HCENTER and are set only by the wide layout; the date, from and subject positions
     * are top-left text anchors.
     */
    private static int attachmentX = 0;
    private static int attachmentY = 0;
    private static int priorityX = 0;
    private static int priorityY = 0;
    private static int flagX = 0;
    private static int flagY = 0;

    /**
     * Set on the Graphics before anything is drawn, so the strings are drawn in this color; the
     * image itself starts transparent and is never filled.
     */
    private int backgroundColor;

    /**
     * Stays null until the first applyStyle call; once it is non-null, later applyStyle calls skip
     * reloading the fonts and icons.
     */
    private static Font normalFont = null;
    private static Font boldFont = null;

    /**
     * Each icon is loaded from the path in its attribute and stays null if that attribute is
     * absent or the load fails.
     */
    private static Image unreadIcon = null;
    private static Image readIcon = null;
    private static Image flaggedIcon = null;
    private static Image flaggedCompleteIcon = null;
    private static Image meetingRequestIcon = null;
    private static Image attachmentIcon = null;
    private static Image priorityHighIcon = null;
    private static Image priorityLowIcon = null;
    private static Image checkedIcon = null;
    private static Image uncheckedIcon = null;

    /**
     * Reported as the preferred width; it is zero until onWidthChanged supplies a value.
     */
    private int rowWidth = 0;
    /**
     * Size of the last renderImage call; zero means the row has not been laid out, and renderImage
     * redoes the layout whenever it is called with a different size.
     */
    private int cachedHeight = 0;
    private int cachedWidth = 0;
    /**
     * Flag bits captured at bind time, which bindMessage compares to decide whether the message
     * changed.
     */
    private int messageVersion = 0;
    private boolean wideLayout;
    /**
     * When true, the icon column shows the checked or unchecked icon for the selection state
     * instead of the read state.
     */
    private boolean checkable = false;

    private Message message;

    private String dateFormat;
    private String dateText;
    private String fromText;
    /**
     * Truncated forms of the texts; null means renderImage truncates them again at its next draw,
     * and it sets them to null whenever the size changes.
     */
    private String fromDisplay;
    private String subjectText;
    private String subjectDisplay;

    private boolean selected;

    /**
     * Each entry is a two-element array {row, image}, with at most one entry per row and at most
     * 10 entries in all; every access synchronizes on the vector because all rows share it.
     */
    private static Vector imageCache = new Vector();

    /**
     * Drops every cached image, so each row draws itself again at its next paint.
     */
    public static void clearCache()
    {
        synchronized(imageCache) {
            imageCache.removeAllElements();
        }
    }

    public final String toString()
    {
        // Needs a bound message; the row's text form is the message uid.
        return String.valueOf(message.getUid());
    }

    // ---

    /**
     * A Row that displays in 2 different layout modes.
     */

    public ImageRowRenderer(String dateFormat, boolean wideLayout, boolean checkable,
                            PropertyMap attributes)
    {
        // The base row gets an empty label; the visible text comes from the bound message.
        super("", attributes);

        this.wideLayout = wideLayout;
        this.dateFormat = dateFormat;
        this.checkable = checkable;

        // The color is applied on every call, but fonts and icons only on the first call for the
        // whole class.
        applyStyle(attributes);
    }

    // ---

    public final void applyStyle(PropertyMap attributes)
    {
        super.applyStyle(attributes);

        final int backColor = attributes.getColor();

        // isRendered calls renderImage(0, 0); when a size was cached, the mismatch clears the
        // truncated texts and this row's image and zeroes the cached size, so the next paint draws
        // again in the new color.
        if(this.backgroundColor != backColor) {
            this.backgroundColor = backColor;
            isRendered();
        }

        // Fonts and icons are static, so only the first row to reach this point has its attributes
        // used for them.
        if(normalFont != null) {
            // Already initialized, don't bother reinitializing.
            return;
        }

        if(attributes.getFont() != null) {
            // Font was explicitly set.
            normalFont = attributes.getFont();
        }

        if(normalFont == null) {
            // No explicitly set font, fall back to the default font.
            normalFont = Font.getDefaultFont();
        }

        // The base font's face, style and size are the defaults, and unrecognized attribute values
        // keep them; for example, "large" with no style attribute keeps the base style at
        // SIZE_LARGE.
        int style = normalFont.getStyle();
        int size = normalFont.getSize();
        int face = normalFont.getFace();

        // Normal font style.
        if(attributes.getString(32738) != null) {
        	final String fontStyle = attributes.getString(32738);
            if(fontStyle.equals("plain")) {
                style = Font.STYLE_PLAIN;
            } else if(fontStyle.equals("italic")) {
                style = Font.STYLE_ITALIC;
            } else if(fontStyle.equals("bold")) {
                style = Font.STYLE_BOLD;
            }
        }

        // Check for explicit size.
        if(attributes.getString(32725) != null) {
        	final String fontSize = attributes.getString(32725);
            if(fontSize.equals("small")) {
                size = Font.SIZE_SMALL;
            } else if(fontSize.equals("medium")) {
                size = Font.SIZE_MEDIUM;
            } else if(fontSize.equals("large")) {
                size = Font.SIZE_LARGE;
            }
        }

        normalFont = Font.getFont(face, style, size);

        // Bold font must have the same size
        style = normalFont.getStyle();

        // Only face and size carry over to the second font; without this attribute, boldFont takes
        // the normal font's style.
        if(attributes.getString(32727) != null) {
            final String fontStyle = attributes.getString(32727);
            if(fontStyle.equals("plain")) {
                style = Font.STYLE_PLAIN;
            } else if(fontStyle.equals("italic")) {
                style = Font.STYLE_ITALIC;
            } else if(fontStyle.equals("bold")) {
                style = Font.STYLE_BOLD;
            }
        }

        boldFont = Font.getFont(face, style, size);


        // Icons.
        if(attributes.getString(32728) != null) {
            // A failed load is logged and leaves the icon unchanged, which on this first run means
            // null.
            try {
                unreadIcon = Image.createImage(attributes.getString(32728));
            } catch (IOException e) {
                Log.errorWithCause("Loading unreadMessage icon", e);
            }
        }

        if(attributes.getString(32724) != null) {
            try {
                readIcon = Image.createImage(attributes.getString(32724));
            } catch (IOException e) {
                Log.errorWithCause("Loading readMessage icon", e);
            }
        }

        if(attributes.getString(32714) != null) {
            try {
                flaggedIcon = Image.createImage(attributes.getString(32714));
            } catch (IOException e) {
                Log.errorWithCause("Loading flagged icon", e);
            }
        }

        if(attributes.getString(32719) != null) {
            try {
                flaggedCompleteIcon = Image.createImage(attributes.getString(32719));
            } catch (IOException e) {
                Log.errorWithCause("Loading flagged complete icon", e);
            }
        }

        if(attributes.getString(32741) != null) {
            try {
                meetingRequestIcon = Image.createImage(attributes.getString(32741));
            } catch (IOException e) {
                Log.errorWithCause("Loading meetingRequest icon", e);
            }
        }

        if(attributes.getString(32712) != null) {
            try {
                attachmentIcon = Image.createImage(attributes.getString(32712));
            } catch (IOException e) {
                Log.errorWithCause("Loading attachment icon", e);
            }
        }

        if(attributes.getString(32729) != null) {
            try {
                priorityHighIcon = Image.createImage(attributes.getString(32729));
            } catch (IOException e) {
                Log.errorWithCause("loading priorityHigh icon", e);
            }
        }

        if(attributes.getString(32730) != null) {
            try {
                priorityLowIcon = Image.createImage(attributes.getString(32730));
            } catch (IOException e) {
                Log.errorWithCause("Loading priorityLow icon", e);
            }
        }

        if(attributes.getString(32744) != null) {
            try {
                checkedIcon = Image.createImage(attributes.getString(32744));
            } catch (IOException e) {
                Log.errorWithCause("Loading checked-unfocused icon", e);
            }
        }

        if(attributes.getString(32732) != null) {
            try {
                uncheckedIcon = Image.createImage(attributes.getString(32732));
            } catch (IOException e) {
                Log.errorWithCause("Loading unchecked-unfocused icon", e);
            }
        }
    }

    /**
     * Sets the model of this row, and sets up the text fields from the model.
     */
    public final void bindMessage(Message message, boolean showSender)
    {
        if(message == null) {
            throw new IllegalArgumentException("Email cannot be null");
        }

        // The texts are derived only on the first bind; later binds keep them and react only to
        // changed flag bits.
        if (this.message == null) {
            this.message = message;
            this.messageVersion = message.getFlagBits();

            // Drafts show their received date and all other messages their sent date, formatted
            // with the pattern given to the constructor.
            dateText = DateFormatter.format(new Date(message instanceof DraftMessage ? message.getReceivedDate().getTime() : message.getSentDate().getTime()),
                                            dateFormat);
            if (showSender) {
                String email;
                // The assignment inside the condition makes a fallback chain: a non-blank address
                // is kept at once, a blank address falls back to the display name, and if both are
                // blank the text becomes "".
                if(StringUtil3.isWhitespaceOnly((email = message.getFrom().getEmail()))
                   && StringUtil3.isWhitespaceOnly((email = message.getFrom().getDisplayName()))) {
                    email = "";
                }

                fromText = email;
            } else {
                String email;
                final Vector recipients = message.getRecipients();
                final int recipSize =  recipients.size();
                // With no recipients the row shows an empty name; otherwise only the first
                // recipient is shown, chosen by the same fallback as the sender.
                if (recipSize > 0) {
                    final Address firstReceiver = (Address) recipients.elementAt(0);
                    if(StringUtil3.isWhitespaceOnly((email = firstReceiver.getEmail())) &&
                       StringUtil3.isWhitespaceOnly((email = firstReceiver.getDisplayName()))) {
                        email = "";
                    }
                    fromText = email;
                } else {
                    fromText = "";
                }
            }

            String subjectTranslated;
            // A null or empty subject is replaced by Translations entry 147.
            if((subjectTranslated = message.getSubject()) == null || subjectTranslated.length() == 0) {
                subjectTranslated = Translations.getString(147);
            }
            subjectText = subjectTranslated;
        }
        else  if (messageVersion != message.getFlagBits())
        {
            boolean rendered;

            // Only the message reference and flag version are replaced here; the date, from and
            // subject texts from the first bind stay.
            this.message = message;
            this.messageVersion = message.getFlagBits();

            // A non-zero cached size means the row has been laid out, so repainting is worthwhile.
            rendered = cachedWidth != 0 && cachedHeight != 0;
            // isRendered zeroes cachedWidth and cachedHeight, so rendered must be read before this
            // call; the repaint then passes a size that differs from the zeroed one, and the row
            // redraws.
            isRendered();
            if (rendered) {
                repaint();
            }
        }
    }

    public final Message getMessage()
    {
        return this.message;
    }

    public final boolean isUnread()
    {
        // Flag 1 marks a message as seen.
        if (!message.isFlagSet(1)) {
            return true;
        }

        return false;
    }

    // ---

    public final void setSelected(boolean selected)
    {
        // Only an actual change drops this row's cached image and repaints, so the checkbox icon
        // matches the new state.
        if(this.selected != selected) {
            this.selected = selected;
            removeCachedImage();
            repaint();
        }
    }

    /**
     * Linear scan that stops at the first match; renderImage adds an entry only after finding none
     * for this row.
     */
    private void removeCachedImage() {
        synchronized(imageCache) {
            // Remove old image.
            final int numImages = imageCache.size();

            for (int i = 0; i < numImages; i++) {
                final Object[] cacheRows = (Object[]) imageCache.elementAt(i);

                if (cacheRows[0] == this) {
                    imageCache.removeElementAt(i);
                    break;
                }
            }
        }
    }

    // ---

    public final boolean isSelected()
    {
        return selected;
    }

    /** Takes the given commands off the row, as a list's delete callback does. */
    public final void addRows(Vector folders)
    {
        // Each element is cast to Command4 and removed from the row; any other element type throws
        // ClassCastException.
        for (int i = 0; i < folders.size(); i++) {
            removeCommand((Command4) folders.elementAt(i));
        }
    }


    // ---

    public final void sizeContent(int width, int height, int paddingX)
    {
        super.sizeContent(width, height, paddingX);
    }

    protected final int preferredHeight()
    {
        // Narrow layout is one font line. Wide layout adds a second line as tall as the font or
        // the attachment icon, plus the style's top spacing for that sum; for example, a font of
        // 16 and an icon of 20 give 36 plus spacing. Both layouts read icon heights, so those
        // icons must have loaded.
        int preferredHeight = normalFont.getHeight();

        // Check layout-type here, for final rendering.
        if(this.wideLayout) {
            final int langHeight = preferredHeight + Math.max(preferredHeight, this.attachmentIcon.getHeight());
            preferredHeight = langHeight + getStyle().getSpacingTop(langHeight);
        }

        // Safety check.
        preferredHeight = Math.max(preferredHeight, this.unreadIcon.getHeight());

        return preferredHeight;
    }

    protected final int preferredWidth()
    {
        // Whatever onWidthChanged last supplied.
        return this.rowWidth;
    }

    protected final void onWidthChanged(int rowWidth)
    {
        this.rowWidth = rowWidth;
    }

    // --- Pointers

    protected final void pointerReleased(int x, int y)
    {
        // Runtime exceptions from the base handler are swallowed, and in that case repaintPending is not
        // set.
        try {
            // repaintPending is set only when the base handler returns normally.
            super.pointerReleased(x, y);

            // Only allow clicks on item, with pen, otherwise
            // they're fired endlessly with finger.
            repaintPending = true;
        } catch (RuntimeException e) {
            // Catch any RuntimeExceptions
        }
    }

    // --- Private.

    private boolean isRendered()
    {
        // renderImage with a zero size always returns null, so this is called only for its effect:
        // it invalidates the layout, texts and cached image, as described in applyStyle.
        return renderImage(0, 0) != null;
    }

    private Image renderImage(int width, int height)
    {
        // The layout is shared static state, recomputed only when this call's size differs from
        // this row's cached size.
        if(width != cachedWidth || height != cachedHeight) {
            fromDisplay = null;
            subjectDisplay = null;
            removeCachedImage();

            if(width != 0 && height != 0) {
            	// Column widths are measured with boldFont, even for read rows that draw with
            	// normalFont.
            	Font f = boldFont;
            	final int lWidth = width;
            	final int lHeight = height;

            	// Check layout-type here, for final rendering.
                if(wideLayout) {
                    // The wide layout reads the unread, meeting request, attachment, high priority
                    // and flagged icons, so all of them must have loaded. Example: width 240, icon
                    // 24, date column 40 and spacing 8 give fromWidth 240-24-40-32 = 144.
                    iconWidth = unreadIcon.getWidth();
                    // The icon column fits the wider of the unread and meeting request icons.
                    if (iconWidth < meetingRequestIcon.getWidth()) {
                        iconWidth = meetingRequestIcon.getWidth();
                    }

                    spacing = iconWidth / 3;
                    dateWidth = 0;

                    if(dateText != null) {
                        dateWidth = f.stringWidth("00:00");
                    }

                    // Make room for the icons too.
                    if (dateWidth < attachmentIcon.getWidth() + priorityHighIcon.getWidth()) {
                        dateWidth = attachmentIcon.getWidth() + priorityHighIcon.getWidth();
                    }

                    fromWidth = lWidth - iconWidth - dateWidth - spacing * 4;
                    subjectWidth = fromWidth;

                    // The first line is as tall as the text or the attachment icon, whichever is
                    // taller; yBox is the style's top spacing for that height.
                    final int lineHeight = Math.max(f.getHeight(), attachmentIcon.getHeight());
                    final int yBox = getStyle().getSpacingTop(lineHeight);

                    // The status icon is centered in its column and on the row's vertical middle;
                    // from sits at the top and subject on the second line, both starting after the
                    // icon column.
                    iconX = iconWidth / 2 + spacing;
                    iconY = lHeight / 2;
                    fromX = iconWidth + spacing * 2;
                    fromY = 0;
                    subjectX = iconWidth + spacing * 2;
                    subjectY = f.getHeight() + yBox;
                    dateX = lWidth - (dateWidth + spacing);
                    dateY = lineHeight + yBox;

                    // box padding is included, but the icon is centered - divide by two
                    attachmentX = lWidth - (spacing + attachmentIcon.getWidth() / 2);
                    attachmentY = lineHeight / 2;

                    // box padding, plus width of priority icon, plus half icon width
                    priorityX = (lWidth - (dateWidth + spacing)) + priorityHighIcon.getWidth() / 2;
                    priorityY = lineHeight / 2;

                    // Centered half the flag's width left of iconWidth+spacing, so the flag's
                    // right edge meets the start of the text column, on the second line.
                    flagX = (iconWidth + spacing) - (flaggedIcon.getWidth() / 2);
                    flagY = lineHeight + f.getHeight() / 2;
                } else {
                    iconWidth = unreadIcon.getWidth();
                    dateWidth = 0;

                    if(dateText != null) {
                        dateWidth = f.stringWidth("00:00");	
                    }
                    
                    // Narrow layout on one line: icon, date, from at a third of the width, then
                    // subject takes the rest. Example: width 240, icon 16 and date 40 give spacing
                    // 8, fromWidth 80 and subjectWidth 240-16-8-40-8-80-8 = 80.
                    spacing = iconWidth / 2;
                    fromWidth = lWidth / 3;
                    subjectWidth = lWidth - iconWidth - spacing - dateWidth - spacing - fromWidth - spacing;

                    iconX = iconWidth / 2;
                    iconY = lHeight / 2;

                    dateX = iconWidth + spacing;

                    // All text tops sit one eighth of the row height down.
                    dateY = lHeight / 8;
                    fromX = iconWidth + spacing + dateWidth + spacing;
                    fromY = lHeight / 8;

                    subjectX = iconWidth + spacing + dateWidth + spacing + fromWidth + spacing;
                    subjectY = lHeight / 8;
                }
            }
        }

        // The size is recorded even when zero, which is how isRendered marks the row as not laid
        // out.
        cachedHeight = height;
        cachedWidth = width;

        if(cachedHeight == 0 || cachedWidth == 0 || fromWidth == 0 || subjectWidth == 0) {
        	// Nothing to render yet.
        	return null;
        }

        // A hit returns the image drawn earlier without redrawing; this row's entry is dropped
        // when its size, selection or style changes, or when it is evicted.
        synchronized(imageCache) {
            // Find out, if there's a version drawn and cached, without changes

            for(final Enumeration enu = imageCache.elements(); enu.hasMoreElements(); ) {
                final Object[] cache = (Object[]) enu.nextElement();

                if(cache[0] == this) {
                    return (Image) cache[1];
                }
            }
        }

        Image rendered;
        Graphics g;

        // Drawing starts from a fully transparent image, so areas not painted stay transparent.
        g = (rendered = DirectUtils.createImage(cachedWidth, cachedHeight, 0x000000)).getGraphics();
        g.setColor(backgroundColor);

        // Render from message-object.
        final Message lmessage = message;

        // Message type 6 is a meeting request.
        final boolean messageTypeMeetmeeting = lmessage.getMessageType() == 6;

        final int priority = lmessage.getPriority();

        // Summaries report attachments through a flag, while drafts count their attachment list.
        final boolean messageHasAttachments =
                    ((lmessage instanceof MessageSummary)
                     && ((MessageSummary) lmessage).hasAttachments()) ||
                    ((lmessage instanceof DraftMessage)
                     && ((DraftMessage) lmessage).getAttachments().size() > 0);

        final short messageFlag = lmessage.getFlags();
        final boolean messageIsUnread = isUnread();
        // - Render

        if(checkable) {
            // Check icons are centered on half of cachedHeight in the icon column.
            if(selected) {
                g.drawImage(checkedIcon, iconX, cachedHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(uncheckedIcon, iconX, cachedHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            // Do icon.
            if(messageTypeMeetmeeting) {
                g.drawImage(meetingRequestIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
            } else if(messageIsUnread && unreadIcon != null) {
                g.drawImage(unreadIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
            } else if(readIcon != null) {
                g.drawImage(readIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // Unread messages draw in boldFont, and the truncation below uses whichever font is set
        // here.
        if(messageIsUnread) {
            g.setFont(boldFont);
        } else {
            g.setFont(normalFont);
        }

        // Priority 0 is low, 2 is high.
        if(!wideLayout) {
            switch (priority) {
                case 0:
                    g.drawImage(priorityLowIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 2:
                    g.drawImage(priorityHighIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                default:
                    break;
            }
        }

        // The truncated texts are kept until the next size change, so later draws reuse them
        // without measuring again.
        if(fromDisplay == null) {
            fromDisplay = truncateText(fromText, g.getFont(), fromWidth);
        }

        if(subjectDisplay == null) {
            subjectDisplay = truncateText(subjectText, g.getFont(), subjectWidth);
        }

        // Strings are anchored top-left at the layout positions and drawn in the row's color.
        g.drawString(dateText, dateX, dateY, Graphics.TOP | Graphics.LEFT);
        g.drawString(fromDisplay, fromX, fromY, Graphics.TOP | Graphics.LEFT);
        g.drawString(subjectDisplay, subjectX, subjectY, Graphics.TOP | Graphics.LEFT);

        // Only the wide layout draws the attachment and priority icons in the top-right corner and
        // the follow-up flag on the second line.
        if(wideLayout) {
            // Priority and attachment icons should come at the top.
            // Attachment here, then later priority - in a simple switch

            if(messageHasAttachments) {
                g.drawImage(attachmentIcon, attachmentX, attachmentY, Graphics.VCENTER | Graphics.HCENTER);
            }

            switch (priority) {
                case 0:
                    g.drawImage(priorityLowIcon, priorityX, priorityY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 2:
                    g.drawImage(priorityHighIcon, priorityX, priorityY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                default:
                    break;
            }

            // Flag 1 is follow-up complete, 2 is follow-up.
            switch (messageFlag) {
                case 1:
                    g.drawImage(flaggedCompleteIcon, flagX, flagY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 2:
                    g.drawImage(flaggedIcon, flagX, flagY, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                default:
                    break;
            }
        }

        synchronized(imageCache) {
            // Don't cache more than 10 images...
            while(imageCache.size() >= 10) {
                imageCache.removeElementAt(0);
            }

            // Then cache this one.
            imageCache.addElement(new Object[]{this, rendered});
        }

        return rendered;
    }

    /**
     * Drawing goes through renderImage, which lays out on a new size and reuses this row's cached
     * image when one is present.
     */
    protected final void paint(Graphics graphics, int width, int height)
    {
        // Simply pass the rendered image onwards to paint.
        graphics.drawImage(renderImage(width, height), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the longest prefix of text that fits within withinWidth, with no ellipsis. Example:
     * ten 6-pixel characters within 40 try lengths 5 (30, fits), 7 (42, too wide) and 6 (36,
     * fits), and return 6 characters.
     */
    private static String truncateText(String text, Font withFont, int withinWidth)
    {
        final String uncutString = text;
        final int nChars = text.length();

        if(withFont.stringWidth(uncutString) <= withinWidth) {
            return uncutString;
        }

        // Text that does not fit has at least one character; a single character returns "" here,
        // so the search below always starts with at least two.
        if(nChars == 1) {
            // If one char does not fit, don't show it at all either!
            return "";
        }

        int half = nChars >> 1;
        int testWidth = withFont.stringWidth(uncutString.substring(0, half));

        // For a small speed improvement, start midways.
        int min = 0;
        int mid = half;
        int max = nChars;

        // Binary search for the longest prefix that fits.
        while(true) {
            if(testWidth <= withinWidth) {
                // A candidate!
                if(max - mid <= 1) {
                    return uncutString.substring(0, mid);
                }

                min = mid;
                mid = ((max - mid) >> 1) + min;
            } else {
                if(mid - min <= 1) {
                    // The mid is too big, settle for the last prefix that fit.
                    return uncutString.substring(0, min);
                }

                // Locate new mid.
                max = mid;
                mid = ((max - min) >> 1) + min;
            }

            testWidth = withFont.stringWidth(uncutString.substring(0, mid));
        }
    }

    // ---
}
