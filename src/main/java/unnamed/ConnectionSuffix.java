/*
 * Takes a suffix string in its constructor but stores no state.
 */
package unnamed;

public final class ConnectionSuffix {
    public ConnectionSuffix(String connectionSuffix) {
    }
}
