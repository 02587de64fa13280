/*
 * Shows one contact as labeled rows and lets the user save it to the device, open its web
 * addresses or move on to other screens. setDisplay must run first to attach the navigator and the
 * fixed commands. setValue then takes a ContactModel, rebuilds the rows in normal mode (read-only,
 * blank values skipped) or edit mode, picks commands from the model's flags, and subscribes to it.
 * Saving runs SaveContactTask on its own thread, and its state changes come back through
 * onNotification as messages; the dialog button resets the state through ContactViewerListener.
 */
package unnamed;

public class ContactViewer extends CommandListScreen implements NotificationListener
{
    /**
     * Add, edit and delete are attached or removed per model in setValue; only back and save are
     * added once, in setDisplay.
     */
    private Command4 addButton = new Command4(Translations.getString(346), 1, 100);
    private Command4 editButton = new Command4(Translations.getString(345), 1, 110);
    private Command4 deleteButton = new Command4(Translations.getString(344), 1, 120);
    private Command4 saveButton = new Command4(Translations.getString(352), 4, 130);
    
    /**
     * Attached to the three web-address rows in normal mode; dispatchCommand opens the matching
     * contact field as a URL.
     */
    private Command4 homePageButton = new Command4(Translations.getString(349), 8, 150);
    private Command4 workPageButton = new Command4(Translations.getString(347), 8, 160);
    private Command4 otherPageButton = new Command4(Translations.getString(348), 8, 170);
    /**
     * Attached to the email row in normal mode, and offered as a screen command only under the
     * conditions checked in setValue.
     */
    private Command4 detailsButton = new Command4(Translations.getString(350), 1, 250);
    
    private Command4 backButton = new Command4(Translations.getString(275), 7, 300);
    
    private ContactModel model;
    private ApplicationController navigator;
    
    /**
     * Same object as model.contact when setValue last ran; collectContact writes edited values
     * into it in place.
     */
    private AccountSettings contact;
    /**
     * Copied from the model by setValue; addItem and readItemText branch on it, so rows are read
     * back in the mode they were built in.
     */
    private int mode = ContactModel.MODE_NORMAL;
    
    public ContactViewer()
    {
        super(Translations.getString(758));
    }
    
    /**
     * Must run before setValue, because every routing command goes through the navigator stored
     * here.
     */
    public final void setDisplay(ApplicationController navigator)
    {
        this.navigator = navigator;
        onItemAdded(backButton);
        onItemAdded(saveButton);
        setListener(this);
    }
    
    public final void setValue(Object data)
    {
        // A null argument keeps the previous model. A wrong type throws, and so does null when no
        // model was ever set.
        if (data != null)
        {
            if (!(data instanceof ContactModel))
            {
                throw new IllegalArgumentException(
                        "model is of invalid type for ContactViewer");
            }
            
            model = ((ContactModel) data);
        }
        
        if (model == null)
        {
            throw new IllegalArgumentException(
                    "There is no model for ContactViewer");
        }
        
        contact = model.contact;
        mode = model.mode;
        // Rows are cleared first so that repeated calls rebuild the list instead of appending to
        // it.
        deleteAll();
        
        addRow(Translations.getString(161), contact.host, 0);
        addRow(Translations.getString(163), contact.port, 0);
        addRow(Translations.getString(158), contact.folder, 0);
        addRow(Translations.getString(167), contact.mailbox, 0);
        
        // These rows and the email row carry their own command, which addItem attaches only in
        // normal mode.
        addItem(Translations.getString(168), contact.server, 3, homePageButton);
        addItem(Translations.getString(162), contact.protocol, 3, workPageButton);
        addItem(Translations.getString(164), contact.path, 3, otherPageButton);
        
        addItem(Translations.getString(159), contact.email, 1, detailsButton);
        addRow(Translations.getString(165), contact.domain, 0);
        
        // Traced: hasDetails true and hasEmail false gives add, edit and delete; hasDetails true
        // and hasEmail true gives only add; hasDetails false removes all three and offers details
        // only when hasPhone is set and detailsScreen is not null.
        if (model.hasDetails)
        {
            onItemAdded(addButton);
            
            if (!model.hasEmail)
            {
                onItemAdded(editButton);
                onItemAdded(deleteButton);
            }
            
            onItemRemoved(detailsButton);
        }
        else
        {
            onItemRemoved(addButton);
            onItemRemoved(editButton);
            onItemRemoved(deleteButton);
            
            if (model.hasPhone && model.detailsScreen != null)
            {
                onItemAdded(detailsButton);
            }
        }
        
        // Subscribes for save-state notifications; clearValue undoes this with removeAllListeners.
        model.addListener(this);
    }
    
