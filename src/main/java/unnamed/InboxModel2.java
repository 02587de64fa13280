package unnamed;

import com.melreno.mail.Folder;

public final class InboxModel2 extends AbstractMessageModel {
  public RouteRequest composeEvent;

  public InboxModel2(final MailManager aApp) {
    super(aApp);
  }

  /**
   * Registers for mail changes and creates the list on first call, resumed as the drafts list is,
   * wiring it to receive resets.
   */
  public final void onShow() {
    this.app.addListener(this);
    if (this.messageList == null) {
      this.messageList = new AllMessagesList(this.app);
      this.messageList.resume();
      this.addListener((ReloadListener)this.messageList);
    }
  }

  /**
   * Unregisters and drops the list, so the next onShow builds a new one.
   */
  public final void onHide() {
    this.app.removeListener(this);
    if (this.messageList != null) {
      this.removeListener((ReloadListener)this.messageList);
      this.messageList = null;
    }
  }

  /**
   * Any mail change (a queued mail sent or failed) resets every registered list from fresh messages.
   */
  public final void emailChanged() {
    ((MessageListModel) this.messageList).clearCache();
    this.notifyListeners();
  }

  public final void messagesAdded(final Folder folder, final int[] messageUids) {
      
  }
  
  public final void messagesChanged(final Folder folder, final int[] messageUids) {
      
  }
  
  public final void messagesRemoved(final Folder folder, final int[] messageUids) {
  }
  
}
