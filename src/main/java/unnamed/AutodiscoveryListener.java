/*
 * Handles the completion of a credential-testing request started by CredentialsView3. It turns the
 * request's string result into a server host or a failure, reports an analytics event, and then
 * sets the view's flags. The listener holds the email, domain, username and the RequestContext
 * whose handler carries the result. onCompleted writes into the shared view settings and flags,
 * then clears the view's task and notifies observers last, so observers see the final state.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.pki.CertificateException;

final class AutodiscoveryListener
  implements OperationListener
{
  private final String emailAddress;
  private final boolean inferred;
  private final String domain;
  private final String username;
  /**
   * The caller fills in this context's handler after building the listener; the handler is only
   * read once the request has completed.
   */
  private final RequestContext discovery;
  private final CredentialsView3 credentialsView;
  
  AutodiscoveryListener(CredentialsView3 credentialsView3, String emailAddress, boolean inferred, String domain, String username, RequestContext discovery)
  {
    credentialsView = credentialsView3;
    this.emailAddress = emailAddress;
    this.inferred = inferred;
    this.domain = domain;
    this.username = username;
    this.discovery = discovery;
  }
  
  public final void onUpdate(int updateType, String updateText) {}
  
  public final void onCompleted()
  {
    Hashtable analyticsData = new Hashtable();
    analyticsData.put("email address", emailAddress);
    if (inferred)
    {
      analyticsData.put("domain and username", "inferred");
    }
    else
    {
      analyticsData.put("domain and username", "user-defined");
      analyticsData.put("domain", domain);
      analyticsData.put("username", username);
    }
    boolean failed = false;
    try
    {
      // getResult may throw; every throwable is caught below, so the flag updates and the observer
      // notification still run.
      String result = (String)discovery.handler.getResult();
      // A blank or whitespace-only result counts as no server found, but without going through the
      // failure branch.
      if (StringUtil3.isWhitespaceOnly(result))
      {
        credentialsView.autodiscoverySucceeded = false;
      }
      else
      {
        if (StringUtil3.isBlank(credentialsView.settings.domain)) {
          credentialsView.settings.domain = domain;
        }
        credentialsView.settings.setServerHostFromUrl(result);
        
        analyticsData.put("autodiscovery", "succeeded");
        analyticsData.put("autodiscovery result", result);
        credentialsView.autodiscoverySucceeded = true;
      }
    }
    catch (Throwable t)
    {
      analyticsData.put("autodiscovery", "failed");
      if ((t instanceof ServiceException2))
      {
        // A service error notifies observers and marks the view as retrying; failed keeps this
        // attempt out of analytics and leaves the username alone.
        credentialsView.notifyObservers();
        failed = true;
        credentialsView.retrying = true;
      }
      else if ((t instanceof WrappedException2))
      {
        Throwable cause = ((WrappedException2)t).getCause();
        if ((cause instanceof CertificateException)) {
          ((WrappedException2)t).getCause();
        }
      }
      else
      {
        Log.errorWithCause("Autodiscovery failed with error", t);
      }
      credentialsView.autodiscoverySucceeded = false;
    }
    if (!failed)
    {
      Analytics.report("CredentialsView", "autodiscovery", EventType.INFO, analyticsData);
      // The username is only filled when the user left it blank, so a typed value is never
      // overwritten.
      if (StringUtil3.isBlank(credentialsView.settings.username)) {
        credentialsView.settings.username = username;
      }
    }
    if (credentialsView.retrying)
    {
      credentialsView.setFlag(3, true);
      credentialsView.setFlag(2, true);
      credentialsView.setFlag(4, true);
      credentialsView.setFlag(5, true);
    }
    else
    {
      if (credentialsView.autodiscoverySucceeded)
      {
        credentialsView.setFlag(2, true);
        credentialsView.setFlag(3, true);
        credentialsView.setFlag(4, true);
        credentialsView.setFlag(5, true);
        credentialsView.saveAfterDiscovery();
        return;
      }
      if (!credentialsView.getFlag(3))
      {
        credentialsView.setFlag(3, true);
        if (credentialsView.settings.username.indexOf("@") == -1) {
          credentialsView.setFlag(2, true);
        } else {
          credentialsView.setFlag(2, false);
        }
      }
      else if (!credentialsView.getFlag(4))
      {
        credentialsView.setFlag(4, true);
        credentialsView.setFlag(5, true);
      }
    }
    // The success path returned above, so these two lines run in every other case.
    credentialsView.task = null;
    credentialsView.notifyObservers();
  }
}
