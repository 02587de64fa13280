/*
 * List row for one search result, an ImageField showing the shared icon from SearchResultsScreen
 * beside the label. The private constructor sets traversal and the default command, adds each
 * given command in order, and keeps data, which SearchResultsScreen.onCommand reads to find the
 * selected result.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SearchResultListItem extends ImageField
{
    public Object data = null;
    
    public SearchResultListItem(SearchResultsScreen screen, String label,
            Command4 defaultCommand, Command4[] commands, Object data, PropertyMap param)
    {
        this(screen, label, SearchResultsScreen.getIcon(), defaultCommand,
                commands, data, param);
    }
    
    private SearchResultListItem(SearchResultsScreen screen, String label,
            Image icon, Command4 defaultCommand, Command4[] commands, Object o, PropertyMap param)
    {
        super("", label, icon, param);
        
        setTraversal(0);
        setDefaultCommand(defaultCommand);
        
        for (int i = 0; i < commands.length; i++)
        {
            addCommand(commands[i]);
        }
        
        this.data = o;
    }
}
