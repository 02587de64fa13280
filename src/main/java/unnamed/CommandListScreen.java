/*
 * Base screen that keeps its own list of bound commands alongside the inherited items and forwards
 * dispatched commands to one stored handler. onItemAdded records a command only once but passes
 * every call to the superclass, while onItemRemoved drops it from both. removeAllCommands and
 * clearValue unwind the tracked list, and isValid reports whether any tracked command has type 7.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class CommandListScreen extends ItemList2 implements DataBindable, ActionHandler, CommandTarget {

    /**
     * Target of dispatchCommand; while it is null, dispatched commands are not passed on.
     */
    private ActionHandler commandListener = null;
    protected Vector commands2 = new Vector();

    public CommandListScreen(final String label) {
        super(label);
    }


    public CommandListScreen(final String label, final PropertyMap propertyMap) {
        super(label, propertyMap);
    }

    public Object getValue() {
        return null;
    }

    public void setDefaultValue(final Object o) {
    }

    public void clearValue() {
        removeAllCommands();
        deleteAll();
        setListener((ActionHandler) null);
    }

    public void dispatchCommand(final Command4 command4, final ContentListener contentListener) {
        if (commandListener != null) {
            commandListener.dispatchCommand(command4, contentListener);
        }
    }

    public void onCommand(final Command4 command4, final BaseItem baseItem) {
    }

    /**
     * Stores the given handler as the dispatch target; passing null stops forwarding.
     */
    public final void removeListener(final ActionHandler actionHandler) {
        commandListener = actionHandler;
    }

    public final void onItemAdded(final Command4 command4) {
        // A duplicate add is not recorded a second time, yet super.onItemAdded still runs for it.
        if (!commands2.contains(command4)) {
            commands2.addElement(command4);
        }
        super.onItemAdded(command4);
    }

    public final void onItemRemoved(final Command4 command4) {
        commands2.removeElement(command4);
        super.onItemRemoved(command4);
    }

    public final void removeAllCommands() {
        Enumeration enumeration = commands2.elements();
        while (enumeration.hasMoreElements()) {
            // Uses the superclass removal because onItemRemoved would change commands2 during the
            // enumeration and could skip elements.
            super.onItemRemoved((Command4) enumeration.nextElement());
        }
        commands2.removeAllElements();
    }

    /**
     * True as soon as one tracked command has type 7; false when the list is empty.
     */
    public final boolean isValid() {
        Enumeration enumeration = commands2.elements();
        while (enumeration.hasMoreElements()) {
            Command4 c = (Command4) enumeration.nextElement();
            if (c.getCommandType() == 7) {
                return true;
            }
        }
        return false;
    }
}
