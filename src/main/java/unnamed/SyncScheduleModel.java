package unnamed;

import com.melreno.marja.services.data.SyncSchedule;

/**
 * Model of the sync schedule options screen.
 */

public final class SyncScheduleModel
   extends ScreenBase
{
   /**
    * Instance of the current synchronization schedule.
    */
   public SyncSchedule schedule;

   /**
    * Destination of the cancel command: the options index, left without saving.
    */
   public RouteRequest cancelTarget;
   
   /**
    * Destination of the options save step, which writes the schedule to the config.
    */
   public RouteRequest saveTarget;
   
   /**
    * Minutes between heartbeat attempts during synchronization.
    */
   public int heartbeatMinutes;
   
   /**
    * This class does not respond to show and hide events so those methods are
    * left empty.
    */
   public final void onHide()
   {
   }
   
   public final void onShow()
   {
   }
   
   /**
    * Creates the model for the specified schedule.
    * 
    * @param aSchedule the synchronization schedule; a new one is created if null.
    */
   public SyncScheduleModel( SyncSchedule aSchedule )
   {
      // A null schedule is replaced with a new default schedule, so views can read the schedule
      // without a null check.
      this.schedule = aSchedule;
      
      if ( this.schedule == null )
      {
         this.schedule = new SyncSchedule( );
      }
   }
   
   public final int getHeartbeatMinutes( )
   {
      return this.heartbeatMinutes;
   }
}
