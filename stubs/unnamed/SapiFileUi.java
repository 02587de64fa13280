// Stand-in for the phone's file-selection dialog (the platform file UI service): it picks the file
// named by the system property "sapi.file" (a path below file:///), as a user would in the dialog.
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class SapiFileUi {

    /** The chosen file (address = its path, displayName = its name, timestamp = its size), or null. */
    public IdentifiedItem selectFile() {
        String path = System.getProperty("sapi.file");
        if (path == null) {
            return null;
        }
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            try {
                if (!fc.exists()) {
                    return null;
                }
                IdentifiedItem item = new IdentifiedItem();
                item.address = path;
                item.displayName = fc.getName();
                item.timestamp = fc.fileSize();
                return item;
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
