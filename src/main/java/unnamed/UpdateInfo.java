package unnamed;

/**
 * Result of an update check, stored in the config as the text toString gives and parse reads.
 */
public final class UpdateInfo {
   public boolean updateAvailable;
   public String version = "";
   public int size;
   public String downloadUrl = "";

   /** Lines: "1" or "0" for updateAvailable, the version, the size, the download URL. */
   public final String toString() {
      // For example, true, "2.1", 1200, "u" gives "1\n2.1\n1200\nu". version must hold no '\n' for
      // parse to split it right; downloadUrl may, as it takes the rest.
      return (updateAvailable ? "1" : "0") + "\n" + version + "\n" + size + "\n" + downloadUrl;
   }

   /** Fills info from text that toString gave; false for any other text, such as "". */
   public static boolean parse(String text, UpdateInfo info) {
      int first = text.indexOf('\n');
      int second = text.indexOf('\n', first + 1);
      int third = text.indexOf('\n', second + 1);
      // Fewer than three line breaks: info is left untouched.
      if (first < 0 || second < 0 || third < 0) {
         return false;
      }
      try {
         // size is parsed before any field is set, so a bad size leaves info unchanged.
         info.size = Integer.parseInt(text.substring(second + 1, third));
      } catch (NumberFormatException e) {
         return false;
      }
      // Only "1" counts as an update.
      info.updateAvailable = text.substring(0, first).equals("1");
      info.version = text.substring(first + 1, second);
      info.downloadUrl = text.substring(third + 1);
      return true;
   }
}
