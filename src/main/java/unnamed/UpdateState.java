/*
 * Observable update-check state holding a state number, the latest update info, a locale name and
 * the MIDlet. It starts in 4 when the stored config already describes an available update,
 * otherwise in 0. transitionTo changes the state and queues one notification per observer.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

import javax.microedition.midlet.MIDlet;

public final class UpdateState
   extends ObservableBase
{
   int state;

   UpdateInfo latestUpdate;

   String localeName;

   MIDlet midlet;

   public UpdateState( MIDlet midlet )
   {
      super( Clock.getInstance( midlet ) );
      this.midlet = midlet;

      Config config = ServiceLocator.getSettingsStore( )
         .getConfig( );
      String localeName = "en_GB";
      UpdateInfo updateInfo = new UpdateInfo( );

      this.setLocalName( localeName );
      // Stored info counts only if it parses and flags an update.
      if ( UpdateInfo.parse( config.getExtraData( ), updateInfo ) && updateInfo.updateAvailable )
      {
         this.latestUpdate = updateInfo;
         this.state = 4;
         return;
      }
      this.state = 0;
   }

   void transitionTo( int newState )
   {
      if ( this.state != newState )
      {
         this.state = newState;
         // notify each observer on the display thread
         ChangeListener[] listeners;
         // Observers are copied under their lock, so the list may change while notifications are
         // being queued.
         synchronized ( this.observers )
         {
            listeners = new ChangeListener[ this.observers.size( ) ];
            this.observers.copyInto( listeners );
         }
         for ( int i = 0; i < listeners.length; i++ )
         {
            this.context.callSerially( new ObserverNotifier( this, listeners[ i ] ) );
         }
      }
   }

   private void setLocalName( String localeName )
   {
      if ( this.state != 0 )
      {
         throw new IllegalStateException( "Locale already specified" );
      }
      this.localeName = localeName;
   }
}
