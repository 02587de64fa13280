/*
 * Shows a mail folder tree as a selectable list and turns the user's choice into a route for the
 * controller. setDisplay stores that controller, and it must be called before any command fires,
 * because both command handlers send their routes through it. setValue takes the model, adds the
 * back and select commands, reads the mailbox tree and fills the list with addFolders. addFolders
 * walks the tree depth-first, wrapping each folder so that selected folders mark their ancestors.
 * onCommand handles a tap on a row; dispatchCommand handles the screen-level commands.
 */
package unnamed;

/**
 * UI edit component for browsing and selecting folders.
 */
public class FolderBrowserView extends CommandListScreen implements CommandTarget
{
    private Command4 selectCommand;
    private Command4 backCommand;
    private ApplicationController listener3;
    private FolderBrowserModel model;

    public FolderBrowserView() { super(""); }

    /**
     * Sets the controller that handles the routes chosen in this view.
     */
    public final void setDisplay(ApplicationController c)
    {
        listener3 = c;

        itemList.applyStyle(Theme.panel48);
    }

    public final void setValue(Object object)
    {
        // A null argument keeps the model from an earlier call, so only the first call must pass
        // one.
        if(object!=null){
            if (object instanceof FolderBrowserModel) {
                model = (FolderBrowserModel) object;
            } else {
                throw new IllegalArgumentException("model is of invalid type for FolderBrowserView");
            }
        }

        if (model == null) {
            throw new IllegalArgumentException("There is no model for FolderBrowserView");
        }

        setTitle(model.title);

        FolderList folderTree = ServiceLocator.getAdvancedEngine().getMailboxTree();

        // The back command is offered only when the model has a root route to return to.
        if (model.rootFolder != null) {
            backCommand = new Command4(Translations.getString(277), 7, 500);
            this.onItemAdded(backCommand);
        }

        if (model.currentFolder != null) {
            // a command of type 8 is not added to the screen; it becomes the default command of each row
            selectCommand = new Command4(model.commandLabel, model.checkable ? 1 : 8, 100);
            // A type 8 select command is not added to the screen; each row gets it later as its
            // default command.
            if (selectCommand.getCommandType() != 8) {
                this.onItemAdded(selectCommand);
            }
        }

        this.setListener(this);

        try {
            FolderHolder rootEntry = folderTree.listFolders();
            this.addFolders(rootEntry, 0, null);
        } catch (StoreException se) {
            Log.errorWithCause("Couldn't get folderTree root", se);
        } catch (SerializationException se) {
            Log.errorWithCause("Couldn't get folderTree root", se);
        }
    }

    /**
     * Recursively adds the list entries composed of entry and its children.
     */
    private void addFolders(FolderHolder entry, int nest, FolderEntry2 parentFolder)
    {
        // Items are added parent first and then children, with nest rising by one per level for
        // indentation.
        for (int i = 0; i < entry.pendingItems.size(); i++) {
            FolderHolder subentry = (FolderHolder) entry.pendingItems.elementAt(i);
            FolderListItem listItem = new FolderListItem(subentry, nest, model.checkable, Theme.panel156);
            FolderEntry2 folderEntry = new FolderEntry2(subentry, model.collection);
            folderEntry.parent = parentFolder;
            // markPath starts at the parent, so every ancestor of a selected folder is flagged,
            // but the folder itself is not.
            if (folderEntry.isSelected() && folderEntry.parent != null) {
                folderEntry.parent.markPath(true);
            }
            listItem.setItem(folderEntry);
            if (selectCommand.getCommandType() == 8) {
                listItem.setDefaultCommand(selectCommand);
                listItem.setCommandListener(this);
                RouteRequest route = model.currentFolder;
                // When saving, drafts (type 3) and outbox (type 6) are skipped together with their
                // whole subtree, because continue also bypasses the recursive call below.
                if (route.action == RouteAction.saveAction) {
                    if (folderEntry.node.folder.type == 3) {
                        continue;     // don't save to the draft folder
                    } else if (folderEntry.node.folder.type == 6) {
                        continue;     // don't save to the outbox
                    }
                }
            }

            int listEnd = 0;
            // Records where this folder would have gone before its children are added, so a
            // deferred parent can still be placed above them.
            int listIndex = itemList.getChildArray().length;
            if (model.filterItems) {
                if (folderEntry.isSelected()) {
                    this.addItem(listItem);
                } else {
                    listEnd = 1;
                }
            } else {
                this.addItem(listItem);
            }

            // The children are added first, so that a selected child can mark this entry before
            // the check below.
            this.addFolders(subentry, nest + 1, folderEntry);

            // an unselected folder is still shown, greyed, when one of its subfolders is selected
            if (listEnd != 0) {
                if (folderEntry.marked) {
                    listItem.setGrayed(false);
                    // Example: with filtering on, unselected A has selected child B; A is deferred
                    // with listIndex 5, B is added at 5 and marks A, then A is inserted at 5 and B
                    // moves to 6.
                    this.insertItem(listIndex, listItem);
                    // The greyed parent loses the select command, so it only shows the path and
                    // cannot be chosen.
                    listItem.removeCommand(selectCommand);
                }
            }
        }
    }

    public final void onCommand(Command4 cmd, BaseItem item)
    {
        if (!(item instanceof FolderListItem)) return;

        if (cmd == selectCommand)
        {
            RouteRequest route = model.currentFolder;
            boolean adjust = true;

            // Drafts and outbox get a new route with their own destination, which reuses the
            // action and args; any other folder is written into the args of the model's shared
            // route as "folder".
            if (((FolderListItem) item).getItem()
                .node.folder.type == 3) { // is the drafts folder
                route = new RouteRequest(Destination.draftsDestination,
                                         route.action, route.args);
            } else if (((FolderListItem) item).getItem()
                       .node.folder.type == 6) { // is outbox
                route = new RouteRequest(Destination.outboxDestination,
                                         route.action, route.args);
            } else {
                adjust = false;
                route.args.putObject("folder",
                                     ((FolderListItem) item).getItem().node.folder);
            }

            // Saving into drafts or outbox is refused with an exception instead of a route.
            if (route.action == RouteAction.saveAction && adjust) {
                throw new IllegalArgumentException("Cannot move items to the selected folder.");
            }

            listener3.handleRoute(route);
        }
    }

    public final void dispatchCommand(Command4 cmd, ContentListener e)
    {
        if (cmd == selectCommand) {
            // This sends the model's route unchanged, including any "folder" argument that
            // onCommand stored earlier.
            listener3.handleRoute(model.currentFolder);
        } else if (cmd == backCommand) {
            listener3.handleRoute(model.rootFolder);
        }
    }
}
