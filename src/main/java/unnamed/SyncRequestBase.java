/*
 * Base for route screens with parent and result routes, a title and a description. Both strings
 * start empty, and setDescription stores an empty string in place of null.
 */
package unnamed;

public abstract class SyncRequestBase
extends ScreenBase {
    public RouteRequest parentScreen;
    public String title;
    public RouteRequest resultScreen;
    String description;

    public SyncRequestBase() {
        this.parentScreen = null;
        this.title = "";
        this.resultScreen = null;
        this.description = "";
    }

    public final void setDescription(String description) {
        if (description == null) {
            this.description = "";
            return;
        }
        this.description = description;
    }
}
