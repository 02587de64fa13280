/*
 * Sync status screen that lays out a title, a progress gauge, progress text and connection text
 * according to a StatusViewModel, with a row of buttons and soft commands. setDisplay builds the
 * widgets and must come before setValue, which binds the model and calls refreshFields. After
 * that, model notifications either update one field in place or rebuild the whole layout. A lock
 * shared by onNotification, clearValue and paint keeps the items from being rebuilt while they are
 * drawn. When the model holds an error, an ErrorDisplayTask is queued on the host to show it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusView extends CommandScreen implements NotificationListener, ButtonClickListener {
    private StatusViewModel model = null;
    private ApplicationController controller;
    /**
     * Guards the item tree and the busy flag across notifications, clearing and painting.
     */
    private Object lock = new Object();
    private ImageField signalIcon = null;
    private ImageField mailIcon = null;
    private TextItem syncStateField;
    private RangeValue progressGauge;
    private TextItem titleField;
    private TextItem connectionField;
    private Container statusContainer;
    private Container buttons;
    private ImageCommandItem stopButton;
    private ImageCommandItem connectButton;
    private ImageCommandItem disconnectButton;
    private ImageCommandItem detailsButton;
    private ImageCommandItem retryButton;
    private Command4 cancelCommand;
    private Command4 settingsCommand;
    private Command4 backCommand;
    private Command4 helpCommand;
    /**
     * Set when a clear or a route starts and never reset in this class, so from then on
     * onNotification returns at once.
     */
    private boolean busy = false;

    public StatusView() {
        super(Translations.getString(775), Theme.panel31);
        final PropertyMap propertyMap = getStyle();
        // The icon paths come from style keys 32733 and 32713; a missing key leaves that icon
        // null.
        final String icon1Path = propertyMap.getString(32733);
        if (icon1Path != null) {
            signalIcon = loadIcon(icon1Path);
        }
        final String icon2Path = propertyMap.getString(32713);
        if (icon2Path != null) {
            mailIcon = loadIcon(icon2Path);
        }
    }

    /**
     * Returns a hidden ImageField, or null when the image cannot be read; the IOException is
     * logged, not rethrown.
     */
    private static ImageField loadIcon(final String icon) {
        ImageField field = null;
        try {
            field = new ImageField(null, Image.createImage(icon));
            field.setVisible(false);
        } catch (final IOException ioe) {
            Log.debugWithCause("Error loading icon: " + icon, ioe);
        }
        return field;
    }

    public final void setDisplay(final ApplicationController controller2) {
        controller = controller2;
        final Container container = new Container(false, Theme.panel36);
        container.addChild(mailIcon);
        container.addChild(signalIcon);
        setHeader(16, container);
        statusContainer = new Container(false);
        addItem(statusContainer);
        syncStateField = new TextItem("", "", Theme.panel13);
        progressGauge = new RangeValue(null, false, 99, 0,
                Theme.panel152);
        titleField = new TextItem("", "", Theme.panel23);
        connectionField = new TextItem("", "", Theme.panel44);
        setListener(this);
        buttons = new Container(false, Theme.panel131);
        // Commands are created here but are attached only when refreshButtons makes them visible.
        cancelCommand = new Command4(Translations.getString(355),
                                        1, 250);
        settingsCommand = new Command4(Translations.getString(368),
                                          1, 300);
        // helpCommand is the only type 7 command here, so isValid is true only while it is shown,
        // that is while model.resumeRoute is non-null.
        helpCommand = new Command4(Translations.getString(275),
                7, 400);
        backCommand = new Command4(Translations.getString(284), 1,
                350);
        retryButton = new ImageCommandItem(Translations.getString(386), this, Theme.panel157);
        stopButton = new ImageCommandItem(Translations.getString(371), this, Theme.panel157);
        connectButton = new ImageCommandItem(Translations.getString(375), this, Theme.panel157);
        disconnectButton = new ImageCommandItem(Translations.getString(377), this,
                Theme.panel157);
        detailsButton = new ImageCommandItem(Translations.getString(356), this, Theme.panel157);

    }

    /**
     * When the model is swapped, the view unregisters from the old one first, so only the current
     * model notifies it; null keeps the bound model and only refreshes.
     */
    public final void setValue(final Object value) {
        if (value != null) {
            if (!(value instanceof StatusViewModel)) {
                throw new IllegalArgumentException(
                        "model is of invalid type for StatusView");
            }
            if (model != null) {
                model.removeListener(this);
            }
            model = (StatusViewModel) value;
            model.addListener(this);
        }
        if (model == null) {
            throw new IllegalArgumentException(
                    "There is no model for StatusView");
        }
        refreshFields();
    }

    public final void clearValue() {
        synchronized (lock) {
            // busy is set before teardown so notifications arriving later return instead of
            // touching destroyed buttons.
            busy = true;
            super.clearValue();
            if (model != null) {
                model.removeListener(this);
            }
            if (retryButton != null) {
                retryButton.destroy();
                retryButton = null;
            }
            if (disconnectButton != null) {
                disconnectButton.destroy();
                disconnectButton = null;
            }
            if (detailsButton != null) {
                detailsButton.destroy();
                detailsButton = null;
            }
            if (stopButton != null) {
                stopButton.destroy();
                stopButton = null;
            }
            if (connectButton != null) {
                connectButton.destroy();
                connectButton = null;
            }
        }
    }

    /**
     * Children are added in a fixed order, each only if its model check holds: title, gauge,
     * progress text, connection text. refreshButtons appends the button row last.
     */
    private void refreshFields() {
        statusContainer.clear();
        if (model.shouldShowTitle()) {
            statusContainer.addChild(syncStateField);
            syncStateField.setText(model.getTitleMessage());
        }
        if (model.hasProgress()) {
            statusContainer.addChild(progressGauge);
            progressGauge.setValue(model.getProgress());
        }
        if (model.shouldShowProgress()) {
            statusContainer.addChild(titleField);
            titleField.setText(model.getProgressMessage());
        }
        if (model.shouldShowConnection()) {
            statusContainer.addChild(connectionField);
            String str = model.getConnectionMessage();
            // A connection message with this prefix is blanked, but the field stays in the layout.
            if (str.startsWith("Attempting connection to")) {
                str = "";
            }
            connectionField.setText(str);
        }
        refreshButtons();
        // The error dialog is queued, not shown here, and each refresh with an error set queues
        // another task, which exits if the error is gone by then. A SerialCallException leaves the
        // error on the model until a later refresh queues it again.
        if (model.error != null) {
            try {
                controller.getHost().callSerially(new ErrorDisplayTask(this));
            } catch (final SerialCallException ignore) {
            }
        }
    }


    private void refreshButtons() {
        // refreshFields clears statusContainer first, so the row must be re-added; calls from
        // onNotification find it already present.
        if (statusContainer.indexOfChild(buttons) < 0) {
            statusContainer.addChild(buttons);
        }
        // The selection is captured before visibility changes so that focus on detailsButton can
        // be restored.
        BaseItem selected = buttons.getSelectedChild();
        setCommandVisible(settingsCommand, true);
        setCommandVisible(backCommand, false);
        setCommandVisible(helpCommand, model.resumeRoute != null);
        setCommandVisible(cancelCommand, false);
        // disconnectButton is shown only while the summary state is 6.
        setButtonVisible(buttons, disconnectButton,
                model.summary.getState() == 6);
        setButtonVisible(buttons, connectButton, model.isResumeRequired());
        setButtonVisible(buttons, retryButton, model.canStartSync());
        setButtonVisible(buttons, connectButton, false);
        setButtonVisible(buttons, detailsButton, false);
        if (selected == detailsButton && detailsButton.isVisible()) {
            showItem(detailsButton, false);
        }
        if (selected == detailsButton && detailsButton.isVisible()) {
            buttons.selectChildAt(buttons.indexOfChild(detailsButton));
        }
        repaint();
    }

    /**
     * Goes through CommandScreen's add and remove, so each call also notifies the host even when
     * nothing changes.
     */
    private void setCommandVisible(final Command4 command, final boolean visible) {
        if (visible) {
            onItemAdded(command);
        } else {
            onItemRemoved(command);
        }
    }

    /**
     * Checking containsChild first keeps repeated calls from adding or removing a button twice.
     */
    private static void setButtonVisible(final Container container,
                                         final ImageCommandItem item, final boolean visible) {
        if (visible) {
            if (!container.containsChild(item)) {
                container.addChild(item);
            }
        } else {
            if (container.containsChild(item)) {
                container.removeChild(item);
            }
        }
    }

    /**
     * For each known key, the field is updated in place if it is already laid out and still
     * wanted; otherwise the whole layout is rebuilt. For example, when progress first appears the
     * gauge is not yet a child, so refreshFields adds it.
     */
    public final void onNotification(final String key) {
        synchronized (lock) {
            if (busy) {
                return;
            }
            if (key.equals("progress changed")) {

                final boolean shown = statusContainer.indexOfChild(progressGauge) >= 0;
                if (!shown || !model.hasProgress()) {
                    refreshFields();
                } else {
                    progressGauge.setValue(model.getProgress());
                    refreshButtons();
                }
            } else if (key.equals("connection status")) {

                final boolean shown = statusContainer.indexOfChild(connectionField) >= 0;
                if (!shown || !model.shouldShowConnection()) {
                    refreshFields();
                } else {

                    String str = model.getConnectionMessage();
                    if (str.startsWith("Attempting connection to")) {
                        str = "";
                    }
                    connectionField.setText(str);

                    refreshButtons();
                }
            } else if (key.equals("title message")) {

                final boolean shown = statusContainer.indexOfChild(titleField) >= 0;
                if (!shown || !model.shouldShowProgress()) {
                    refreshFields();
                } else {
                    titleField.setText(model.getProgressMessage());
                    refreshButtons();
                }
            } else if (key.equals("sync state")) {

                final boolean shown = statusContainer.indexOfChild(syncStateField) >= 0;
                if (!shown || !model.shouldShowTitle()) {
                    refreshFields();
                } else {
                    syncStateField.setText(model.getTitleMessage());
                    refreshButtons();
                }
            }
        }
        // Reached only when busy is false, because the busy return leaves the method; an unknown
        // key still repaints.
        repaint();
    }

    /**
     * Each handled command sets busy before routing, so this view ignores notifications from then
     * on. Settings and help use the model's routes, and back and cancel pass null.
     */
    public final void dispatchCommand(final Command4 command, final ContentListener contentListener) {
        if (command == settingsCommand) {
            busy = true;
            controller.handleRoute(model.optionsRoute);
        } else if (command == helpCommand) {
            busy = true;
            controller.handleRoute(model.resumeRoute);
        } else if (command == backCommand) {
            busy = true;
            controller.handleRoute(null);
        } else if (command == cancelCommand) {
            busy = true;
            controller.handleRoute(null);
        } else {
            // Commands not handled here go to the handler stored in CommandScreen.
            super.dispatchCommand(command, contentListener);
        }
    }

    /**
     * retryButton and disconnectButton both route to model.syncRoute; details, connect and stop
     * route with null, and other items do nothing.
     */
    public final void onButtonClicked(final ImageCommandItem button) {

        if (button == retryButton || button == disconnectButton) {
            busy = true;
            controller.handleRoute(model.syncRoute);
        } else if (button == detailsButton) {
            busy = true;
            controller.handleRoute(null);
        } else if (button == connectButton) {
            busy = true;
            controller.handleRoute(null);
        } else if (button == stopButton) {
            busy = true;
            controller.handleRoute(null);
        }
    }

    /**
     * Holding the lock means onNotification and clearValue cannot rebuild items while they are
     * drawn.
     */
    public final void paint(final Graphics g) {
        synchronized (lock) {
            super.paint(g);
        }
    }

    /**
     * Static accessors through which ErrorDisplayTask and the dialog listeners reach this view's
     * private state.
     */
    static ApplicationController getController(final StatusView view) {
        return view.controller;
    }

    static StatusViewModel getModel(final StatusView view) {
        return view.model;
    }

    /**
     * States 0, 1 and 2 get translated text; any other number is shown as its digits, for example
     * 5 becomes "5".
     */
    static String stateText(final StatusView view, final int state) {
        switch (state) {
            case 0:
                return Translations.getString(135);
            case 1:
                return Translations.getString(134);
            case 2:
                return Translations.getString(136);
            default:
                return String.valueOf(state);
        }
    }
}
