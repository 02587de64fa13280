package unnamed;

import com.melreno.mail.Message;

public class DraftsFolderView extends AbstractMessageView implements GroupChangeListener
{
    public DraftsFolderView()
    {
        super(Translations.getString(762));
        // Sets a static flag, so from now on every SubstringMessageFilter compares the first
        // recipient instead of the sender.
        SubstringMessageFilter.useSubjectOnly = false;
    }

    /**
     * Ensures that the model is properly set to the one used by this view.
     * @param model The model to verify.
     */
    protected final void bindModel(Object model)
    {
        // A null model keeps the current one; the method throws only if none was ever set.
        if(model != null)
        {
            if(!(model instanceof DraftsFolderModel))
            {
                throw new IllegalArgumentException("model is of invalid type for DraftsFolderView");
            }

            this.model = (DraftsFolderModel) model;
        }

        if(this.model == null)
        {
            throw new IllegalArgumentException("There is no model for DraftsFolderView");
        }
    }

    public final void setValue(Object value)
    {
        super.setValue(value);
        list.onReset();
    }

    /**
     * Opens the selected draft when the open command fires.
     * 
     * @param command the command that fired.
     * @param eventItem the item that fired the action.
     */
    public final void onCommand(Command4 command, BaseItem eventItem)
    {
        if(command == this.openCommand)
        {
            Message m = null;

            // For any other item type, the message passed on is null.
            if(eventItem instanceof ImageRowRenderer)
            {
                m = ((ImageRowRenderer) eventItem).getMessage();
            }

            RouteRequest fold = this.model.folderEvent;
            // The folder, if any, is copied from the folder event into the shared open event, whose
            // arguments are overwritten on each open.
            Object folder = fold.args.getObject("folder", null);
            RouteRequest event = this.model.openEvent;
            if (folder != null)
                event.args.putObject("folder", folder);
            event.args.putObject("message", m);
            this.app.handleRoute(event);
        }
        else
        {
            // Pass unknown commands to the superclass.
            super.onCommand(command, eventItem);
        }
    }
}
