/*
 * Credentials form for one server host. Its retry action checks the entered password and e-mail
 * and reports all problems at once through the validation error and the observers. Only when
 * nothing is reported does it use the e-mail as the user name and connect.
 */
package unnamed;

public final class ServerSettingsForm
   extends CredentialsView
{
   /**
    * Constructs a new server settings form instance for the specified host.
    * 
    * @param hostName
    *           the name of the server host.
    */
   public ServerSettingsForm( String hostName )
   {
      super( );
      setServerHost( hostName );
   }
   
   public final void onRetry( )
   {
      try
      {
         CredentialsSettings details = settings;
         // One exception gathers every problem, and it is thrown only if it ends up holding an
         // error or a warning.
         ValidationException error = new ValidationException( Translations.getString( 464 ) );
         
         if ( StringUtil3.isWhitespaceOnly( details.password ) )
         {
            error.addError( Translations.getString( 259 ),
                            Translations.getString( 41 ) );
         }
         if ( StringUtil3.isWhitespaceOnly( details.email ) )
         {
            error.addError( Translations.getString( 140 ),
                            Translations.getString( 39 ) );
         }
         else
         {
            try
            {
               // Format checks run only for a non-blank address, and their errors are merged so
               // that a single report lists all problems.
               details.validateEmail( );
            }
            catch ( ValidationException e )
            {
               error.mergeFrom( e );
            }
         }
         
         if ( error.getErrorCount( ) != 0 || error.getWarningCount( ) != 0 )
         {
            throw error;
         }
         clearValidationError( );
      }
      catch ( ValidationException validationError )
      {
         // Observers are told so the stored error can be shown, and the return skips the user name
         // copy and the connect step.
         setValidationError( validationError );
         notifyObservers( );
         return;
      }
      // the e-mail address is used as the user name
      settings.username = settings.email;
      validateAndConnect( );
   }
   
   protected final void onConnectionError( ) {}
   
   public final void onFinished( )
   {
      setFlag( 0, true );
      setFlag( 1, true );
   }
}
