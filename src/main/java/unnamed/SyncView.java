/*
 * Contract for a sync screen: pause and resume, show and hide, visibility, its icon and its Bitmap
 * model.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface SyncView {
    final boolean initialized = initialize();

    static boolean initialize() {
        new Vector();

        return true;
    }

    void pause();

    void resume();

    void show();

    void hide();

    Image getIcon();

    boolean isVisible();

    Bitmap getModel();
}
