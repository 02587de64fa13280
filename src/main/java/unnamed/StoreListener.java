/*
 * Callbacks with no arguments that signal when a connection is made or lost.
 */
package unnamed;

public interface StoreListener {

    public void onConnected();

    public void onDisconnected();
}
