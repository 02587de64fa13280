/*
 * Sends an HTTP OPTIONS request and builds a ServerInfo describing the server. It records the
 * certificate issuer and subject for secure connections, the server name header, the highest
 * recognised protocol level and the commands usable at that level. Levels 1, 2 and 3 stand for
 * versions 2.5, 12.0 and 12.1. execute retries after a redirect, up to three attempts, and retries
 * once when a GenericSyncException directly follows a redirect.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.pki.Certificate;

public final class OptionsCommand extends Command2 {

    private ServerInfo serverInfo;

    /**
     * Constructs a OptionsCommand.
     */
    public OptionsCommand() {
        super();
        new Monitor();
    }

	public final String getCommandName() {
        return "";
    }

    public final Object getResult() {
        return this.serverInfo;
    }
	/**
	 * Gets the HTTP method to use for network requests.
     *
	 * @return the HTTP method to use
	 */
	protected final String getHttpMethod()
	{
		return "OPTIONS";
	}

	protected final String getContentType()
	{
		return "";
	}

    protected final void writeRequest(WbxmlWriter writer) {
    }

    protected final void parseResponse(WbxmlParser parser) {
    }

	//
	// Command2 implementation
	//

	protected final void execute()
	{
		if (Log.isDebugEnabled())
		{
			Log.debug(new StringBuffer("Running command: ").toString());
		}

		int attempts = 0;
		// set after a redirect; a GenericSyncException right after a redirect is retried once
		boolean redirect = false, retry;

		do
		{
			retry = false;
			attempts++;
			try
			{
				if (aborted)
				{
					return;
				}

				this.connection = openConnection();
				HttpConnection conn = (HttpConnection)this.connection;

				if (aborted)
				{
					return;
				}

				// A new ServerInfo is made on each attempt before the header checks. If a later
				// check throws, getResult can return one with only the certificate fields set.
				this.serverInfo = new ServerInfo();

				// If the connection is secure we can try to obtain
				// some information about the certificate.
				if (connection != null)
				{
					// Try to obtain build and vendor information from
					// the server's certificate if secure. Catch throwable
					// to be tolerant of any additional runtime exceptions.
					try
					{
						SecurityInfo info = null;
						// A plain connection gives no SecurityInfo, so certificate stays null and
						// the else branch marks the server not secure, with empty vendor and
						// build.
						if (conn instanceof SecureConnection)
						{
							info = ((SecureConnection)conn).getSecurityInfo();
						}
						Certificate certificate = null;
						if (info != null)
						{
							certificate = info.getServerCertificate();
						}
						if (certificate != null)
						{
							this.serverInfo.secure = true;
							this.serverInfo.vendor = certificate.getIssuer();
							this.serverInfo.build = certificate.getSubject();
						}
						else
						{
							this.serverInfo.secure = false;
							this.serverInfo.vendor = "";
							this.serverInfo.build = "";
						}
					}
					catch (Throwable ex)
					{
						Log.errorWithCause("Failed to obtain SecurityInfo for secure connnection",
							ex);
					}
				}

				if (Log.isDebugEnabled())
				{
					Log.debug("Reading OPTIONS response");
					Log.debug(new StringBuffer("Response message: ")
						.append(conn.getResponseMessage()).toString());
				}

				checkResponse(conn);

				String serverName;
				String versions = conn.getHeaderField(
					"MS-ASProtocolVersions");
				// A blank or missing versions header fails. With response code 403 the
				// SyncException carries the http403 code, and otherwise getOptionsError. A
				// non-blank response message is appended after the code, for example "403
				// Forbidden".
				if (StringUtil3.isBlank(versions))
				{
					String responseMessage = conn.getResponseMessage();
					String message=Translations.getString(114);
					if (!StringUtil3.isBlank(responseMessage))
					{
						message=message+"\n"
							+Translations.getString(121)
							+" "+conn.getResponseCode()+" "+responseMessage;
					}
					if (conn.getResponseCode()==403)
						throw new SyncException(message, false,MessageCodes.http403.intValue());
					else
						throw new SyncException(message, false,MessageCodes.getOptionsError.intValue());
				}
				else
				{
					serverName = conn.getHeaderField(
						"MS-Server-ActiveSync");
					if (StringUtil3.isBlank(serverName))
					{
						serverName = "unknown";
					}
				}

				// Takes the highest level among recognised entries whatever their order. For
				// example, "2.5,12.0, 12.1" yields 3 after trimming, while "2.5,14.0" yields 1
				// because 14.0 is not recognised.
				int bestVersion = 0;
				Vector supportedVersions =
					StringUtil3.splitToVector(versions, ',');
				for (int i = 0, n = supportedVersions.size(); i < n; i++)
				{
					String version =
						((String)supportedVersions.elementAt(i)).trim();
					if (version.equals("2.5"))
					{
						bestVersion = Math.max(bestVersion, 1);
					}
					else if (version.equals("12.0"))
					{
						bestVersion = Math.max(bestVersion, 2);
					}
					else if (version.equals("12.1"))
					{
						bestVersion = Math.max(bestVersion, 3);
					}
				}
				// No recognised version makes the server unusable; the message includes the server
				// name and the raw header.
				if (bestVersion == 0)
				{
					String[] args = { serverName, versions };
					throw new SyncException(Translations.getWithArgs(5, args),
						false);
				}

				String commands = conn.getHeaderField(
					"MS-ASProtocolCommands");
				Vector commandList = StringUtil3.splitToVector(commands, ',');

                this.serverInfo.serverName = serverName;
                this.serverInfo.protocolVersion = bestVersion;
                this.serverInfo.supportedCommands =
                    new Vector();
				for (Enumeration it = commandList.elements();
					it.hasMoreElements();)
				{
					String command = (String)it.nextElement();
					// Blank entries from the split are skipped, and only the commands ProtocolUtil
					// allows at bestVersion are kept.
					if (StringUtil3.isWhitespaceOnly(command))
					{
						continue;
					}
					if (ProtocolUtil.isSupportedCommand(command, bestVersion))
					{
						this.serverInfo.supportedCommands.addElement(command);
					}
				}
			}
			catch (ErrorMessageException ex)
			{
				Log.info(ex.getMessage());
				// attempts counts every loop pass, including retries from the GenericSyncException
				// branch, and a third redirect error throws NetworkException.
				if (attempts >= 3)
				{
					throw new NetworkException(new IOException(
						"Server responded with too many HTTP redirects."));
				}
				handleRedirect(ex.detail);
				redirect = true;
				retry = true;
			}
			catch (ServiceException ex)
			{
				throw new SyncException("Server responded 413 Request Entity Too Large.", false);
			}
			catch (IOException ex)
			{
				throw new NetworkException(ex);
			}
			catch (GenericSyncException ex)
			{
				// Only a GenericSyncException directly after a redirect is retried. After a
				// redirect, a GenericSyncException triggers a retry, but a second one in a row is
				// thrown, because redirect was cleared.
				if (!redirect)
				{
					throw new GenericSyncException();
				}
				redirect = false;
				retry = true;
			}
			finally
			{
				// Only the connection is closed here, since this command never opens an input
				// stream.
				synchronized (connectionLock)
				{
					Connection con = connection;
					connection = null;
					if (con != null)
					{
						try
						{
							con.close();
						}
						catch (IOException ex)
						{
							Log.errorWithCause(
								"GetOptionsCommand::execute, attempting to close HttpConnection",
								ex);
						}
					}
				}
			}

		} while(!aborted && retry);
	}

}
