/*
 * Base screen that shows a model's message list in a GroupedList and adds a browse/search mode on
 * top of it. setDisplay must run first to create the commands, search field and search menu;
 * setValue then binds the model through the subclass's bindModel, builds the list once, joins it
 * to the model's data source and picks browse or search mode from the model's search text. Row
 * commands become RouteRequests handed to the ApplicationController, while edits in the search
 * field come back through onItemChanged and refilter the list. The first paint after setValue
 * moves focus to the selected row.
 */
package unnamed;

import com.melreno.mail.Message;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractMessageView extends CommandScreen implements FieldListener, ButtonClickListener, GroupChangeListener, EventListener {
  protected GroupedList list;
  protected ApplicationController app;
  protected AbstractMessageModel model;
  protected Command4 newCommand;
  protected Command4 openCommand;
  protected Command4 openDraftCommand;
  private Command4 debugCrashCommand;
  protected Command4 backCommand;
  protected Command4 cancelSearchCommand;
  private Command4 searchCommand;
  /**
   * Set by setValue and consumed by the next paint, which then focuses the selected row.
   */
  private boolean pendingFocus;
  private boolean searchFocused;
  boolean searchActive;
  private TextEditor searchField;
  private ImageCommandItem searchMenu;
  
  public AbstractMessageView(final String titlePrefix) {
    super(titlePrefix, Theme.panel128);
    this.pendingFocus = false;
    this.searchFocused = false;
    this.searchActive = false;
  }
  
  protected boolean handleKey(final int keyCode, final int state) {
    // While the search field has focus every key goes to the superclass, so typing is never taken
    // as a shortcut; otherwise key codes 10 and 11 open the selected row normally or as a draft.
    if (isSearchFocused()) {
      return super.handleKey(keyCode, state);
    }
    switch (StringUtil.keyToCode(keyCode)) {
      case 10: {
        final Command4 cmd = this.openCommand;
        BaseItem selected;
        onCommand(cmd, selected = this.list.getSelectedChild());
        return true;
      }
      case 11: {
        final Command4 cmd = this.openDraftCommand;
        BaseItem selected;
        onCommand(cmd, selected = this.list.getSelectedChild());
        return true;
      }
      default:
        return super.handleKey(keyCode, state);
    }
  }
  
  protected final boolean isSearchFocused() {
    // True only in search mode with the field focused; leaving search mode is enough to turn it
    // false.
    return this.searchFocused && this.searchActive;
  }
  
  /**
   * Must run before setValue, which reads app and the commands created here.
   */
  public void setDisplay(final ApplicationController app) {
    this.app = app;
    this.newCommand = new Command4(Translations.getString(275), 7, 400);
    this.openCommand = new Command4(Translations.getString(317), 8, 100);
    this.openDraftCommand = new Command4(new StringBuffer().append(Translations.getString(298)).append("[9]").toString(), 8, 105);
    this.backCommand = new Command4(Translations.getString(379), 1, 108);
    this.searchCommand = new Command4(Translations.getString(379), 1, 109);
    this.cancelSearchCommand = new Command4(Translations.getString(275), 7, 108);
    this.debugCrashCommand = new Command4("Crash MfE", 1, 400);
    (this.searchField = new TextEditor("", Translations.getString(151), 50, 0, Theme.panel124)).setCommandListener(this);
    this.searchField.setStateListener(this);
    this.searchMenu = new ImageCommandItem(Translations.getString(277), this, Theme.panel157);
    this.setListener(this);
  }
  
  public void clearValue() {
    super.clearValue();
    // The data source is detached before the list is destroyed, so the model no longer sends
    // changes to it; the next setValue builds a new list.
    this.model.getMessageList().setListener(null);
    if (this.list != null) {
      this.list.destroy();
      this.list = null;
    }
    if (this.searchMenu != null) {
      this.searchMenu.destroy();
      this.searchMenu = null;
    }
  }
  
  public void setValue(final Object value) {
    // bindModel comes first because every later step reads this.model.
    this.bindModel(value);
    if (this.list == null) {
      ObjectField.setDatePattern(this.app.getHost().getDateFormat());
      Class cls;
      // The Class for ObjectField is loaded by name once and cached in a static field.
      if ((cls = AbstractMessageView.cachedListClass) == null) {
        AbstractMessageView.cachedListClass = (cls = loadClass("unnamed.ObjectField"));
      }
      this.list = new GroupedList(null, cls);
      this.list.setChangeListener((GroupChangeListener)this);
      this.addItem(this.list);
    }
    this.list.setDataSource(this.model.getMessageList(), false);
    // Pointing the data source at the list makes it call onReset on the list when the listener
    // changes.
    this.model.getMessageList().setListener(this.list);
    this.pendingFocus = true;
    this.onItemAdded(this.newCommand);
    if (this instanceof SearchableMessageView) {
      this.onItemAdded(this.backCommand);
    }
    this.setListener(this);
    // Whitespace-only search text counts as no search, so "  " opens in browse mode.
    if (StringUtil3.isWhitespaceOnly(this.model.searchText)) {
      this.enterBrowse();
    }
    else {
      this.enterSearch();
    }
  }
  
  /**
   * Drops the search header in slot 16 and swaps the cancel command back for back.
   */
  private void enterBrowse() {
    this.searchActive = false;
    this.searchFocused = false;
    this.removeHeader(16);
    this.onItemRemoved(this.cancelSearchCommand);
    if (this instanceof SearchableMessageView) {
      this.onItemAdded(this.backCommand);
    }
  }
  
  private void enterSearch() {
    this.searchActive = true;
    // The header slot is emptied before the field and menu are added, so repeated calls do not
    // stack copies.
    this.removeHeader(16);
    this.addHeader(16, this.searchField);
    this.addHeader(16, this.searchMenu);
    this.onItemRemoved(this.backCommand);
    this.onItemAdded(this.cancelSearchCommand);
    if (this.searchActive || this.list.size() <= 2) {
      this.list.removeItemAndSelectNext();
    }
    else {
      this.list.selectChildAt(1);
      this.list.selectChildAt(-1);
    }
    // The field gets the model's saved text before the filter is built, since createFilter reads
    // the field.
    this.searchField.setText(this.model.searchText);
    this.list.setFilter(this.createFilter(), true);
    this.showItem(this.searchField, true);
    this.searchFocused = true;
    this.requestLayout();
  }
  
  private ItemFilter createFilter() {
    // Browse mode or an empty query gives EmptyItemFilter; otherwise rows must contain the query,
    // e.g. "inv" gives SubstringMessageFilter("inv").
    final String query = this.searchField.getText();
    if (this.searchActive) {
      if (query.length() == 0) {
        return new EmptyItemFilter();
      }
      return new SubstringMessageFilter(query);
    }
    else {
      return new EmptyItemFilter();
    }
  }
  
  protected abstract void bindModel(final Object p0);
  
  public void onCommand(final Command4 cmd, final BaseItem source) {
    // msg stays null when the source is not a message row.
    Message msg = null;
    if (source instanceof ImageRowRenderer) {
      msg = ((ImageRowRenderer)source).getMessage();
    }
    if (cmd == this.openCommand) {
      final RouteRequest openEvent;
      (openEvent = this.model.openEvent).args.putObject("message", msg);
      this.app.handleRoute(openEvent);
    }
    else if (cmd == this.openDraftCommand) {
      final RouteRequest draftEvent;
      (draftEvent = this.model.draftEvent).args.putObject("message", msg);
      this.app.handleRoute(draftEvent);
    }
  }
  
  public void dispatchCommand(final Command4 cmd, final ContentListener source) {
    if (cmd == this.newCommand) {
      this.app.handleRoute(this.model.folderEvent);
    }
    else if (cmd == this.backCommand) {
      if (this instanceof SearchableMessageView) {
        this.enterSearch();
      }
    }
    else if (cmd == this.searchCommand) {
      // Refilters with the current field text, then saves it in the model so a later setValue goes
      // back into search mode.
      this.list.setFilter(this.createFilter(), true);
      this.list.selectChildAt(-1);
      this.showItem(this.searchField, true);
      this.model.setSearchText(this.searchField.getText());
    }
    else if (cmd == this.cancelSearchCommand) {
      // Leaves search mode and clears the model's text so the next setValue opens in browse mode;
      // the filter is then reset to show all rows.
      this.enterBrowse();
      this.searchField.setText("Search...");
      this.model.setSearchText("");
      this.list.setFilter(new EmptyItemFilter(), true);
      this.list.removeItemAndSelectNext();
    }
    else if (cmd == this.debugCrashCommand) {
      ((Object)null).hashCode();
    }
    else {
      super.dispatchCommand(cmd, source);
    }
  }
  
  public void onItemAdded(final Object group, final BaseItem item) {
    // Each message row gets the draft command, with open as its default command.
    if (item instanceof ImageRowRenderer) {
      final ImageRowRenderer msgItem;
      (msgItem = (ImageRowRenderer)item).addCommand(this.openDraftCommand);
      msgItem.setDefaultCommand(this.openCommand);
      msgItem.setCommandListener(this);
    }
  }
  
  public void onItemDeleted(final BaseItem item) {
    final ImageRowRenderer msgItem;
    (msgItem = (ImageRowRenderer)item).removeCommand(this.openDraftCommand);
    msgItem.removeCommand(this.openCommand);
  }
  
  public void onItemUpdated(final Object group, final BaseItem item) {
  }
  
  public final void onButtonClicked(final ImageCommandItem item) {
    if (item == this.searchMenu) {
      // The search menu button works as cancel search.
      this.dispatchCommand(this.cancelSearchCommand, null);
    }
  }
  
  public final void onItemChanged(final BaseItem item) {
    // Every change to the search field reruns the search, so the filter follows each edit.
    this.dispatchCommand(this.searchCommand, null);
  }
  
  public final void onEvent(final String event, final Object source, final Object contents) {
    if (source == this.searchField) {
      // On focus in search mode the caret moves to the start and placeholder text equal to the
      // field's hint is cleared.
      if (event.equals("focus") && this.searchActive) {
        this.searchField.setCaretPosition(0);
        if (this.searchField.getText().equals(Translations.getString(151))) {
          this.searchField.setText("");
        }
        this.searchFocused = true;
      }
      else if (event.equals("defocus") || !this.searchActive) {
        this.searchFocused = false;
      }
    }
  }
  
  public final void paint(final Graphics g) {
    boolean pending = false;
    // The flag is cleared before the work, so the focus step runs once per setValue even if it
    // throws.
    if (this.pendingFocus) {
      this.pendingFocus = false;
      pending = true;
    }
    if (pending) {
      try {
        this.list.removeItemAndSelectNext();
        BaseItem item;
        if ((item = this.list.getDeepestSelected()) != null) {
          this.setCommands(new ObjectList(), item);
          // Scrolls by the item's negative offset so the selected row is brought to the top.
          this.scrollTo(-item.offsetY, false);
          this.setSelectedIndex(-1);
          this.showItem(item, true);
        }
      }
      catch (Exception ex) {
        Log.errorWithCause("Exception caught focusing selected item", ex);
      }
    }
    super.paint(g);
  }
  
  private static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  private static Class cachedListClass;
}
