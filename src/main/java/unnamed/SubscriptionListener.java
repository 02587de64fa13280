/*
 * Declares one callback for a requested sync.
 */
package unnamed;

public interface SubscriptionListener
{
   void onSyncRequested();
}
