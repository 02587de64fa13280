/*
 * Connects the MIDlet lifecycle to the application controller. On first run, start fills the
 * stored client settings from application properties. Later calls swap views and dialogs on the
 * shared Clock display and manage two commands the presenter owns, lock and secondary. The current
 * view, the cached inbox view, the saved view value and the commandsEnabled flag are state shared
 * by setView, pauseView, resumeView, the command callbacks and dispatchCommand. pauseView tears
 * the current view down and keeps its value, and resumeView hands that value back once a view is
 * set again; shutdown and onConfigChanged switch caches and in-memory translations in opposite
 * directions around host.pause and host.resume.
 */
package unnamed;

import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.SyncSchedule;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class MidletPresenter implements Presenter, EventListener, ActionHandler
{
  /**
   * Set false when setView, commandRemoved or dispatchCommand attach secondaryCommand to the view,
   * and set true when it is removed again; dispatchCommand reads it so neither the add nor the
   * remove is repeated.
   */
  private boolean commandsEnabled;
  /**
   * The view last passed to setView; null before the first view and after pauseView, and the exit
   * and back branches of dispatchCommand expect it to be set.
   */
  private DataBindable currentView;
  /**
   * Matched by identity in dispatchCommand and in the command callbacks; it is attached only while
   * auto-lock is on and the view is neither a LockScreenView nor a ShutdownView.
   */
  private Command4 lockCommand = new Command4(Translations.getString( 361 ), 1, 400 );
  /**
   * Attached to views whose isValid returns false; choosing it calls host.refreshHost.
   */
  private Command4 secondaryCommand = new Command4( Translations.getString( 357 ), 7, 401 );
  /**
   * Static shared instances that dispatchCommand matches by identity; handling them only adds or
   * removes secondaryCommand.
   */
  public final static Command4 backCommand = new Command4("", 1, 402);
  public final static Command4 exitCommand = new Command4("", 1, 403);
  protected MIDlet midlet;
  protected ApplicationController host;
  /**
   * Taken from the view in pauseView and handed back by resumeView; it is kept until resumeView
   * runs while a view is current.
   */
  private Object savedViewState;
  /**
   * Single inbox view reused by createView; pauseView and releaseMainView drop it so the next
   * request builds a new one.
   */
  private EmailInboxView mainView;
  /**
   * Looked up once through loadClass, then cached for the identity comparison in createView;
   * errorViewClass works the same way for showError.
   */
  private static Class mainViewClass;
  private static Class errorViewClass;

  public MidletPresenter( MIDlet midlet )
  {
    // Starts true because no view carries secondaryCommand yet.
    commandsEnabled = true;
    this.midlet = midlet;
  }
  public void start( ApplicationController host )
  {
    // A missing property gives level 2, but an unrecognised value such as Verbose falls through
    // every comparison to 4, so only an absent entry keeps the debug level.
    String logLevel;
    // 0 = all, 1 = trace, 2 = debug, 3 = info, 4 = warn, 5 = error
    Log.setLevel( (logLevel = midlet.getAppProperty("X-Diagnostics-LogLevel")) == null ? 2 :
      logLevel.equalsIgnoreCase("All") ? 0 :
      logLevel.equalsIgnoreCase("Trace") ? 1 :
      logLevel.equalsIgnoreCase("Debug") ? 2 :
      logLevel.equalsIgnoreCase("Info") ? 3 :
      logLevel.equalsIgnoreCase("Warn") ? 4 :
      logLevel.equalsIgnoreCase("Error") ? 5 : 4 );

    Log.setLogSink( new NullListener() );
    this.host = host;
    // Registered before the settings are read; idle events then reach onEvent and are forwarded to
    // the host.
    EventBus.getInstance().addListener("Idle.event", this);
    // Changed in place throughout this method and saved once at the end.
    MutableConfig clientConfig = ServiceLocator.getSettingsStore().getMutableConfig();
    // not configured yet: take the settings from the application properties
    if( StringUtil3.isWhitespaceOnly(clientConfig.getEmail()) )
    {
      // Diagnostics are only set up when a log path is given; EnabledByDefault alone changes
      // nothing.
      String logPath = midlet.getAppProperty("X-Diagnostics-LogPath");
      String enabledByDefault = null;
      boolean enableLogging = false;
      // Matches true in any case and with surrounding spaces, so " TRUE " enables logging.
      if (((enabledByDefault = midlet.getAppProperty("X-Diagnostics-EnabledByDefault")) != null) &&
        ("true".equals(enabledByDefault.toLowerCase().trim())))
      {
        enableLogging = true;
      }
      
      if (!(StringUtil3.isWhitespaceOnly(logPath)))
      {
        clientConfig.setDiagnosticsLogPath(logPath);
        try
        {
          if (enableLogging)
          {
            // enableDiagnostics reads the path again through getLogPath, which prefers this same
            // property.
            enableDiagnostics();
            clientConfig.setDiagnosticsEnabled(true);
          }
        }
        catch (Exception e)
        {
          clientConfig.setDiagnosticsEnabled(false);
        }
      }

      String subjectFormat = midlet.getAppProperty("X-Server-Event-Subject-Format");
      // A missing format becomes empty so replaceAll gets a string; each %* then becomes *, e.g.
      // Meeting %* is stored as Meeting *.
      if (subjectFormat == null)
      {
        subjectFormat = "";
      }
      subjectFormat = StringUtil3.replaceAll(subjectFormat, "%*", "*");
      clientConfig.setMeetingSubjectFormat(subjectFormat);

      // These four are passed on as returned, so a missing property passes null.
      clientConfig.setEmailAddress(midlet.getAppProperty("X-Configuration-Email"));
      clientConfig.setServerHost(midlet.getAppProperty("X-Configuration-Server"));
      clientConfig.setDomain(midlet.getAppProperty("X-Configuration-Domain"));
      clientConfig.setUserName(midlet.getAppProperty("X-Configuration-Username"));

      String connectionProperty = midlet.getAppProperty("X-Configuration-Secure");
      if (connectionProperty != null)
      {
        // Any present value other than true, in any case, turns SSL off; only an absent property
        // leaves the stored setting.
        clientConfig.setUseSsl(connectionProperty.equalsIgnoreCase("true"));
      }

      connectionProperty = midlet.getAppProperty("X-Configuration-Autocomplete");
      if (connectionProperty != null)
      {
        clientConfig.setEnableAddressLookup(connectionProperty.equalsIgnoreCase("true"));
      }
      
      String calendarInterval = midlet.getAppProperty("X-Collection-Calendar-FilterType");
      PimList calendarList = clientConfig.findByType(2);
      // Unmatched or missing interval names leave the list's existing filter type; TwoWeeks maps
      // to 4 for both the calendar and the email list.
      if ("TwoWeeks".equalsIgnoreCase(calendarInterval))
      {
        calendarList.setFilterType(4);
      }
      else if ("OneMonth".equalsIgnoreCase(calendarInterval))
      {
        calendarList.setFilterType(5);
      }
      else if ("ThreeMonths".equalsIgnoreCase(calendarInterval))
      {
        calendarList.setFilterType(6);
      }
      else if ("SixMonths".equalsIgnoreCase(calendarInterval))
      {
        calendarList.setFilterType(7);
      }

      String emailInterval = midlet.getAppProperty("X-Collection-Email-FilterType");
      PimList emailList = clientConfig.findByType(0);
      if ("OneDay".equalsIgnoreCase(emailInterval))
      {
        emailList.setFilterType(1);
      }
      else if ("ThreeDays".equalsIgnoreCase(emailInterval))
      {
        emailList.setFilterType(2);
      }
      else if ("OneWeek".equalsIgnoreCase(emailInterval))
      {
        emailList.setFilterType(3);
      }
      else if ("TwoWeeks".equalsIgnoreCase(emailInterval))
      {
        emailList.setFilterType(4);
      }
      else if ("OneMonth".equalsIgnoreCase(emailInterval))
      {
        emailList.setFilterType(5);
      }

      String emailBodyTypeProperty = midlet.getAppProperty("X-Collection-Email-BodyType");
      // Anything but html, including a missing property, selects body type 0 and turns HTML off.
      if ("html".equalsIgnoreCase(emailBodyTypeProperty))
      {
        clientConfig.setHtmlEmailEnabled(true);
        emailList.setBodyType(1);
      }
      else
      {
        clientConfig.setHtmlEmailEnabled(false);
        emailList.setBodyType(0);
      }

      String plainTruncationProperty = midlet.getAppProperty("X-Collection-Email-PlainTruncation");
      if (!(StringUtil3.isWhitespaceOnly(plainTruncationProperty)))
      {
        try
        {
          int plainTruncation;
          // Accepted only from 512 to 102400 inclusive; 256 is dropped without a log entry, while
          // non-numeric text is logged.
          if (((plainTruncation = Integer.parseInt(plainTruncationProperty)) >= 512) &&
            (plainTruncation <= 102400))
          {
            clientConfig.setPlainTextTruncation(plainTruncation);
          }
        }
        catch (NumberFormatException nfex)
        {
          Log.error("Invalid configuration setting X-Collection-Email-PlainTruncation: " +
              plainTruncationProperty);
        }
      }

      String htmlTruncationProperty = midlet.getAppProperty("X-Collection-Email-HtmlTruncation");
      if (!(StringUtil3.isWhitespaceOnly(htmlTruncationProperty)))
      {
        try
        {
          int htmlTruncation;
          // Same pattern with a lower bound of 4096, so 2048 is ignored without logging.
          if (((htmlTruncation = Integer.parseInt(htmlTruncationProperty)) >= 4096) &&
            (htmlTruncation <= 102400))
          {
            clientConfig.setHtmlTextTruncation(htmlTruncation);
          }
        }
        catch (NumberFormatException nfex)
        {
          Log.error("Invalid configuration setting X-Collection-Email-HtmlTruncation: " +
              htmlTruncationProperty);
        }
      }
      String calendarEnabledProperty = midlet.getAppProperty("X-Collection-Calendar-Enabled");
      if (!(StringUtil3.isWhitespaceOnly(calendarEnabledProperty)))
      {
        // Stores the inverse of the property: any non-blank value other than true disables
        // calendar interaction, which the X-Collections handling below relies on.
        clientConfig.setDisableCalendarInteraction(!calendarEnabledProperty.equalsIgnoreCase("true"));
      }

      PimList contactsList = clientConfig.findByType(1);
      
      String collections = midlet.getAppProperty("X-Collections");
      // A non-blank list works as an allow-list: all three lists are disabled first and only names
      // found re-enable them. Names are trimmed and compared without case, and unknown ones are
      // ignored. Calendar stays off when interaction was disabled above, e.g. Email, Calendar with
      // X-Collection-Calendar-Enabled=false enables only email.
      if (!(StringUtil3.isWhitespaceOnly(collections)))
      {
        contactsList.setEnabled(false);
        emailList.setEnabled(false);
        calendarList.setEnabled(false);
        
        Vector collectionList = StringUtil3.splitToVector(collections, ',');
        Enumeration members = collectionList.elements();
        while (members.hasMoreElements())
        {
          String collection = ((String) members.nextElement()).trim();
          if (collection.equalsIgnoreCase("email"))
          {
            emailList.setEnabled(true);
          }
          else if (collection.equalsIgnoreCase("contacts"))
          {
            contactsList.setEnabled(true);
          }
          else if (collection.equalsIgnoreCase("calendar"))
          {
            if (!(clientConfig.isCalendarInteractionDisabled()))
            {
              calendarList.setEnabled(true);
            }
          }
        }
      }

      String directPushInterval = midlet.getAppProperty("X-Configuration-Heartbeat");
      if (!(StringUtil3.isWhitespaceOnly(directPushInterval)))
      {
        try
        {
          int directPushHeartbeatInterval = Integer.valueOf(directPushInterval);
          // Accepted from 60 to 3600 inclusive; 30 is logged and the stored interval is left
          // unchanged.
          if ((directPushHeartbeatInterval >= 60) && (directPushHeartbeatInterval <= 3600))
          {
            clientConfig.setDirectPushHeartbeatInterval(directPushHeartbeatInterval);
          }
          else
          {
            Log.error("jad contained illegal value: " + directPushInterval + ", for X-Configuration-Heartbeat" );
          }
        }
        catch (NumberFormatException nfex )
        {
          Log.error("jad contained illegal value: " + directPushInterval + ", for X-Configuration-Heartbeat" );
        }
      }

      String estimateLimit = midlet.getAppProperty("X-Configuration-EstimateLimit");
      if (!(StringUtil3.isWhitespaceOnly(estimateLimit)))
      {
        try
        {
          int serverEstimateLimit = Integer.valueOf(estimateLimit);
          // The upper bound is exclusive: 1999 is stored, 2000 is logged.
          if ((serverEstimateLimit >= 0) && (serverEstimateLimit < 2000))
          {
            clientConfig.setServerEstimateLimit(serverEstimateLimit);
          }
          else
          {
            Log.error("jad contained illegal value: " + estimateLimit + ", for X-Configuration-EstimateLimit" );
          }
        }
        catch (NumberFormatException nfex )
        {
          Log.error("jad contained illegal value: " + estimateLimit + ", for X-Configuration-EstimateLimit" );
        }
      }

      String signature = midlet.getAppProperty("X-Configuration-Signature");
      if (!(StringUtil3.isWhitespaceOnly(signature)))
      {
        clientConfig.setSignature(signature);
      }

      String peakSync = midlet.getAppProperty("X-Configuration-PeakSync");
      if (!(StringUtil3.isWhitespaceOnly(peakSync)))
      {
        try
        {
          int value = Integer.valueOf(peakSync).intValue();
          // Only the listed values are accepted; 10, for example, is logged and the schedule keeps
          // its previous peak value.
          if( value != -1 &&
              value != 0 &&
              value != 5 &&
              value != 15 &&
              value != 30 &&
              value != 60 )
          {
            Log.error( "jad contained illegal value: " + peakSync + ", for X-Configuration-PeakSync" );
          }
          else
          {
            SyncSchedule schedule = clientConfig.getSyncSchedule();
            schedule.setPeakSync( value );
          }
        }
        catch( NumberFormatException ex )
        {
          Log.error( "jad contained illegal value: " + peakSync + ", for X-Configuration-PeakSync" );
        }
      }

      String offPeakSync = midlet.getAppProperty("X-Configuration-OffPeakSync");
      if( !StringUtil3.isWhitespaceOnly( offPeakSync ) )
      {
        try
        {
          int value = Integer.valueOf(offPeakSync).intValue();
          // Same accepted set as peak sync.
          if( value != -1 &&
              value != 0 &&
              value != 5 &&
              value != 15 &&
              value != 30 &&
              value != 60 )
          {
            Log.error( "jad contained illegal value: " + offPeakSync + ", for X-Configuration-OffPeakSync" );
          }
          else
          {
            SyncSchedule schedule = clientConfig.getSyncSchedule();
            schedule.setOffPeakSync( value );
          }
        }
        catch( NumberFormatException ex )
        {
          Log.error( "jad contained illegal value: " + offPeakSync + ", for X-Configuration-OffPeakSync" );
        }
      }

      String prohibitExternalLocation = midlet.getAppProperty("X-Install-ProhibitExternal");
      if (!(StringUtil3.isWhitespaceOnly(prohibitExternalLocation)))
      {
        // Lower-cased but not trimmed before the exact comparison, so "true " leaves the flag
        // false.
        clientConfig.setProhibitExternalLocation("true".equals(prohibitExternalLocation.toLowerCase()));
      }
    }
    else
    {
      // Already configured: stored settings are left as they are and only the file logger is
      // restarted when it is enabled.
      if( clientConfig.isEnableDiagnostics() )
      {
        enableDiagnostics();
      }
    }
    // Runs on both branches, so first-run values persist, and a later start takes the else branch
    // once the stored email is not blank.
    ServiceLocator.getSettingsStore().saveConfig( clientConfig );
  }
  public void onResume()
  {
  }
  public final void destroyApp()
  {
    midlet.notifyDestroyed();
    Log.info( "midlet destroyed" );
  }
  public void requestPlatform( String url )
  {
    // Failures are logged and not rethrown; a missing handler is a warning, and any other
    // Throwable is logged as an error.
    try
    {
      midlet.platformRequest( url );
    }
    catch (ConnectionNotFoundException ex)
    {
      Log.warnWithCause(Translations.getString(273) + url, ex );
    }
    catch( Throwable t )
    {
      Log.errorWithCause( "Couldn't perform platform request", t );
    }
  }
  /**
   * Inbox requests reuse the cached instance, while every other class gets a new view on each
   * call.
   */
  public final void showView( Class viewClass, Object data )
  {
    DataBindable view = createView( viewClass );
    if( view != null )
    {
      setView( view, data, true );
    }
  }
  /**
   * Tears down the outgoing view, binds and installs the new one on the Clock display, then
   * attaches the presenter's commands. When contentView is already current, as with dismissDialog,
   * the teardown is skipped, and update false keeps its bound data.
   */
  public void setView( DataBindable contentView, Object data, boolean update )
  {
    if( currentView != null && currentView != contentView )
    {
      if( currentView instanceof ContentListener && !(currentView instanceof BackgroundAlert) )
      {
        // The lock command is removed under the same conditions used when adding it, so only a
        // view that received it loses it.
        if( host.isAutoLockEnabled() &&
          !(currentView instanceof LockScreenView) &&
          !(currentView instanceof ShutdownView) )
        {
          ((ContentListener)currentView).onItemRemoved(lockCommand);
        }
      }

      if( currentView instanceof DataBindable && !(currentView instanceof BackgroundAlert) )
      {
        currentView.removeListener( null );
      }

      // The inbox view is kept for reuse, so instead of clearing its value only its resources and
      // the shared image cache are released.
      if (currentView != mainView)
      {
        currentView.clearValue();
      }
      else
      {
        ((EmailInboxView)currentView).releaseResources();
        ImageRowRenderer.clearCache();
      }
    }

    currentView = contentView;
    if( update )
    {
      currentView.setValue( data );
    }

    // The cast is unconditional, so every view passed here must also be a ContentListener.
    Clock.getInstance( midlet ).setScreen( (ContentListener)currentView );

    if( currentView instanceof ContentListener && !(currentView instanceof BackgroundAlert) )
    {
      // Views that report invalid get secondaryCommand, and commandsEnabled records that it is now
      // attached.
      if( !currentView.isValid() )
      {
        ((ContentListener)currentView).onItemAdded(secondaryCommand);
        commandsEnabled = false;
        if( host.isAutoLockEnabled() &&
            !(currentView instanceof LockScreenView) &&
            !(currentView instanceof ShutdownView) )
        {
          ((ContentListener)currentView).onItemAdded(lockCommand);
        }
      }
    }

    if( currentView instanceof DataBindable && !(currentView instanceof BackgroundAlert) )
    {
      currentView.removeListener( this );
    }
  }

  private DataBindable createView(Class classDef )
  {
    // exitMethod in the finally block keeps this entry log paired with an exit, even when creation
    // fails.
    Log.enterMethod("ApplicationController", "getView");
    Log.logParams(new String[] {"view", classDef.getName()});
    try
    {
      // The inbox class is loaded on the first call; a missing class surfaces as
      // NoClassDefFoundError, which the catch below does not handle because it takes only
      // Exception.
      if (classDef == (mainViewClass == null ? ( mainViewClass = loadClass("unnamed.EmailInboxView")) : mainViewClass))
      {
        if (mainView == null)
        {
          mainView = (EmailInboxView) classDef.newInstance();
          mainView.setDisplay( host );
        }
        
        return mainView;
      }
      else
      {
        // Any other class needs a public no-argument constructor and must implement DataBindable;
        // failures land in the catch.
        DataBindable result = (DataBindable)classDef.newInstance();
        result.setDisplay(host);
        return result;
      }
    }
    catch (Exception e)
    {
      Log.errorWithCause("Failed to instantiate view class: " + classDef.getName(), e);
    }
    finally
    {
      Log.exitMethod();
    }

    // Reached only when instantiation fails; showView then leaves the current view in place.
    return null;
  }

  public void showDialog(BaseDialog dialog )
  {
    // The dialog replaces the view on the display but currentView is unchanged, so dismissDialog
    // can put that view back.
    Clock.getInstance( midlet ).setScreen( dialog );
    dialog.showNotify();
  }

  public void dismissDialog()
  {
    Clock clock = Clock.getInstance( midlet );
    // Acts only when a dialog is on screen; the mismatch is reported only while trace logging is
    // on.
    if( clock.getCurrentScreen() instanceof BaseDialog )
    {
      ((BaseDialog)clock.getCurrentScreen()).destroy();
      
      // Reinstalls the same view without rebinding its data, because update is false and the
      // teardown branch is skipped for an identical view.
      setView( currentView, null, false );
    }
    else
    {
      if( Log.isTraceEnabled() )
      {
        Log.error( "Dismiss dialog called when current view is not a dialog" );
      }
    }
  }

  public final void callSerially(Runnable runnable) throws SerialCallException
  {
    Clock clock = Clock.getInstance( midlet );
    // A missing Clock and a null runnable both raise SerialCallException, which onEvent swallows.
    if( clock == null || runnable == null )
    {
      throw new SerialCallException();
    }
    
    clock.callSerially(runnable);
  }

  public void shutdown()
  {
    // host.pause runs before the display and theme are torn down.
    saveState();
    Clock clock = Clock.getInstance( midlet );
    // Clearing the display before Theme.release, then reading Theme.clock, checks whatever that
    // clock now holds for suspend.
    clock.setScreen((ContentListener) null);
    Theme.release();
    
    ContentListener v = Theme.clock.getCurrentScreen();
    if (v instanceof PageScreen)
    {
      ((PageScreen)v).suspend();
    }
    
    Theme.reset();
    
    // Reversed by onConfigChanged, which turns caches and in-memory translations back on before
    // host.resume.
    CacheRegistry.disableCaches();
    Translations.setInMemory(false);
  }

  public final void pauseView()
  {
    try
    {
      if (currentView != null)
      {
        try
        {
          // The value is taken before any teardown; failures in the steps below are rewrapped and
          // end in the outer catch.
          savedViewState = currentView.getValue();
        }
        catch (Throwable t)
        {
          throw new Exception("at PolishPresenter.pauseView(Line 426) (caught: " + t.getClass().getName() + t.getMessage() + ")");
        }
        
        // Lock screens keep their commands; for other views both presenter commands are removed
        // and commandsEnabled returns to true.
        if( currentView instanceof ContentListener && !(currentView instanceof BackgroundAlert) &&
            !(currentView instanceof LockScreenView) )
        {
          try
          {
            if( host.isAutoLockEnabled() )
            {
              ((ContentListener)currentView).onItemRemoved(lockCommand);
            }
          }
          catch (Throwable t)
          {
            throw new Exception("at PolishPresenter.pauseView(Line 432) (caught: " + t.getClass().getName() + t.getMessage() + ")");
          }
          ((ContentListener)currentView).onItemRemoved( secondaryCommand );
          commandsEnabled = true;
        }
    
        if( currentView instanceof DataBindable && !(currentView instanceof BackgroundAlert) )
        {
          currentView.removeListener( null );
        }
    
        // When another view is showing, the cached inbox view's data and the image cache are
        // cleared as well.
        if (mainView != null && !(currentView instanceof EmailInboxView))
        {
          try
          {
            ImageRowRenderer.clearCache();
            mainView.clearValue();
          }
          catch (Throwable t)
          {
            throw new Exception("at PolishPresenter.pauseView(Line 445) (caught: " + t.getClass().getName() + t.getMessage() + ")");
          }
        }
        try
        {
          currentView.clearValue(); 
        }
        catch (Throwable t)
        {
          throw new Exception("at PolishPresenter.pauseView(Line 451) (caught: " + t.getClass().getName() + t.getMessage() + ")");
        }
        
        // Page screens are destroyed, and the Clock's command handler is cleared with them.
        if (currentView instanceof PageScreen)
        {
          try
          {
            ((PageScreen)currentView).destroy();
          }
          catch (Throwable t)
          {
            throw new Exception("at PolishPresenter.pauseView(Line 457) (caught: " + t.getClass().getName() + t.getMessage() + ")");
          }
          Clock clock = Clock.getInstance( midlet );
          clock.setCommandHandler( (ActionHandler) null );
        }
    
        // Both references are dropped, so the next showView builds new views, including a new
        // inbox view.
        mainView = null;
        currentView = null;
      }
    }
    catch (Throwable t)
    {
      // Any failure still nulls currentView and is rethrown as a RuntimeException that names the
      // view class.
      Log.errorWithCause("\t", t);
      String currentViewName = "null";
      
      if (currentView != null)
      {
        currentViewName = currentView.getClass().getName();
        currentView = null;
      }
      
      throw new RuntimeException(t.getMessage() + "(currentView was: " + currentViewName + ")");
    }
  }

  public final void resumeView()
  {
    if( currentView != null ) 
    {
      // The state saved by pauseView is restored only once a view has been set since then;
      // otherwise it waits for a later call.
      if( savedViewState != null )
      {
        currentView.setDefaultValue( savedViewState );
      }
      savedViewState = null;
    }
  }

  public void saveState()
  {
    host.pause();
  }

  public void onConfigChanged(String newEmailAddress)
  {
    Translations.setInMemory( true );
    CacheRegistry.enableCaches();
    host.resume();
  }

  public final void commandAdded(DataBindable form, Command4 command)
  {
    if(form == null)
    {
      throw new IllegalArgumentException("view must not be null in PolishPresenter::comandsAdded");
    }
    else if( command == null )
    {
      throw new IllegalArgumentException("command must not be null in PolishPresenter::comandsAdded");
    }

    // The presenter's own commands are ignored, so attaching them does not set off this logic
    // again.
    if( command != secondaryCommand && command != lockCommand )
    {
      int commandType = command.getCommandType();
      // 7: exit command type
      if( commandType == 7 )
      {
        // When the view adds its own command of type 7, the presenter's secondary command and lock
        // command are taken off.
        form.onItemRemoved( secondaryCommand );
        commandsEnabled = true;
        // The lock check reads currentView rather than form, so it follows the view that is
        // displayed.
        if( host.isAutoLockEnabled() &&
            !(currentView instanceof LockScreenView) &&
            !(currentView instanceof ShutdownView) )
        {
          ((ContentListener)currentView).onItemRemoved(lockCommand);
        }
      }
    }
  }

  public final void commandRemoved(DataBindable form, Command4 command)
  {
    if(form == null)
    {
      throw new IllegalArgumentException("view must not be null in PolishPresenter::comandsAdded");
    }
    else if( command == null )
    {
      throw new IllegalArgumentException("view must not be null in PolishPresenter::comandsAdded");
    }

    if( command != secondaryCommand && command != lockCommand )
    {
      // Only invalid forms get secondaryCommand back when their type 7 command goes away, the
      // reverse of commandAdded.
      if( !form.isValid() )
      {
        int commandType = command.getCommandType();
        // 7: exit command type
        if( commandType == 7 )
        {
          form.onItemAdded(secondaryCommand);
          commandsEnabled = false;
          if( host.isAutoLockEnabled() &&
              !(currentView instanceof LockScreenView) &&
              !(currentView instanceof ShutdownView) )
          {
            ((ContentListener)currentView).onItemAdded(lockCommand);
          }
        }
      }
    }
  }

  public final void onEvent(String eventName, Object event, Object data)
  {
    if( (eventName != null) && (eventName.equals("Idle.event")) )
    {
      // The Long payload is applied later on the Clock's serial queue; if callSerially refuses the
      // runnable, the event is dropped.
      if( data != null && data instanceof Long )
      {
        try
        {
          callSerially(new IdleEventRunnable(this, data));
        }
        catch (SerialCallException e)
        {
        }
      }
    }
  }

  public final void showError(Exception exception)
  {
    ErrorEvent event = new ErrorEvent(exception);
    
    // A new error view is created each time, with the exception wrapped in an ErrorEvent as its
    // data.
    showView(errorViewClass == null ? (errorViewClass = loadClass("unnamed.ErrorView")) : errorViewClass, event);
  }

  public final void dispatchCommand(Command4 command, ContentListener item)
  {
    // Commands are matched by identity; exit removes and back re-adds secondaryCommand, each
    // guarded by commandsEnabled so neither step is repeated.
    if( command == lockCommand )
    {
      host.lock();
    }
    else if( command == secondaryCommand )
    {
      host.refreshHost();
    }
    else if( command == exitCommand )
    {
       if( !commandsEnabled )
       {
         currentView.onItemRemoved( secondaryCommand );
         commandsEnabled = true;
       }
    }
    else if( command == backCommand )
    {
       if( commandsEnabled )
       {
         if( !currentView.isValid() )
         {
           currentView.onItemAdded( secondaryCommand );
           commandsEnabled = false;
         }
       }
    }
  }

  public String getLogPath()
  {
    String logPath;
    
    // The application property wins whenever it is present, even when blank; the stored path is
    // used only when the property is absent.
    if ((logPath = midlet.getAppProperty("X-Diagnostics-LogPath")) == null)
    {
      Config clientConfig = ServiceLocator.getSettingsStore().getConfig();
      logPath = clientConfig.getDiagnosticsLogPath();
    }
    
    return logPath;
  }

  public final String getInfoUrl()
  {
    return midlet.getAppProperty("MIDlet-Info-URL");
  }

  public final String getVersion()
  {
    return midlet.getAppProperty("MIDlet-Version");
  }

  public final Object getMidlet()
  {
    return midlet;
  }

  public final double getMinOsVersion()
  {
    // Stays 0.0 when the property is blank or cannot be parsed; 4.6 parses to 4.6, and abc is
    // logged.
    double result = 0.0;
    String versionStr;

    if( !(StringUtil3.isWhitespaceOnly(versionStr = midlet.getAppProperty("X-Configuration-MinOSVersion"))) )
    {
      try
      {
        result = Double.parseDouble( versionStr );
      }
      catch (NumberFormatException ex)
      {
        Log.error( "jad contained illegal value: " + versionStr + ", for X-Configuration-MinOSVersion" );
      }
    }

    return result;
  }
  
  public boolean isEnabled()
  {
    return true;
  }

  public final void enableDiagnostics()
  {
    FileLogger logFile;
    String logPath = getLogPath();
    
    try
    {
      if (logPath != null)
      {
        // Any exception from validation or from opening the file is logged and swallowed, and the
        // debug sink is then left unchanged.
        StringUtil.validatePath(logPath);
        
        // A trailing slash is added so the file lands inside the folder, e.g. /logs gives
        // /logs/MarjaTraceLog.
        if (!(logPath.endsWith("/")))
        {
          logPath += "/";
        }
        
        String tracePath = logPath + "MarjaTraceLog";
        
        logFile = new FileLogger( tracePath, 500 * 1024 /*500 kb*/ );
        Log.setDebugSink( logFile );
      }
    }
    catch (Exception ex)
    {
      Log.errorWithCause("Failed to enable diagnostics", ex);
    }
  }

  public final void disableDiagnostics()
  {
    Log.setDebugSink( null );
  }

  public String getTimeFormat()
  {
    return "HH:mm";
  }

  public String getDateFormat()
  {
    return "MM-dd-yyyy";
  }

  public final String getDefaultTitle()
  {
    return Translations.getString(8);
  }

  public boolean isSupported()
  {
    return true;
  }

  public final void releaseMainView()
  {
    // Does nothing without a cached inbox view or while it is on screen; otherwise it destroys the
    // view so the next inbox request builds a new one.
    if (mainView == null)
    {
      return;
    }
    else if (currentView == mainView)
    {
      return;
    }
    
    ImageRowRenderer.clearCache();
    mainView.destroy();
    mainView = null;
  }
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error that callers catching only
   * Exception do not intercept.
   */
  private static Class loadClass(String classDef)
  {
    try
    {
      return Class.forName(classDef);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
