/*
 * Grouped data source for a message list: fetchMessages fills a cached vector, and onReset
 * rebuilds ImageRowRenderer rows from it into a MultiValueMap keyed by day, built with
 * DateComparator and a MessageComparator, applying the filter. Row changes go to the
 * DataChangeListener. Incremental changes wait as uid arrays and are applied under lock by
 * applyPendingChanges, which SyncRunnable runs on the host's serial queue through scheduleSync.
 * The model starts paused; resume unpauses it and either reloads or applies what is waiting.
 */
package unnamed;

import com.melreno.j2me.common.collections.IntVector;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;
import com.melreno.marja.client.models.Config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MessageListModel implements GroupedDataSource, ReloadListener {
  protected MailManager account;
  private MultiValueMap messageMap;
  private DataChangeListener listener;
  private boolean preferHtml;
  private String signature;
  private ItemFilter filter;
  private Folder folder;
  /**
   * While true, onReset still rebuilds rows but does not notify the listener, and pending changes
   * wait.
   */
  private boolean paused;

  /**
   * Guards the pending arrays while they are applied.
   */
  Object lock = new Object();

  /**
   * Pending uids are replaced with new empty arrays once applied.
   */
  int [] pendingAdds = new int[0];
  int [] pendingUpdates = new int[0];
  int [] pendingRemoves = new int[0];
  /**
   * Cached messages; null, or an empty vector, makes the next onReset fetch again.
   */
  private Vector messages;
  private boolean suppressed = false;

  public MessageListModel(final MailManager aAccount) {
    account = aAccount;
    this.comparator = new MessageComparator();
    messageMap = new MultiValueMap(new DateComparator(), comparator);
    this.listener = null;
    paused = true;
  }

  public final void suppress() {
    // Acts only on a change; the flag goes to every new row, so the cache is dropped and all rows
    // rebuilt.
    if (!suppressed) {
      suppressed = true;
      messages = null;
      onReset();
    }
  }

  /**
   * The source changed: the next onReset fetches the messages again instead of the cached ones.
   */
  final void clearCache() {
    messages = null;
  }

  public final void unsuppress() {
    // Acts only on a change and rebuilds all rows, like suppress.
    if (suppressed) {
      suppressed = false;
      messages = null;
      onReset();
    }
  }

  /**
   * The day key comes from the sent date, or from the received date when there is none. Rows keyed
   * by received date are always bound showing the recipient, whatever showSender says.
   */
  private void addMessage(final Message msg, final boolean showSender) {
    Date day = msg.getSentDate();
    if (day == null) {
      day = msg.getReceivedDate();
      day = StringUtil.truncateToDay(day);
      ImageRowRenderer item = new ImageRowRenderer(signature, preferHtml, suppressed, Theme.panel173);
      item.bindMessage(msg, false);
      this.messageMap.add(day, item);

      if (this.listener != null) {
        // The listener gets the day key and the row together with the comparator.
        this.listener.onItemAdded(day, item, this.comparator);
      }
    } else {
      day = StringUtil.truncateToDay(day);
      ImageRowRenderer item = new ImageRowRenderer(signature, preferHtml, suppressed, Theme.panel173);
      item.bindMessage(msg, showSender);
      this.messageMap.add(day, item);

      if (this.listener != null) {
        this.listener.onItemAdded(day, item, this.comparator);
      }
    }
  }

  /**
   * Walks groups in key order and rows in stored order, returning the row seen just before the
   * first one not newer than msg. With rows uid 9, 8, 7 at one time and msg 8, it returns 9. It
   * returns null when msg is first, or when every row is newer.
   */
  public final Message previousMessage(final Message msg) {
    Message prevMessage = null;
    ObjectComparator comp = new MessageComparator();
    Enumeration dates = this.messageMap.keys();
    while (dates.hasMoreElements()) {
      Object date = dates.nextElement();

      Vector vec = this.messageMap.getValues(date);
      if (vec != null) {
        Enumeration msgs = vec.elements();
        while (msgs.hasMoreElements()) {
          ImageRowRenderer item = (ImageRowRenderer)msgs.nextElement();
          if (comp.compare(item, msg) != -1) {
            return prevMessage;
          }
          prevMessage = item.getMessage();
        }
      }
    }
    return null;
  }

  /**
   * Returns the first row that compares older than msg: with 9, 8, 7 and msg 8 it returns 7; null
   * when none is older.
   */
  public final Message nextMessage(final Message msg) {
    ObjectComparator comp = new MessageComparator();
    Enumeration dates = this.messageMap.keys();
    while (dates.hasMoreElements()) {
      Object date = dates.nextElement();
      Vector vec = this.messageMap.getValues(date);
      if (vec != null) {
        Enumeration msgs = vec.elements();
        while (msgs.hasMoreElements()) {
          ImageRowRenderer item = (ImageRowRenderer)msgs.nextElement();
          if (comp.compare(item, msg) == 1) {
            return item.getMessage();
          }
        }
      }
    }
    return null;
  }

  public final Folder getFolder() {
    // Uses the account's current folder, otherwise the mailbox tree's type 0 folder; lookup
    // failures are logged and null is returned.
    Folder folder1 = this.account.getCurrentFolder();
    if (folder1 == null) {
      FolderList flist = ServiceLocator.getAdvancedEngine().getMailboxTree();
      try {
        folder1 = flist.getFolderByType(0);
      } catch (StoreException ex) {
        Log.errorWithCause("Couldnt get special folder id", ex);
      } catch (SerializationException sx) {
        Log.errorWithCause("Couldnt get special folder id", sx);
      }
    }
    return folder1;
  }

  public final void setFolder(final Folder aFolder) {
    // Only a changed folder is stored and passed on to the account.
    if (this.folder == null || !this.folder.equals(aFolder)) {
      this.folder = aFolder;
      this.account.setCurrentFolder(aFolder);
    }
  }

  public final void setListener(final DataChangeListener aListener) {
    // A new non-null listener is reset at once so it reads the current rows; passing the same
    // listener again does nothing.
    if (this.listener != aListener) {
      this.listener = aListener;
      if (this.listener != null) {
        this.listener.onReset();
      }
    }
  }

  public final Enumeration groupKeys() {
    return messageMap.keys();
  }

  public final void setFilter(final ItemFilter newFilter, final boolean apply) {
    this.filter = newFilter;
    // With apply false the filter only takes effect at the next onReset.
    if (apply) {
      onReset();
    }
  }

  public final Enumeration itemsForGroup(final Object key) {
    return messageMap.getValues(key).elements();
  }

  public final void refresh() {
    // Only pauses; nothing reloads until resume.
    this.paused = true;
  }

  public final void resume() {
    // Does nothing when not paused; reloads fully when no messages are cached, otherwise applies
    // the waiting changes.
    if (paused) {
      paused = false;
      if (messages == null) {
        onReset();
      } else {
        applyPendingChanges();
      }
    }
  }

  protected boolean showsSender() {
    boolean ret = true;
    Folder folder = account.getCurrentFolder();

    // Folders of type 5 show the recipient; subclasses may override this.
    if (folder != null && folder.type == 5) {
      ret = false;
    }

    return ret;
  }


  private void applyPendingChanges() {
    if (paused) return;
    synchronized(lock) {
      boolean rebind = false;
      // With nothing waiting it returns at once and the cache is kept.
      if (pendingAdds.length == 0 && pendingUpdates.length == 0 && pendingRemoves.length == 0) {
        return;
      }
      boolean showSender = showsSender();
      // Summaries for added uids are turned into rows, and each row is announced to the listener.
      Vector add = account.getSummariesByIds(getFolder(), pendingAdds);
      for (Enumeration en=add.elements();en.hasMoreElements();) {
        MessageSummary summary = (MessageSummary)en.nextElement();
        addMessage(summary, showSender);
        rebind = true;
      }

      Vector update = account.getSummariesByIds(getFolder(), pendingUpdates);
      for (Enumeration ex=update.elements();ex.hasMoreElements();) {
        MessageSummary summary = (MessageSummary)ex.nextElement();
        Date day = summary.getSentDate();
        if (day == null) {
          day = summary.getReceivedDate();
          day = StringUtil.truncateToDay(day);
          // The row is looked up with the same day key that addMessage uses; a missing row is
          // added as new instead.
          ImageRowRenderer rowItem = (ImageRowRenderer)messageMap.getValue(day, summary);
          if (rowItem == null) {
            addMessage(summary, showSender);
          } else {
            rowItem.bindMessage(summary, false);
            if (this.listener != null) {
              this.listener.onItemUpdated(day, rowItem);
            }
          }
        } else {
          day = StringUtil.truncateToDay(day);
          ImageRowRenderer rowItem = (ImageRowRenderer)messageMap.getValue(day, summary);
          if (rowItem == null) {
            addMessage(summary, showSender);
          } else {
            rowItem.bindMessage(summary, showSender);
            if (this.listener != null) {
              this.listener.onItemUpdated(day, rowItem);
            }
          }
        }
        rebind = true;
      }

      // Each removed uid is found by a linear search of all groups; the first match is removed and
      // the labelled break ends both loops, while an unknown uid removes nothing.
      for (int i=0;i<pendingRemoves.length;++i) {
        int uid = pendingRemoves[i];
        Object day = null;
        ImageRowRenderer rowItem = null;
        loop:
        for (Enumeration dt=messageMap.keys();dt.hasMoreElements();) {
          day = dt.nextElement();
          Vector msgs = messageMap.getValues(day);
          if (msgs == null) continue;
          for (Enumeration ex=msgs.elements();ex.hasMoreElements();) {
            if ((rowItem = (ImageRowRenderer)ex.nextElement()).getMessage().getUid() == uid) {
              messageMap.removeValue(day, rowItem);
              if (this.listener != null) {
                this.listener.onItemRemoved(day, rowItem, this.comparator);
              }
              break loop;
            }
          }
        }
        rebind = true;
      }
      pendingAdds = new int[0];
      pendingUpdates = new int[0];
      pendingRemoves = new int[0];
      // Any applied change drops the cache, so the next onReset fetches fresh messages.
      if (rebind) {
        messages = null;
      }
    }
  }

  public final Object currentGroupKey() {
    // The current group key and item are kept on the account, not in this model.
    return account.getContext();
  }

  public final void setCurrentGroupKey(final Object currentGroupKey) {
    account.setContext(currentGroupKey);
  }

  public final Object currentItem() {
    return account.getData();
  }

  public final void setCurrentItem(final Object o) {
    account.setData(o);
  }

  private MessageComparator comparator;
  public final ObjectComparator getComparator() {
    // Returns a new MessageComparator on each call rather than the field.
    return new MessageComparator();
  }

  /**
   * Appends ids from other that are not yet present while keeping the order: {1,2} merged with
   * {2,3,3} gives {1,2,3}.
   */
  static int[] mergeIds(int[] merge,int[] other) {
    IntVector vec = new IntVector(merge);
    int ithCount = other.length;
    for(int i = 0; i < ithCount; i++) {
       if(!vec.contains(other[i])) {
           vec.addElement(other[i]);
       }
    }
    return vec.toArray();
  }

  void scheduleSync() {
    try {
      // A failure to queue is ignored; the changes stay pending until the next apply.
      ApplicationController.getInstance().getHost().callSerially(new SyncRunnable(MessageListModel.this));
    } catch (SerialCallException ex) {
    }
  }

  public final void onReset() {
    // Display settings are read again from config on every reset and passed to each new row.
    Config config = ServiceLocator.getSettingsStore().getConfig();
    this.preferHtml = config.isTwoLineLayout();
    this.signature = config.getTimeFormat();
    // All rows are cleared before rebuilding; if fetching throws, the error is logged and the map
    // stays empty.
    this.messageMap.clear();
    boolean showSender = showsSender();

    try {
      if (messages == null || messages.size()==0) {
        Vector vec = new Vector();
        for (Enumeration msgs = fetchMessages();msgs.hasMoreElements();) {
          vec.addElement(msgs.nextElement());
        }
        messages = vec;
      }
      for (int i=0;i<messages.size();++i) {
        Message msg = (Message)messages.elementAt(i);
        if (this.filter == null || this.filter.accepts(msg)) {
          addMessage(msg, showSender);
        }
      }
      // Even while paused the rows are rebuilt, but the listener is not told.
      if (!paused && this.listener != null) {
        this.listener.onReset();
      }
    } catch (StoreException ex) {
      Log.errorWithCause("Error retrieving messages in onReset", ex);
    } catch (SerializationException sx) {
      Log.errorWithCause("Error retrieving messages in onReset", sx);
    }
  }

  protected Enumeration fetchMessages() throws StoreException, SerializationException {
    // With no current folder it reads the mailbox tree's type 2 folder; subclasses supply other
    // sources.
    if (account.getCurrentFolder() == null) {
      return account.getAllSummaries(account.getMailboxTree().getFolderByType(2)).elements();
    } else {
      return account.getAllSummaries(account.getCurrentFolder()).elements();
    }
  }

  /**
   * Static entry that SyncRunnable uses to run the private applyPendingChanges.
   */
  static void applyPending(MessageListModel model) {
    model.applyPendingChanges();
  }
}
