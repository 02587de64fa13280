/*
 * Adds a suggestion list to the text editor, sized and painted below the editor's own content
 * while attached. Key presses move suggestionIndex, and a soft-key select copies the highlighted
 * entry into the text, clears the list and notifies listeners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text field for entries (such as addresses) split by a separator character, offered a list of
 * known entries. While it has focus the entries are shown under its text, the highlighted one
 * inverted as the editor's pending character is; up and down move the highlight, select takes it.
 */
public class TextFieldItem extends TextEditor
{
    protected String[] suggestions;
    private int suggestionIndex;

    public TextFieldItem(String label, String text, int maxSize, int constraints, String[] suggestions, boolean singleLine, boolean showLabel, String separator, PropertyMap style)
    {
        super(label, text, maxSize, constraints, style);
        this.suggestions = suggestions;
        // Only the first character counts, so ", " yields ','. A null or empty separator leaves
        // the inherited separatorChar unchanged.
        if (separator != null && separator.length() > 0)
            separatorChar = separator.charAt(0);
    }

    public final void setSuggestions(String[] suggestions)
    {
        this.suggestions = suggestions;
        suggestionIndex = 0;
        invalidate();
    }

    private boolean showsSuggestions()
    {
        return attached && suggestions != null && suggestions.length > 0;
    }

    protected void sizeContent(int maxWidth, int maxHeight, int innerGap)
    {
        super.sizeContent(maxWidth, maxHeight, innerGap);
        if (!showsSuggestions())
            return;
        // Adds one font line per suggestion, and each suggestion may widen the content, but never
        // beyond maxWidth.
        contentHeight += suggestions.length * fontHeight();
        for (int i = 0; i < suggestions.length; i++)
            contentWidth = Math.max(contentWidth, Math.min(maxWidth, stringWidth(suggestions[i])));
    }

    public void paintContent(int x, int y, int leftX, int rightX, Graphics g)
    {
        super.paintContent(x, y, leftX, rightX, g);
        if (!showsSuggestions())
            return;
        // Starts the list just under the editor's own content. Example: contentHeight 60, three
        // suggestions and font height 12 put the first entry at y + 24.
        int lineY = y + contentHeight - suggestions.length * fontHeight();
        for (int i = 0; i < suggestions.length; i++, lineY += fontHeight())
        {
            g.setColor(textColor);
            if (i == suggestionIndex)
            {
                g.fillRect(x, lineY, rightX - leftX, fontHeight());
                g.setColor(ColorUtils.invert(textColor));
            }
            g.drawString(suggestions[i], x, lineY, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected boolean pressAt(int keyCode, int gameAction)
    {
        if (showsSuggestions())
        {
            // Game actions 1 and 6 are the Canvas UP and DOWN actions. Key codes 50 and 56 (the
            // '2' and '8' keys) are excluded, so those digits still reach the editor. At either
            // end of the list the press falls through, and a soft key there is consumed with only
            // a repaint.
            if (gameAction == 1 && keyCode != 50 && suggestionIndex > 0)
                suggestionIndex--;
            else if (gameAction == 6 && keyCode != 56 && suggestionIndex < suggestions.length - 1)
                suggestionIndex++;
            else if (!PageScreen.isSoftKey(keyCode, gameAction))
                return super.pressAt(keyCode, gameAction);
            repaint();
            return true;
        }
        return super.pressAt(keyCode, gameAction);
    }

    protected boolean handleSelect(int keyCode, int gameAction)
    {
        if (suggestions != null && suggestions.length > 0 && PageScreen.isSoftKey(keyCode, gameAction))
        {
            String entry = suggestions[suggestionIndex];
            // Clearing the list first hides the suggestions and resets the index before the text
            // changes.
            setSuggestions(null);
            setString(entry);
            notifyStateChanged();
            return true;
        }
        return super.handleSelect(keyCode, gameAction);
    }
}
