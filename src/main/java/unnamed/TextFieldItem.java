package unnamed;

/**
 * A text field for entries (such as addresses) split by a separator character, offered a list of
 * known entries.
 */
public class TextFieldItem extends TextEditor
{
    protected String[] suggestions;

    public TextFieldItem(String label, String text, int maxSize, int constraints, String[] suggestions, boolean singleLine, boolean showLabel, String separator, PropertyMap style)
    {
        super(label, text, maxSize, constraints, style);
        this.suggestions = suggestions;
        if (separator != null && separator.length() > 0)
            separatorChar = separator.charAt(0);
    }

    public final void setSuggestions(String[] suggestions)
    {
        this.suggestions = suggestions;
    }
}
