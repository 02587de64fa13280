/*
 * A sync state whose nextState checks the event and contact collections for local changes. It
 * records when each check ended and how long it took, then returns the synchronizing state or, on
 * an exception, the error state. Collections found changed are scheduled on the synchronizing
 * state unless outgoing mail is waiting. forceCheck and the per-kind failure flags carry over from
 * one nextState call to the next. Once cancel is called, nextState returns null. The constructor
 * registers the object as a DeviceInfo listener, and deliver forwards collections to the
 * synchronizing state.
 */
package unnamed;

import com.melreno.marja.services.data.Collection;

import java.util.Date;
import java.util.Vector;

public final class PimChangeChecker extends SyncState
  implements Event3
{
  /**
   * Set when a decode error cut that check short, so the next nextState rechecks that kind
   * regardless of the schedule.
   */
  private boolean contactsFailed;
  private boolean eventsFailed;
  /**
   * Time 0 and zero duration until the first check of each kind completes.
   */
  private Date lastEventCheck;
  private long lastEventDuration;
  private Date lastContactCheck;
  private long lastContactDuration;
  private boolean forceCheck;
  private boolean eventsChanged;
  private boolean contactsChanged;
  /**
   * Only cancel sets this, and it is never cleared, so after cancel every nextState returns null.
   */
  private boolean cancelled = false;
  
  public PimChangeChecker(SyncEngineContext parent)
  {
    super(parent);
    new Object();
    contactsFailed = false;
    eventsFailed = false;
    lastEventCheck = new Date(0L);
    lastEventDuration = 0L;
    lastContactCheck = new Date(0L);
    lastContactDuration = 0L;
    forceCheck = false;
    DeviceInfo.getInstance();
    DeviceInfo.addListener(this);
  }
  
  /**
   * The order matters. A missing or disabled collection 2, or a PIM lock, rules out a check even
   * when forceCheck is set. Otherwise force wins, then an unexpired security session suppresses
   * the check, and only then does the schedule decide.
   */
  private boolean needsEventSync()
  {
    if ((account().findCollection(2) == null) || (!account().findCollection(2).isEnabled()) || 
      (PimUtil.isLocked())) {
      return false;
    }
    if (forceCheck) {
      return true;
    }
    SecurityManager sm = SecurityManager.getInstance();
    // The auto-lock minutes are converted to milliseconds; 5 minutes gives 300000.
    if (sm.newSession(sm.getAutoLockMinutes() * 60000L, 0L).getRemainingTime(0L) > 0L) {
      return false;
    }
    return account().syncSchedule.shouldSyncAfterChange(lastEventCheck, lastEventDuration);
  }
  
  /**
   * Same decision as needsEventSync, but for collection 1 and the contact timestamps.
   */
  private boolean needsContactSync()
  {
    if ((account().findCollection(1) == null) || (!account().findCollection(1).isEnabled()) || 
      (PimUtil.isLocked())) {
      return false;
    }
    if (forceCheck) {
      return true;
    }
    SecurityManager sm = SecurityManager.getInstance();
    if (sm.newSession(sm.getAutoLockMinutes() * 60000L, 0L).getRemainingTime(0L) > 0L) {
      return false;
    }
    return account().syncSchedule.shouldSyncAfterChange(lastContactCheck, lastContactDuration);
  }
  
  private SyncAccount account()
  {
    return game.getSyncContext().account;
  }
  
  /** Mail waits to go: queued meeting responses or messages in the outbox. */
  private boolean needsEmailSync()
  {
    return game.getEmailSync().hasMeetingResponses() || game.getOutboxState().getQueuedMessages().size() > 0;
  }
  
  public final int getType()
  {
    return 3;
  }
  
  /**
   * Reads forceCheck without clearing it; only nextState clears it.
   */
  public final boolean hasChanges()
  {
    return (needsEventSync()) || (needsContactSync());
  }
  
  public final void forceNextCheck()
  {
    forceCheck = true;
  }
  
  public final SyncState nextState()
  {
    new Trace();
    try
    {
      if (cancelled) {
        return null;
      }
      boolean newItems = false;
      Vector toCheck = new Vector();
      
      // A previous failure forces a retry. The flags are reset right after, so a failure is
      // retried once unless it happens again.
      eventsChanged = ((eventsFailed) || (needsEventSync()));
      contactsChanged = ((contactsFailed) || (needsContactSync()));
      forceCheck = false;
      eventsFailed = false;
      contactsFailed = false;
      if (cancelled) {
        return null;
      }
      if (eventsChanged)
      {
        String eventsString = Translations.getString(2);
        game.setStatus(Translations.getFormatted(89, eventsString));
        Log.trace("CheckingPimChangesState : Checking for changes to events");
        game.setStatus(Translations.getString(524));
        
        Collection pimList = account().findCollection(2);
        // Times the fetch, so a start at 1000 ms and an end at 1350 ms store a duration of 350.
        Date dateStart = new Date();
        try
        {
          if (game.getCalendarSync().fetchChanges())
          {
            Log.trace("CheckingPimChangesState : Synchronizing events changes");
            newItems = true;
            toCheck.addElement(pimList);
          }
        }
        catch (SyncException e)
        {
          game.setStatus(Translations.getString(464) + ": " + e.getMessage());
          // A SyncException with a positive error code goes to the outer handler and the error
          // state. Any other only updates the status, and the check still counts as done.
          if (e.getErrorCode() > 0) {
            throw e;
          }
        }
        catch (DecodeException e)
        {
          // The event timestamps stay unchanged. The kind is marked failed for a retry, and the
          // contact check is skipped this round.
          game.setStatus(Translations.getString(523));
          eventsFailed = true;
          return chooseNextState();
        }
        Date dateEnd = new Date();
        lastEventCheck = dateEnd;
        lastEventDuration = (dateEnd.getTime() - dateStart.getTime());
      }
      if (cancelled) {
        return null;
      }
      if (contactsChanged)
      {
        String contactsString = Translations.getString(2);
        game.setStatus(Translations.getFormatted(89, contactsString));
        Log.trace("CheckingPimChangesState : Checking for changes to contacts");
        game.setStatus(Translations.getString(524));
        
        Collection pimList = account().findCollection(1);
        Date dateStart = new Date();
        // Only decode errors are handled here; a SyncException from loading contacts goes to the
        // outer handler.
        try
        {
          if (game.getContactSync().loadChanges())
          {
            Log.trace("CheckingPimChangesState : Synchronizing contacts changes");
            newItems = true;
            toCheck.addElement(pimList);
          }
        }
        catch (DecodeException e)
        {
          game.setStatus(Translations.getString(523));
          contactsFailed = true;
          return chooseNextState();
        }
        Date dateEnd = new Date();
        lastContactCheck = dateEnd;
        lastContactDuration = (dateEnd.getTime() - dateStart.getTime());
      }
      if (cancelled) {
        return null;
      }
      // Pending outgoing mail returns the synchronizing state before the changed collections are
      // scheduled.
      if (needsEmailSync()) {
        return game.getSynchronizingState();
      }
      if (newItems)
      {
        // Changed collections are scheduled with version number 0.
        game.getSynchronizingState().scheduleCollections(toCheck, 0);
        
        return game.getSynchronizingState();
      }
      if (account().syncSchedule.isSyncDue(new Date())) {
        return game.getSynchronizingState();
      }
      return game.getSynchronizingState();
    }
    catch (SyncException e)
    {
      Log.errorWithCause("Exception running CheckingPimChangesState.", e);
      
      game.getErrorState().setException(e);
      return game.getErrorState();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      Log.errorWithCause("Unexpected exception running CheckingPimChangesState.", t);
      if ((t instanceof Exception)) {
        game.getErrorState().setException((Exception)t);
      } else {
        game.getErrorState().setMessage(t.toString());
      }
      return game.getErrorState();
    }
  }
  
  private SyncState chooseNextState()
  {
    if (account().syncSchedule.isSyncDue(new Date())) {
      return game.getSynchronizingState();
    }
    return game.getSynchronizingState();
  }
  
  public final void onFinish() {}
  
  /**
   * Passes the collections and version number straight to the synchronizing state.
   */
  public final void deliver(Vector pimChanges, int versionNumber)
  {
    game.getSynchronizingState().scheduleCollections(pimChanges, versionNumber);
  }
  
  public final int getPriority()
  {
    return 3;
  }
  
  public final void cancel()
  {
    cancelled = true;
  }
}
