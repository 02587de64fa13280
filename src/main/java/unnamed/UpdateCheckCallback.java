/*
 * Completion callback of an update check. It stores the session result on the update state and
 * moves the state to 4 when an update is available, to 3 when not, or to 2 if reading or
 * inspecting the result throws anything.
 */
package unnamed;

final class UpdateCheckCallback
   implements OperationListener
{
   private final SessionFactory request;

   private final UpdateState owner;

   public final void onUpdate(int step, String total)
   {
   }

   public final void onCompleted()
   {
      try
      {
         UpdateInfo response = this.request.getSessionResult();
         this.owner.latestUpdate = response;
         if (this.owner.latestUpdate.updateAvailable)
         {
            this.owner.transitionTo(4);
         } else
         {
            this.owner.transitionTo(3);
         }

      } catch (Throwable t)
      {
         this.owner.transitionTo(2);
      }
   }

   UpdateCheckCallback(UpdateState updateState, SessionFactory request)
   {
      this.owner = updateState;
      this.request = request;
   }
}
