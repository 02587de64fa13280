/*
 * Screen that drives and shows the update check held in an UpdateState it observes. setDisplay
 * must run first, since it creates the containers, buttons and progress view that setValue adds
 * and refreshView fills. refreshView picks content by state: 0 starts a check, 4 shows version and
 * size with a download button, 2 shows a message with a retry button, and 3 shows a message only.
 * Other states leave the screen as it is. Cancelling, and also downloading, store an empty update
 * result and route to the options screen, while clearValue releases the buttons and stops
 * observing.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public class UpdateView
   extends RefreshableScreen
{
   /**
    * Update state to observe for this view.
    */
   private UpdateState updateState;

   /**
    * A button that starts downloading the update.
    */
   private ImageCommandItem downloadCommand;
   
   /**
    * A button for retrying a failed update check.
    */
   private ImageCommandItem retryCommand;
   
   /**
    * Holds the status text or the progress view, while commandList holds the download or retry
    * button.
    */
   private Container contentList;

   /**
    * Application navigator.
    */
   private ApplicationController navigator;
   
   /**
    * Command for cancelling the operation.
    */
   private Command4 cancelCommand =
      new Command4( Translations.getString( 275 ),
         7, 100 );
   /**
    * The pending update check request.
    */
   private AsyncOperation currentRequest;
   
   public final void setDisplay( ApplicationController navigator )
   {
      this.loadingIndicator = new ProgressStatusView( );
      this.commandList = new Container( false, Theme.panel47 );
      this.contentList = new Container( false );
      this.downloadCommand = new ImageCommandItem( Translations.getString( 392 ),
                                                   this, Theme.panel157 );
      this.retryCommand = new ImageCommandItem( Translations.getString( 376 ),
                                                this, Theme.panel157 );
      this.navigator = navigator;
      
      setListener( this );
   }
   
   public final void setValue( Object value )
   {
      addItem( contentList );
      addItem( commandList );
      onItemAdded( cancelCommand );
      updateState = ( UpdateState )value;
      // The screen is registered only once, so repeated setValue calls do not add a second
      // observer entry.
      if ( !updateState.observers.contains( this ) )
      {
         updateState.observers.addElement( this );
      }
      this.refreshView( );
   }
   
   public final void dispatchCommand( Command4 command, ContentListener _unused )
   {
      if ( command == this.cancelCommand )
      {
         SettingsStore settingsStore = ServiceLocator.getSettingsStore( );
         
         // clear the stored update information
         UpdateInfo updateInfo = new UpdateInfo( );
         // An empty UpdateInfo with no update is stored as the update result before routing to the
         // about action of the options destination.
         updateInfo.updateAvailable = false;
         updateInfo.version = "";
         updateInfo.size = 0;
         updateInfo.downloadUrl = "";
         
         MutableConfig mutableConfig = settingsStore.getMutableConfig( );
         mutableConfig.setUpdateResult( updateInfo.toString( ) );
         
         settingsStore.saveConfig( mutableConfig );
         
         RouteRequest optionsRoute = new RouteRequest( Destination.optionsDestination, RouteAction.aboutAction, null );
         this.navigator.handleRoute( optionsRoute );
      }
   }
   
   public final void onCommand( Command4 command, BaseItem displayable ) {}
   
   public final void onButtonClicked( ImageCommandItem link )
   {
      if ( link == this.downloadCommand )
      {
         this.commandList.clear( );
         // download the update
         this.contentList.clear( );
         
         try
         {
            UpdateState state = this.updateState;
            // Downloading requires state 4; an IllegalStateException here is not caught and leaves
            // both lists empty.
            if ( state.state != 4 )
            {
               throw new IllegalStateException( "transition not valid from " + state.state
                                                + " to DOWNLOADING_UPDATE" );
            }
            state.transitionTo( 5 );
            // Only ConnectionNotFoundException from platformRequest is swallowed, and the flow
            // continues to the cancel path either way.
            state.midlet.platformRequest( state.latestUpdate.downloadUrl );
         }
         catch ( ConnectionNotFoundException downloadError )
         {
         }
         
         // Reusing the cancel path stores the empty update result and leaves the screen once the
         // download was requested.
         dispatchCommand( this.cancelCommand, this );
      }
      else if ( link == this.retryCommand )
      {
         this.commandList.clear( );
         // retry the update check
         checkForUpdate( );
      }
      
   }

   private void checkForUpdate( )
   {
      UpdateState state = this.updateState;
      // A check may start only from 0, 2 or 3, so starting one while a check runs or an update is
      // shown throws.
      if ( state.state != 0 && state.state != 3 && state.state != 2 )
      {
         throw new IllegalStateException( "Transition not valid from " + state.state
                                          + " to RUNNING_CHECK_FOR_UPDATE" );
      }
      // Observers hear of state 1 later through callSerially, and refreshView has no case for 1,
      // so the screen keeps the progress view set up below.
      state.transitionTo( 1 );
      state.latestUpdate = null;
      SessionFactory request = new SessionFactory( );
      // The callback gets the same SessionFactory to read the result on completion, and the
      // returned operation is kept so getValue can cancel it.
      this.currentRequest = request.startCheck( state.midlet, state.localeName, 60000L,
                                                new UpdateCheckCallback( state, request ) );
         
      this.loadingIndicator.setStatusSource( this.currentRequest,
                                             Translations.getString( 429 ) );
      this.contentList.clear( );
      // The progress view follows the new operation and replaces any earlier content.
      this.contentList.addChild( this.loadingIndicator );
   }

   protected final void refreshView( )
   {
      switch ( this.updateState.state )
      {
         case 0:
         {
            // A fresh state starts the check as soon as the view is refreshed.
            checkForUpdate( );
            break;
         }
         case 4:
         {
            this.contentList.clear( );
            String latestVersion;
            StringBuffer latestInformation;

            // The text is built from latestUpdate, which both the callback and the UpdateState
            // constructor fill before setting state 4.
            if ( this.updateState.latestUpdate == null )
            {
               throw new IllegalStateException( "latest version not available" );
            }
            latestVersion =
               Translations.getFormatted( 83,
                                          this.updateState.latestUpdate.version );
            
            latestInformation = new StringBuffer(  ).append( latestVersion ).append( " " );
            if ( this.updateState.latestUpdate == null )
            {
               throw new IllegalStateException( "size not available" );
            }
            latestInformation.append( StringUtil3.formatSize(( this.updateState.latestUpdate.size ) ) );
            latestInformation.append( "\n" );
            latestInformation.append( Translations.getString( 451 ) );
            
            this.contentList.addChild( new TextItem( "", latestInformation.toString( ) ) );
            
            this.commandList.clear( );
            this.commandList.addChild( this.downloadCommand );
            
            break;
         }
         case 2:
         {
            this.contentList.clear( );
            this.contentList.addChild( new TextItem( "", Translations.getString( 465 ) ) );
            this.commandList.clear( );
            this.commandList.addChild( this.retryCommand );
            break;
         }
         case 3:
         {
            this.contentList.clear( );
            this.contentList.addChild( new TextItem( "", Translations.getString( 501 ) ) );
            break;
         }
      }
   }
   
   public final void setDefaultValue( Object value ) {}
   
   public final Object getValue( )
   {
      // Taking the value cancels any pending check, and the screen returns no value.
      if ( this.currentRequest != null )
         this.currentRequest.cancel( );
      return null;
   }
   
   public final void clearValue( )
   {
      if ( this.downloadCommand != null )
      {
         this.downloadCommand.destroy( );
         this.downloadCommand = null;
      }
      
      if ( this.retryCommand != null )
      {
         this.retryCommand.destroy( );
         this.retryCommand = null;
      }
      
      if ( this.loadingIndicator != null )
      {
         this.loadingIndicator.destroy( );
         this.loadingIndicator = null;
      }
      
      // Stops observing, so later transitions no longer refresh this screen.
      this.updateState.observers.removeElement( this );
   }
}
