/*
 * Sets out what the application controller expects from its MIDlet-facing presenter: lifecycle
 * hooks, showing views, dialogs and errors, switching diagnostics on or off, and details read from
 * the MIDlet.
 */
package unnamed;

public interface Presenter
{
  void enableDiagnostics();

  void disableDiagnostics();

  void shutdown();

  String getTimeFormat();

  String getDateFormat();

  String getDefaultTitle();

  boolean isSupported();

  Object getMidlet();

  double getMinOsVersion();

  String getInfoUrl();

  String getVersion();

  void start( ApplicationController host );

  void onResume();

  void destroyApp();

  void requestPlatform( String url );

  void showView( Class viewClass, Object data );

  void showDialog( BaseDialog dialog );

  void dismissDialog();

  void onConfigChanged(String newEmailAddress);
  
  /**
   * Implementations may refuse a Runnable by throwing SerialCallException instead of running it.
   */
  void callSerially( Runnable runnable ) throws SerialCallException;

  void pauseView();

  void resumeView();

  void showError( Exception exception );

  boolean isEnabled();

  void releaseMainView();
}
