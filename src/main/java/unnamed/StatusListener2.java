/*
 * Declares two callbacks, one for a start and one for a stop.
 */
package unnamed;

public interface StatusListener2
{
   void onStart();
   void onStop();
}