    public final void clearValue()
    {
        super.clearValue();
        // Listeners added in setValue are removed when the viewer is put aside, so save
        // notifications stop arriving after this.
        model.removeAllListeners();
    }
    
    /**
     * After the base handling, the message for the current save state is shown again with the same
     * mapping as onNotification, so any command while a result is pending repeats it. SAVE_IDLE
     * shows nothing.
     */
    public final void onCommand(Command4 command, BaseItem item)
    {
        super.onCommand(command, item);
        
        switch (model.saveState)
        {
            case ContactModel.SAVE_IDLE:
                return;
            case ContactModel.SAVE_INPROGRESS:
                Alert.create(Translations.getString(741), Translations.getString(476), false);
                return;
            case ContactModel.SAVE_OK:
                showError(Translations.getString(741), Translations.getString(477));
                return;
            case ContactModel.SAVE_CLASH:
                showError(Translations.getString(739), Translations.getString(472));
                break;
            case ContactModel.SAVE_ERROR:
                showError(Translations.getString(739), Translations.getString(473));
                return;
        }
    }
    
    private void addRow(String label, String value, int theme)
    {
        addItem(label, value, 0, null);
    }
    
    /**
     * Normal mode drops rows whose value is whitespace only, for example an empty domain. Edit
     * mode keeps every row as a TextEditor so blank fields can be filled in.
     */
    private void addItem(String label, String value, int theme, Command4 button)
    {
        if ((mode == ContactModel.MODE_NORMAL && !StringUtil3.isWhitespaceOnly(value))
                || mode == ContactModel.MODE_EDIT)
        {
            BaseItem item;
            if (mode == ContactModel.MODE_EDIT)
            {
                item = new TextEditor(label, value, 100, theme, Theme.panel169);
            }
            else
            {
                item = new TextItem(label, value, Theme.panel169);
            }
            
            if (button != null && mode == ContactModel.MODE_NORMAL)
            {
                item.addCommand(button);
            }
            
            addItem(item);
        }
    }
    
    /**
     * Returns the text of the first row whose label equals the given one, so row labels must be
     * distinct. Outside edit mode, or when no row matches, it returns the empty string. A row of
     * any other item type met before the match throws.
     */
    private String readItemText(String label)
    {
        if (mode == ContactModel.MODE_EDIT)
        {
            for (int i = 0; i < size(); i++)
            {
                BaseItem t = getItem(i);
                if (t instanceof TextEditor)
                {
                    TextEditor e = (TextEditor) t;
                    if (label.equals(e.getLabel()))
                    {
                        return e.getString();
                    }
                }
                else if (t instanceof TextItem)
                {
                    TextItem e = (TextItem) t;
                    if (label.equals(e.getLabel()))
                    {
                        return e.getText();
                    }
                }
                else
                {
                    throw new IllegalArgumentException(
                    		new StringBuffer("Unknown item type: ")
                            .append(t.getClass().getName()).toString());
                }
            }
        }
        
        return "";
    }

