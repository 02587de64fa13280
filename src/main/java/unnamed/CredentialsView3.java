/*
 * Extends the credentials form with autodiscovery. validateAndConnect checks the entered fields
 * and, when flag 3 is unset or no server host is given, starts a CredentialTester whose outcome
 * AutodiscoveryListener writes back into this view. onFinished, onConnectionError and the listener
 * raise flags step by step, and each raised flag adds fields that validation requires. On success
 * the listener calls saveAfterDiscovery to run the base connect.
 */
package unnamed;

public final class CredentialsView3
  extends CredentialsView
{
  /**
   * Written by AutodiscoveryListener after each request; it is true only when the request returned
   * a non-blank result.
   */
  boolean autodiscoverySucceeded;
  
  protected final void onConnectionError()
  {
    // A connection error sets flags 3, 4 and 5 at once instead of stepwise; flag 2 follows the
    // same "@" rule as elsewhere.
    setFlag(3, true);
    if (settings.username.indexOf("@") == -1) {
      setFlag(2, true);
    } else {
      setFlag(2, false);
    }
    setFlag(4, true);
    setFlag(5, true);
  }
  
  public final void onRetry()
  {
    validateAndConnect();
  }
  
  public final void validateAndConnect()
  {
    try
    {
      // Errors and warnings from all checks are collected into one exception, so every problem is
      // reported together rather than only the first.
      ValidationException localValidationException = new ValidationException(Translations.getString(464));
      if (StringUtil3.isWhitespaceOnly(settings.password)) {
        localValidationException.addError(Translations.getString(259), Translations.getString(41));
      }
      if (StringUtil3.isWhitespaceOnly(settings.email)) {
        localValidationException.addError(Translations.getString(140), Translations.getString(39));
      } else {
        try
        {
          settings.validateEmail();
        }
        catch (ValidationException localValidationException2)
        {
          // Email format problems are folded into the same exception instead of being thrown on
          // their own.
          localValidationException.mergeFrom(localValidationException2);
        }
      }
      // Username and domain are only checked once flag 3 is set. A username without "@" requires a
      // domain, while a username with "@" plus a domain gives a warning.
      if (getFlag(3)) {
        if (StringUtil3.isWhitespaceOnly(settings.username))
        {
          localValidationException.addError(Translations.getString(268), Translations.getString(43));
        }
        else if (settings.username.indexOf("@") == -1)
        {
          if (StringUtil3.isWhitespaceOnly(settings.getDomain())) {
            localValidationException.addError(Translations.getString(139), Translations.getString(40));
          }
        }
        else if (!StringUtil3.isWhitespaceOnly(settings.getDomain())) {
          localValidationException.addWarning(Translations.getString(139), Translations.getString(450));
        }
      }
      if (getFlag(4)) {
        if (StringUtil3.isWhitespaceOnly(settings.serverHost)) {
          localValidationException.addError(Translations.getString(261), Translations.getString(42));
        }
      }
      // Warnings alone also stop the connect, because a nonzero count of either kind throws.
      if ((localValidationException.getErrorCount() != 0) || (localValidationException.getWarningCount() != 0)) {
        throw localValidationException;
      }
      clearValidationError();
    }
    catch (ValidationException localValidationException1)
    {
      setValidationError(localValidationException1);
      notifyObservers();
      return;
    }
    if (!getFlag(3))
    {
      String str1 = settings.email;
      
      String str2 = str1.substring(0, str1.indexOf('@'));
      String str3 = str1.substring(str1.indexOf('@') + 1, str1.length());
      startAutodiscovery(str1, str2, str3, settings.password, true);
      return;
    }
    // With flag 3 set but no server host, discovery uses the user's own username and domain and
    // marks them as not inferred.
    if (StringUtil3.isWhitespaceOnly(settings.serverHost))
    {
      startAutodiscovery(settings.email, settings.username, settings.getDomain(), settings.password, false);
      return;
    }
    super.validateAndConnect();
  }
  
  private void startAutodiscovery(String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean)
  {
    RequestContext localRequestContext = new RequestContext();
    AutodiscoveryListener localAutodiscoveryListener = new AutodiscoveryListener(this, paramString1, paramBoolean, paramString3, paramString2, localRequestContext);
    
    // Timeout in milliseconds: 600000 = 10 × 60 × 1000, ten minutes.
    long l = 600000L;
    
    localRequestContext.handler = new CredentialTester(paramString1, paramString2, paramString3, paramString4);
    localRequestContext.handler.addListener(localAutodiscoveryListener);
    localRequestContext.handler.setUseEventThread(false);
    localRequestContext.handler.startWithTimeout(l);
    // Stored as the view's task until the listener clears it on completion.
    task = localRequestContext.handler;
    notifyObservers();
  }
  
  public final void onFinished()
  {
    setFlag(0, true);
    setFlag(1, true);
    // Restores flags from saved settings. A stored username or domain sets flag 3, plus flag 2
    // when the username has no "@"; a stored server host sets flags 4 and 5.
    if ((!StringUtil3.isWhitespaceOnly(settings.username)) || (!StringUtil3.isWhitespaceOnly(settings.getDomain())))
    {
      setFlag(3, true);
      if (settings.username.indexOf("@") == -1) {
        setFlag(2, true);
      } else {
        setFlag(2, false);
      }
    }
    if (!StringUtil3.isWhitespaceOnly(settings.serverHost))
    {
      setFlag(4, true);
      setFlag(5, true);
    }
  }
  
  /**
   * Called by AutodiscoveryListener on success; it goes straight to the base connect and skips
   * this class's validation and discovery.
   */
  final void saveAfterDiscovery()
  {
    super.validateAndConnect();
  }
}
