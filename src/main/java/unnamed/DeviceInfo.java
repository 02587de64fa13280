/*
 * Derives a device model and up to four version numbers from the browser user-agent system
 * property once, in the static initializer. Static helpers read other system properties. The same
 * static block creates the single instance that getInstance returns. A static start time backs
 * getElapsedTime and resetTimer, and a static vector collects listeners given to addListener.
 */
package unnamed;

import java.util.Vector;

public final class DeviceInfo
{
  private static String userAgent;
  private static String model;
  private static int versionMajor;
  private static int versionMinor;
  private static int versionPatch;
  private static int versionBuild;
  private static Vector listeners;

  static
  {
    userAgent = "unknown";
    model = "unknown";
    versionMajor = -1;
    versionMinor = -1;
    versionPatch = -1;
    versionBuild = -1;
    listeners = new Vector();
    // The blank final singleton is assigned here, in the static block, though its declaration
    // comes later in the class.
    instance = new DeviceInfo();
    startTime = 0;
    ignoreActive = false;
    // This overwrites the "unknown" default. A null property leaves the model "unknown", and no
    // version is parsed.
    userAgent = System.getProperty("browser.useragent");
    char[] versionChars = null;
    // Two user-agent shapes are recognized. In the first, a 10-character prefix is followed by the
    // model and a slash. In the second, an 11-character marker precedes a 4-character model, and a
    // separate "Version/" tag holds the version.
    if ((userAgent != null) && (userAgent.startsWith("BlackBerry")))
    {
      int slash;
      if ((slash = userAgent.indexOf('/')) >= 0)
      {
        model = userAgent.substring(10, slash);
        // Everything after the first slash becomes the version text, digits and separators alike.
        versionChars = userAgent.substring(slash + 1).toCharArray();
      }
    }
    else if ((userAgent != null) && (userAgent.startsWith("Mozilla")))
    {
      int bbF;
      if ((bbF = userAgent.indexOf("BlackBerry ")) >= 0)
      {
        model = userAgent.substring(bbF + 11, bbF + 15);
        int vr;
        if ((vr = userAgent.indexOf("Version/")) != -1)
        {
          // The version text starts right after the 8-character "Version/" tag.
          versionChars = userAgent.substring(vr + 8).toCharArray();
        }
      }
    }
    // known model prefixes; the result of the check is not used
    if ((model.startsWith("81")) || (model.startsWith("9100")) || (model
      .startsWith("82")) || (model.startsWith("88")) || (model.startsWith("83")) || (model.startsWith("85")) || (model
      .startsWith("89")) || (model.startsWith("90")) || (model.startsWith("97")) || (model
      .startsWith("950")) || (model.startsWith("952")) || (model.startsWith("953")) || (model.startsWith("955")) || (model
      .startsWith("96")) || (model.startsWith("9105")) || (model.startsWith("980")) || (model
      .startsWith("981")) || (model.startsWith("985")) || (model.startsWith("986")) || (model
      .startsWith("993")) || (model.startsWith("990")))
    {
    }
    // Digits build up one number until a '.' or ' ' stores it as the next of major, minor, patch
    // and build. Any other character, or a separator with no digits before it, stops parsing. For
    // "4.7.1 x" this stores 4, 7 and 1. For "4.7.1" the trailing 1 has no separator after it, so
    // patch stays -1.
    if (versionChars != null)
    {
      StringBuffer buffer = new StringBuffer();
      int counter = 1;
      for (int i = 0; i < versionChars.length; i++)
      {
        if (Character.isDigit(versionChars[i]))
        {
          buffer.append(versionChars[i]);
        }
        else
        {
          if (((versionChars[i] != '.') && (versionChars[i] != ' ')) || 
            (buffer.length() == 0)) {
            break;
          }
          int num;
          try
          {
            num = Integer.parseInt(buffer.toString());
          }
          catch (Exception e)
          {
            // The buffer holds only digits, so this fallback is reached only when the number
            // exceeds the int range, such as 9999999999.
            num = 0;
          }
          buffer.setLength(0);
          switch (counter)
          {
            case 1: 
              versionMajor = num;
              break;
            case 2: 
              versionMinor = num;
              break;
            case 3: 
              versionPatch = num;
              break;
            case 4: 
              versionBuild = num;
          }
          counter++;
          // Parsing ends after the fourth number, so any further version text is ignored.
          if (counter > 4)
          {
            buffer.setLength(0);
            
            
            buffer.append(versionMajor).append(".").append(versionMinor).append(".").append(versionPatch).append(".").append(versionBuild);
            
            buffer.toString();
            break;
          }
        }
      }
    }
  }
  
