package unnamed;

/**
 * Checks the location the app runs from; current is the checker the start uses.
 */
public abstract class ServerConnector
{
  /**
   * Null until an implementation is assigned; every caller shares the one instance stored here.
   */
  public static ServerConnector current;

  public abstract void connect(String midletHome, String privateDir, boolean prohibitExternal) throws FlagException;
}
