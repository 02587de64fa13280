/*
 * Collects a search query through a status line, a name field and a submit button. setDisplay
 * builds these once, and setValue takes a SearchFormModel and shows its name in the status line
 * when it is not blank. Submitting an empty or whitespace-only query puts a prompt into the status
 * line; otherwise the query is stored in the model and resultsScreen is routed. The single menu
 * command follows backScreen.
 */
package unnamed;

public class SearchFormScreen extends CommandListScreen implements ButtonClickListener
{
    /**
     * Routed to model.backScreen in dispatchCommand.
     */
    private Command4 searchButton = new Command4(Translations.getString(275), 7, 200);
    private SearchFormModel model;
    private ApplicationController navigator;
    private TextEditor nameField;
    private ImageCommandItem submitButton;
    
    private TextItem statusItem;
    
    public SearchFormScreen()
    {
        super(Translations.getString(767));
    }
    
    public final void setDisplay(ApplicationController navigator)
    {
        this.navigator = navigator;
        statusItem = new TextItem("", "", Theme.panel33);
        addItem(statusItem);
        
        nameField = new TextEditor(Translations.getString(160), "", 100, 0, Theme.panel169);
        addItem(nameField);
        
        submitButton = new ImageCommandItem(Translations.getString(379), this, Theme.panel176);
        addItem(submitButton);
        onItemAdded(searchButton);
        setListener(this);
    }
    
    public final void setValue(Object data)
    {
        // A null argument keeps the previous model; a wrong type, or null with no model yet,
        // throws.
        if (data != null)
        {
            if (!(data instanceof SearchFormModel))
            {
                throw new IllegalArgumentException(
                        "model is not SearchFormModel");
            }
            
            model = (SearchFormModel) data;
        }
        
        if (model == null)
        {
            throw new IllegalArgumentException(
                    "There is no SearchFormModel");
        }
        
        // A blank name leaves the status text as it was.
        if (!StringUtil3.isBlank(model.name))
        {
            statusItem.setText(model.name);
        }
    }
    
    public final void dispatchCommand(Command4 command, ContentListener event)
    {
        if (command == searchButton)
        {
            navigator.handleRoute(model.backScreen);
            
        }
        else
        {
            super.dispatchCommand(command, event);
        }
    }
    
    public final void onButtonClicked(ImageCommandItem cmdItem)
    {
        if (cmdItem != submitButton)
        {
            return;
        }
        
        String query = nameField.getString();
        // null and a string of spaces both count as empty and keep the user on this screen.
        if (query == null || query.trim().equals(""))
        {
            String message = Translations.getString(475);
            statusItem.setText(message);
            return;
        }
        
        // Stored before routing, so model.query is set when resultsScreen is handled.
        model.query = (query);
        navigator.handleRoute(model.resultsScreen);
        
    }
}
