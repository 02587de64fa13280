/*
 * Shows that a search is running, with a status line naming the query, a RangeValue gauge and a
 * cancel command that follows model.backScreen. setDisplay builds the items once. setValue accepts
 * a SearchProgressModel, or null to keep the previous one, and rewrites the status text each time.
 */
package unnamed;

public class SearchProgressScreen extends CommandListScreen
{
    private Command4 cancelButton = new Command4(Translations.getString(277), 7, 100);
    private SearchProgressModel model;
    private ApplicationController navigator;
    private TextItem statusItem;
    private RangeValue gauge;
    
    public SearchProgressScreen()
    {
        super(Translations.getString(771));
    }
    
    public final void setDisplay(ApplicationController navigator)
    {
        this.navigator = navigator;
        statusItem = new TextItem("", "");
        gauge = new RangeValue("", false, -1, 2);
        
        addItem(statusItem);
        addItem(gauge);
        onItemAdded(cancelButton);
        setListener(this);
    }
    
    public final void setValue(Object data)
    {
        // A wrong type throws, and so does null when no model was ever set.
        if (data != null)
        {
            if (!(data instanceof SearchProgressModel))
            {
                throw new IllegalArgumentException(
                        "model is not SearchProgressModel");
            }
            
            model = (SearchProgressModel) data;
        }
        
        if (model == null)
        {
            throw new IllegalArgumentException(
                    "There is no SearchProgressModel");
        }
        // Status text is refreshed on every setValue with the current query.
        String text = Translations.getFormatted(70, model.query);
        statusItem.setText(text);
    }
    
    public final void dispatchCommand(Command4 command, ContentListener event)
    {
        if (command == cancelButton)
        {
            // Cancel only follows backScreen; this screen does no other work here.
            navigator.handleRoute(model.backScreen);
            
        }
        else
        {
            super.dispatchCommand(command, event);
        }
    }
    
}
