/*
 * Runs the update check as an asynchronous operation. startCheck records the MIDlet and locale,
 * adds the listener and calls startWithTimeout. run fetches the descriptor and reads three of its
 * lines with property. isNewer then compares the fetched version with the running one, and the
 * getters hand out the outcome.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The update check: reads the application descriptor at the MIDlet's X-Update-URL and compares
 * its MIDlet-Version with the running one.
 */
public final class SessionFactory extends AsyncOperation {
   private MIDlet midlet;
   private String localeName;
   private UpdateInfo result;

   public final AsyncOperation startCheck(MIDlet midlet, String localeName, long timeout, OperationListener listener) {
      this.midlet = midlet;
      this.localeName = localeName;
      addListener(listener);
      // Returns this operation itself, so the caller holds the check it started.
      startWithTimeout(timeout);
      return this;
   }

   protected final void run() throws IOException {
      String url = midlet.getAppProperty("X-Update-URL");
      // Without the attribute there is no descriptor to ask for, so the run fails with
      // IOException.
      if (url == null) {
         throw new IOException("No update URL");
      }
      String descriptor;
      try {
         descriptor = HttpClient.request(url + (url.indexOf('?') < 0 ? "?" : "&") + "locale=" + localeName);
      } catch (SendException e) {
         throw new IOException(e.getMessage());
      }
      UpdateInfo info = new UpdateInfo();
      info.version = property(descriptor, "MIDlet-Version");
      info.size = Integer.parseInt(property(descriptor, "MIDlet-Jar-Size"));
      info.downloadUrl = property(descriptor, "MIDlet-Jar-URL");
      info.updateAvailable = isNewer(info.version, midlet.getAppProperty("MIDlet-Version"));
      result = info;
   }

   public final Object getResult() throws ServiceException2, WrappedException2, PoolException {
      // Any failure of the operation is thrown before the result is returned.
      throwIfFailed();
      return result;
   }

   public final UpdateInfo getSessionResult() throws ServiceException2, WrappedException2, PoolException {
      return (UpdateInfo) getResult();
   }

   /** The value of a "Name: value" line of the descriptor, or "" when it has none. */
   private static String property(String descriptor, String name) {
      int start = descriptor.indexOf(name + ":");
      if (start < 0) {
         return "";
      }
      int end = descriptor.indexOf('\n', start);
      // The trim drops the space after the colon and a trailing \r, so "MIDlet-Version: 1.2\r\n"
      // gives "1.2".
      return descriptor.substring(start + name.length() + 1, end < 0 ? descriptor.length() : end).trim();
   }

   /** Compares dotted versions part by part, so "1.10" is newer than "1.9". */
   private static boolean isNewer(String latest, String current) {
      Vector a = StringUtil3.splitToVector(latest, '.');
      Vector b = StringUtil3.splitToVector(current, '.');
      // Missing parts count as zero: "1.0" against "1" compares 1 with 1, then 0 with 0, and
      // returns false, as equal versions do.
      for (int i = 0; i < a.size() || i < b.size(); i++) {
         int x = i < a.size() ? Integer.parseInt((String) a.elementAt(i)) : 0;
         int y = i < b.size() ? Integer.parseInt((String) b.elementAt(i)) : 0;
         if (x != y) {
            return x > y;
         }
      }
      return false;
   }
}
