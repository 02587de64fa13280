/*
 * Holds the email options that EmailOptionsView shows and edits, loaded from Config in the
 * constructor. The view writes edited values back into these public fields. isOnline reports
 * whether the sync engine is connected.
 */
package unnamed;

import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.Collection;

public final class EmailOptionsModel extends ScreenBase
{
  /**
   * Used by the view as an index into its six sync-window choices; it stays 0 when the config has
   * no collection of type 0.
   */
  public int filterType = 0;
  public int alertSetting;
  public boolean richText;
  public boolean twoLineLayout;
  public boolean saveInSent;
  public String signature;
  public RouteRequest helpPage;
  public String helpText;
  public RouteRequest accountPage;
  public String accountUrl;
  public final void onShow() {}
  
  public final void onHide() {}
  
  public EmailOptionsModel(Config config)
  {
    Collection collection = config.getCollectionByType((byte)0);
    if (collection != null) {
      filterType = collection.getAccountId();
    }
    richText = config.isHtmlEmail();
    twoLineLayout = config.isTwoLineLayout();
    saveInSent = config.isSaveInSent();
    signature = config.getSignature();
    alertSetting = config.getAlertType();
  }
  
  public static boolean isOnline()
  {
    try
    {
      SyncConnection localINetwork = ServiceLocator.getEngine();
      boolean bool = !localINetwork.isOffline();
      return bool;
    }
    catch (Exception localException) {}
    // Any exception while asking the engine counts as online.
    return true;
  }
}