  private static final DeviceInfo instance;
  private static long startTime;
  private static boolean ignoreActive;
  
  private DeviceInfo() {}
  
  /**
   * Get the device information instance.
   *
   * @return the single instance of the device information
   */
  public static DeviceInfo getInstance()
  {
    return instance;
  }
  
  /**
   * Get the device class from the platform name.
   *
   * @return 2000 for Nokia 3 series platforms, otherwise 1000
   */
  public static int getDeviceClass()
  {
    String kind = System.getProperty("microedition.platform");
    String lcKind;
    // A missing platform property is treated as an empty string and yields 1000. The prefix test
    // is made on the lower-cased name, so case does not matter.
    if (kind == null)
    {
      lcKind = "";
    }
    else
    {
      lcKind = kind.toLowerCase();
    }
    if (lcKind.startsWith("nokia3"))
    {
      return 2000;
    }
    return 1000;
  }
  
  /**
   * Get a connection interface.
   *
   * @return always null
   */
  public static ConnectionInfo2 getConnectionInfo()
  {
    return null;
  }
  
  /**
   * Get the International Mobile Equipment Identifier of the device.
   *
   * @return the IMEI of the device or an empty string if one not assigned
   */
  public static String getImei()
  {
    String imeiProperty = null;
    imeiProperty = System.getProperty("com.nokia.mid.imei");
    if (!StringUtil3.isWhitespaceOnly(imeiProperty)) {
      return imeiProperty;
    }
    return "";
  }
  
  public static String getPhotoReceivedDir()
  {
    String dir = System.getProperty("fileconn.dir.photos");
    String dirPhoto = dir;
    // With a trailing slash, the last two characters are cut, then everything after the final
    // remaining slash. So "/a/photos/" becomes "/a/photo" and then "/a/", giving
    // "/a/predeffilereceived/".
    if (dir.endsWith("/")) {
      dirPhoto = dirPhoto.substring(0, dirPhoto.length() - 2);
    }
    dir = dirPhoto.substring(0, dirPhoto.lastIndexOf('/') + 1);
    return dir + "predeffilereceived/";
  }
  
  public static void addListener(Event3 listener)
  {
    listeners.addElement(listener);
  }
  
  public final synchronized boolean isIdle()
  {
    return false;
  }
  
  public static synchronized long getElapsedTime()
  {
    // startTime begins at 0, so before any resetTimer call this is the time since the epoch.
    return System.currentTimeMillis() - startTime;
  }
  
  public static synchronized void resetTimer()
  {
    startTime = System.currentTimeMillis();
  }
  
  public static boolean checkThrottle(int heavyFactor, int probability, int probabilityBig, boolean major, Object syncObject, boolean allowAsYield)
  {
    // Zero or negative probability returns at once, before heavyFactor % probability could divide
    // by zero.
    if (probability <= 0)
    {
      return false;
    }
    if (ignoreActive)
    {
      return false;
    }
    if (!major)
    {
      instance.isIdle();
    }
    if ((heavyFactor >= probability) && (heavyFactor % probability == 0))
    {
      synchronized (syncObject)
      {
        if (!major)
        {
          instance.isIdle();
        }
      }
      return false;
    }
    return false;
  }
  
  public static void setDeviceActive(boolean active) {}
  
  /** Reports that the contact address index could not be rebuilt. */
  public final void notifyIndexFailure()
  {
    Log.error("Contact address index rebuild failed");
  }
  
  public static void ignoreDeviceActive(boolean value)
  {
    Log.trace("Ignore device active: " + true);
    ignoreActive = true;
  }
}
