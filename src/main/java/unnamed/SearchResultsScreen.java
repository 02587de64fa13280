/*
 * Lists search hits for a query and lets the user pick one. The constructor loads the shared
 * static icon from the style's string 32716 while it is still null. setDisplay creates the status
 * line and the previous and next buttons. setValue, which needs setDisplay first, rebuilds the
 * whole list from a SearchResultsModel. Picking a row stores its contact in the model and follows
 * selectScreen, back and the previous button follow backScreen, and next follows nextScreen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SearchResultsScreen extends CommandListScreen implements
        ButtonClickListener
{
    private Command4 addButton = new Command4(Translations.getString(346), 8, 100);
    private Command4 editButton = new Command4(Translations.getString(345), 8, 110);
    private Command4 deleteButton = new Command4(Translations.getString(344), 8, 120);
    private Command4 selectButton = new Command4(Translations.getString(354), 8, 220);
    private Command4 backButton = new Command4(Translations.getString(275), 7, 400);

    private ImageCommandItem prevButton;
    private ImageCommandItem nextButton;
    
    private SearchResultsModel model;
    private ApplicationController navigator;
    
    private TextItem statusItem;
    private LabeledGroup list;
    
    /**
     * Shared by all instances and handed to each row through getIcon; it stays null when there is
     * no style or loading fails.
     */
    private static Image icon;
    
    public SearchResultsScreen()
    {
        super(Translations.getString(772), Theme.panel5);
        if (icon == null)
        {
            PropertyMap style = getStyle();
            // A missing style or key leaves the icon null. Throwable is caught so an image error
            // does not stop the screen from being built.
            if (style != null
                    && style.getString(32716) != null)
            {
                try
                {
                    icon = Image.createImage(style
                            .getString(32716));
                }
                
                catch (Throwable t)
                {
                    Log.warnWithCause("Creating image for /contact.png", t);
                }
            }
        }
    }
    
    public final void setDisplay(ApplicationController navigator)
    {
        this.navigator = navigator;
        statusItem = new TextItem("", "");
        list = new LabeledGroup("");
        
        prevButton = new ImageCommandItem(Translations.getString(353), this, Theme.panel176);
        nextButton = new ImageCommandItem(Translations.getString(351), this, Theme.panel176);
    }
    
    public final void setValue(Object data)
    {
        
        if (data != null)
        {
            if (!(data instanceof SearchResultsModel))
            {
                throw new IllegalArgumentException(
                        "model is not SearchResultsModel");
            }
            
            model = (SearchResultsModel) data;
        }
        
        if (model == null)
        {
            throw new IllegalArgumentException(
                    "There is no SearchResultsModel");
        }
        
        // The old group is replaced with a new one so rows from an earlier call vanish; statusItem
        // is reused.
        deleteAll();
        list = new LabeledGroup("");
        addItem(statusItem);
        addItem(list);
        
        Vector results = model.results;
        String query = model.query;
        
        // Message 68 is shown for no results and 69 otherwise, both formatted with the query.
        if (results == null || results.size() == 0)
        {
            setStatus(Translations.getFormatted(68, query));
        }
        else
        {
            setStatus(Translations.getFormatted(69, query));
            
            addResults(model.results, false, false);
        }
        
        // Exactly one of the two buttons is shown, and next only when there are results and
        // nextScreen is set. For example, three results with nextScreen null show previous.
        if (results == null || results.size() == 0 || model.nextScreen == null)
        {
            addItem(prevButton);
        }
        else
        {
            addItem(nextButton);
        }
        
        onItemAdded(backButton);
        
        setListener(this);
    }
    
    /**
     * Each element must be a SearchResultItem. It becomes a row whose default and only command is
     * selectButton, with the item itself kept as data.
     */
    private void addResults(Vector results, boolean editMode, boolean readOnly)
    {
        Enumeration e = results.elements();
        while (e.hasMoreElements())
        {
            SearchResultItem r = (SearchResultItem) e.nextElement();
            SearchResultListItem item = new SearchResultListItem(this,
                    r.label, selectButton, new Command4[] { selectButton }, r, Theme.panel144);
            
            // Row commands come back to this screen's onCommand.
            item.setCommandListener(this);
            
            list.addItem(item);
        }
    }
    
    private void setStatus(String status)
    {
        statusItem.setText(status);
    }
    
    public final void dispatchCommand(Command4 command, ContentListener event)
    {
        if (command == backButton)
        {
            navigator.handleRoute(model.backScreen);
        }
        else
        {
            super.dispatchCommand(command, event);
        }
    }
    
    public final void onCommand(Command4 command, BaseItem item)
    {
        // r stays null when no row is selected or its data is not a SearchResultItem; add, edit
        // and delete then do nothing.
        BaseItem selected = list.getSelectedChild();
        SearchResultItem r = null;
        
        if (selected instanceof SearchResultListItem)
        {
            if (((SearchResultListItem) selected).data instanceof SearchResultItem)
            {
                r = (SearchResultItem) ((SearchResultListItem) selected).data;
            }
        }
        
        if (command == addButton)
        {
            if (r != null)
            {
                model.contact = r.contact;
                navigator.handleRoute(null);
            }
        }
        else if (command == editButton)
        {
            if (r != null)
            {
                model.contact = r.contact;
                navigator.handleRoute(null);
            }
        }
        else if (command == deleteButton)
        {
            if (r != null)
            {
                model.contact = r.contact;
                navigator.handleRoute(null);
            }
        }
        else if (command == selectButton)
        {
            // Reads r.contact directly, relying on the command coming from a result row, which
            // always carries selectButton.
            model.contact = r.contact;
            navigator.handleRoute(model.selectScreen);
        }
    }
    
    public final void onButtonClicked(ImageCommandItem cmdItem)
    {
        if (cmdItem == nextButton)
        {
            navigator.handleRoute(model.nextScreen);
        }
        else if (cmdItem == prevButton)
        {
            // Goes through dispatchCommand so previous ends on the same route as the back command.
            dispatchCommand(backButton, this);
        }
    }
    
    /**
     * Used by SearchResultListItem's public constructor to get the shared icon.
     */
    static Image getIcon()
    {
        return icon;
    }
}