    public final void dispatchCommand(Command4 command, ContentListener event)
    {
        // In edit mode the edits are copied into model.contact first, because SaveContactTask
        // reads the model and not the screen. The task runs on its own thread at minimum priority
        // and reports back through setSaveState.
        if (command == this.saveButton)
        {
            if (mode == ContactModel.MODE_EDIT)
            {
                model.contact = collectContact();
            }
            Thread thread = new Thread(new SaveContactTask(model));
            thread.setPriority(1);
            thread.start();
        }
        else if (command == this.homePageButton)
        {
            // Web commands use the values shown by setValue, not pending edits, converted by
            // UrlUtil.toUrl.
            ApplicationController.showHostMessage(UrlUtil
                    .toUrl(contact.server));
        }
        else if (command == this.workPageButton)
        {
            ApplicationController.showHostMessage(UrlUtil
                    .toUrl(contact.protocol));
        }
        else if (command == this.otherPageButton)
        {
            ApplicationController.showHostMessage(UrlUtil.toUrl(contact.path));
        }
        else if (command == this.detailsButton)
        {
            // In edit mode the edits are gathered first so model.contact holds them when
            // detailsScreen is routed.
            AccountSettings contact = mode == ContactModel.MODE_EDIT ? collectContact() : this.contact;
            if (contact != null)
            {
                model.contact = contact;
                this.navigator.handleRoute(model.detailsScreen);
            }
        }
        else if (command == addButton)
        {
            // Add, edit and delete each store the gathered contact in the model and route with a
            // null request.
            AccountSettings contact = collectContact();
            if (contact != null)
            {
                model.contact = contact;
                
                this.navigator.handleRoute(null);
            }
        }
        else if (command == editButton)
        {
            AccountSettings contact = collectContact();
            if (contact != null)
            {
                model.contact = contact;
                
                this.navigator.handleRoute(null);
            }
        }
        else if (command == deleteButton)
        {
            AccountSettings contact = collectContact();
            if (contact != null)
            {
                model.contact = contact;
                
                this.navigator.handleRoute(null);
            }
        }
        else if (command == this.backButton)
        {
            this.navigator.handleRoute(model.backScreen);
        }
        else
        {
            super.dispatchCommand(command, event);
        }
    }
    
    /**
     * Reads each row back by the same translated label setValue used, so a label changed in one
     * place must change in the other. It writes into the existing contact object and returns it.
     */
    private AccountSettings collectContact()
    {
        contact.host = readItemText(Translations.getString(161));
        contact.port = readItemText(Translations.getString(163));
        contact.folder = readItemText(Translations.getString(158));
        contact.mailbox = readItemText(Translations.getString(167));
        
        contact.server = readItemText(Translations.getString(168));
        contact.protocol = readItemText(Translations.getString(162));
        contact.path = readItemText(Translations.getString(164));
        contact.email = readItemText(Translations.getString(159));
        contact.domain = readItemText(Translations.getString(165));
        
        return contact;
    }

    /**
     * Called when the model's setSaveState notifies, which can happen on the save thread.
     * SAVE_INPROGRESS shows an Alert; OK, CLASH and ERROR show a dialog whose button resets the
     * state.
     */
    public final void onNotification(String key)
    {
        if (key.equals(ContactModel.NOTIFY_SAVECONTACT))
        {
            switch (model.saveState)
            {
                case ContactModel.SAVE_IDLE:
                    return;
                case ContactModel.SAVE_INPROGRESS:
                    Alert.create(Translations.getString(741), Translations.getString(476), false);
                    return;
                case ContactModel.SAVE_OK:
                    showError(Translations.getString(741), Translations.getString(477));
                    return;
                case ContactModel.SAVE_CLASH:
                    showError(Translations.getString(739), Translations.getString(472));
                    break;
                case ContactModel.SAVE_ERROR:
                    showError(Translations.getString(739), Translations.getString(473));
                    return;
            }
        }
    }
    
    /**
     * The single neutral button sets the save state to idle through ContactViewerListener. That
     * notifies again with SAVE_IDLE, which shows nothing, before the dialog is dismissed.
     */
    private void showError(String title, String message)
    {
        new AlertDialogBuilder(title).setMessage(message).addNeutralButton(Translations.getString(367),
                new ContactViewerListener(this)).show();
    }

    /**
     * Lets ContactViewerListener, in the same package, reach the private model.
     */
    static ContactModel getModel(ContactViewer contactViewer)
    {
        return contactViewer.model;
    }
}
