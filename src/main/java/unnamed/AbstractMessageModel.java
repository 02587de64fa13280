/*
 * Holds the state shared by the message list screens: the grouped data source, the reload
 * listeners, the route requests used for opening, drafts and folder navigation, the multi-select
 * state and the search text. Reload listeners register through addListener and are reset together
 * by notifyListeners, which also runs when multi-select mode changes. destroy hands teardown to
 * the subclass's onHide.
 */
package unnamed;

import com.melreno.mail.Message;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractMessageModel extends ScreenBase implements MailChangeListener, Destroyable {
  protected GroupedDataSource messageList;
  /**
   * Reload listeners with no duplicates; add and remove synchronize on this vector itself.
   */
  private Vector listeners2;
  protected MailManager app;
  public RouteRequest draftEvent;
  public RouteRequest openEvent;
  public RouteRequest folderEvent;
  boolean multiSelect;
  Vector selectedMessages;
  String searchText;

  public AbstractMessageModel(final MailManager aApp) {
    this.listeners2 = new Vector();
    this.selectedMessages = new Vector();
    this.searchText = "";
    this.app = aApp;
  }

  /**
   * Teardown is delegated to onHide.
   */
  public void destroy() {
    this.onHide();
  }

  public final void setMessageList(final GroupedDataSource messages) {
    this.messageList = messages;
  }

  public GroupedDataSource getMessageList() {
    return this.messageList;
  }

  /**
   * A null listener throws IllegalArgumentException, and registering the same listener twice keeps
   * one entry, so each listener is reset once per notification.
   */
  public final void addListener(final ReloadListener aListener) {
    if (aListener == null) {
      throw new IllegalArgumentException();
    }
    synchronized (this.listeners2) {
      if (!this.listeners2.contains(aListener)) {
        this.listeners2.addElement(aListener);
      }
    }
  }

  public final void removeListener(final ReloadListener aListener) {
    if (aListener == null) {
      throw new IllegalArgumentException();
    }
    synchronized (this.listeners2) {
      this.listeners2.removeElement(aListener);
    }
  }

  protected final void notifyListeners() {
    Log.enterMethod("EmailManager", "notifyListenersOfChange");
    try {
      // Walks the vector's Enumeration without taking the lock that add and remove use.
      for (Enumeration e = this.listeners2.elements(); e.hasMoreElements(); ) {
        ReloadListener l = (ReloadListener)e.nextElement();
        try {
          l.onReset();
        } catch (Throwable t) {
          Log.errorWithCause(new StringBuffer().append("Could not OnReset: ").append(l).toString(), t);
        }
      }
    } finally {
      Log.exitMethod();
    }
  }

  public final void setSearchText(String aSearchText) {
    // Null becomes the empty string, so readers of searchText never see null.
    if (aSearchText == null) {
      aSearchText = "";
    }
    this.searchText = aSearchText;
  }

  public final void setMultiSelect(final boolean aMultiSelect) {
    // Acts only on a real change: the selection is cleared and listeners reset, so setting the
    // same value twice keeps the selection.
    if (this.multiSelect != aMultiSelect) {
      this.multiSelect = aMultiSelect;
      this.selectedMessages.removeAllElements();
      this.notifyListeners();
    }
  }

  public final void addSelected(final Message msg) {
    // A message already selected (by Vector equality) is not added a second time.
    if (!this.selectedMessages.contains(msg)) {
      this.selectedMessages.addElement(msg);
    }
  }
}
