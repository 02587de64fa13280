/*
 * Base screen that tracks the commands bound to it and forwards dispatched commands to one stored
 * handler. Adds and removes change the tracked list and the superclass only for non-null new
 * commands or tracked ones. After every add or remove call, including the skipped ones, the
 * command is reported to the application's host cast to MidletPresenter. isValid checks for a
 * tracked command of type 7.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * A screen that contains Commands
 */
public abstract class CommandScreen extends ItemList2 implements DataBindable, ActionHandler, CommandTarget {

    /**
     * Handler the commands are dispatched to
     */
    private ActionHandler commandListener;

    public CommandScreen(final String title,
                         final PropertyMap propertyMap) {
        super(title, propertyMap);
        commandListener = null;
        // The commands field below has no initializer, so this assignment is what makes it
        // non-null before any add or remove.
        commands = new Vector();
    }

    /**
     * Vector containing the commands bound to the screen
     */
    private Vector commands;

    public Object getValue() {
        return null;
    }

    public void setDefaultValue(final Object value) {
    }

    public void clearValue() {
        // Only the commands are cleared; the stored handler and the items stay as they are.
        removeAllCommands();
    }

    public void dispatchCommand(Command4 command4, ContentListener contentListener) {
        if (commandListener != null) {
            commandListener.dispatchCommand(command4, contentListener);
        }
    }

    public void onCommand(Command4 command4, BaseItem baseItem) {
    }

    /**
     * Stores the given handler as the dispatch target; null stops forwarding.
     */
    public final void removeListener(final ActionHandler actionHandler) {
        commandListener = actionHandler;
    }

    public final void onItemAdded(Command4 command4) {
        // Null and already tracked commands skip both the list and the superclass, but the host is
        // still told of the add.
        if (!commands.contains(command4) && command4 != null) {
            commands.addElement(command4);
            super.onItemAdded(command4);
        }
        // fire change event
        ((MidletPresenter) ApplicationController.getInstance().getHost()).commandAdded(
                this, command4);
    }

    /**
     * The host is told of the removal even when the command was never tracked.
     */
    public final void onItemRemoved(Command4 command4) {
        if (commands.contains(command4)) {
            commands.removeElement(command4);
            super.onItemRemoved(command4);
        }
        // fire change event
        ((MidletPresenter) ApplicationController.getInstance().getHost()).commandRemoved(
                this, command4);
    }

    public final void removeAllCommands() {
        Enumeration enumeration = commands.elements();
        while (enumeration.hasMoreElements()) {
            // Uses the superclass removal so the list is not changed mid-enumeration; unlike
            // onItemRemoved, this sends no removal events to the host.
            super.onItemRemoved((Command4) enumeration.nextElement());
        }
        commands.removeAllElements();
    }


    /**
     * Not final here, so subclasses can replace the type 7 check.
     */
    public boolean isValid() {
        Enumeration enumeration = commands.elements();
        while (enumeration.hasMoreElements()) {
            Command4 c = (Command4) enumeration.nextElement();
            if (c.getCommandType() == 7) {
                return true;
            }
        }
        return false;
    }
}
