/*
 * Checks account settings against an Exchange ActiveSync server on a background thread and reports
 * the outcome only through the ValidationListener. validate first asks for the server options and
 * picks the latest protocol version offered. It then sends a FolderSync as an authenticated test
 * command. When the server demands provisioning, the returned policy is passed to the
 * SecurityPolicyManager and validation reports failure. stop disconnects whatever connection the
 * most recent validation thread created; the thread assigns that field.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.MailLogger;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.exceptions.SecurityPolicyException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.ValidationListener;

import java.io.IOException;

public class EasAuthenticator implements MailAuthenticator
{
	final ValidationListener validationListener; 
	final ProtocolSettings protocolSettings;
	private EasConnection connection;
	private final MailLogger logger = MailLogger.getLogger();
	final SecurityPolicyManager policyManager;

	/**
	 * Creates a new EasAuthenticator instance.
	 *
	 * @param validationListener instance for callbacks
	 * @param protocolSettings protocol settings
	 * @param policyManager SecurityPolicyManager instance
	 * @see ProtocolSettings
	 * @see SecurityPolicyManager
	 */
	public EasAuthenticator(ValidationListener validationListener, ProtocolSettings protocolSettings, SecurityPolicyManager policyManager)
	{
		this.validationListener = validationListener;
		this.protocolSettings = protocolSettings;
		this.policyManager = policyManager;
	}

	public void stop()
	{
		// If stop runs before the worker thread has created a connection, nothing is disconnected.
		if (connection != null)
			connection.disconnect();
	}

	public void validate()
	{
		Runnable r = new Runnable() {
			public void run()
			{
				double version;
				int httpResponse;

				try
				{
					connection = new EasConnection(protocolSettings);
					// Any options response other than 200 is reported as a bad login/password, not
					// as a server error.
					httpResponse = connection.getServerOptions();
					if (httpResponse == 200)
					{
						version = connection.getLatestVersion();
	
						logger.warning("Validating with EAS protocol version: " + version);
	
						// Adjust the protocol version and perform an authenticated command
						connection.setProtocolVersion(Double.toString(version));
	
						// Sync key "0" asks for the initial folder list.
						byte[] folderSyncCommand = EasParserUtilities.buildFoldersSyncCommand("0");
						int result = connection.sendCommand("FolderSync", folderSyncCommand);
	
						// Provisioning sends the provision command and parses the policy. It
						// reports SecurityPolicyException rather than success, so the caller knows
						// a policy must be applied first.
						if (result == EasConnection.HTTP_NEEDS_PROVISIONING)
						{
							EasCommandProvision provision = new EasCommandProvision(protocolSettings.getEmail(), version);
							connection.sendProvisionCommand(provision.getCommand());
							provision.processResponse(connection.getInputStream());
	
							policyManager.setSecurityPolicy(provision.getPolicy());
	
							validationListener.onFailure(new SecurityPolicyException());
						}
						else if (result == 200 || result == 403)
							validationListener.onSuccess();
						else
							validationListener.onFailure(new SyncFailedException("Got http response " + result));
					}
					else
						validationListener.onFailure(new SyncLoginException("bad login/password"));
				}
				catch (IOException ex)
				{
					String message = ex.getMessage();
					// Only an IOException with exactly this message becomes a login failure; any
					// other IOException is logged and passed on as it is.
					if (message != null && message.equals("Received authentication challenge is null"))
						validationListener.onFailure(new SyncLoginException("bad login/password"));
					else
					{
						logger.warning("EAS failed to validate credentials", ex);
						validationListener.onFailure(ex);
					}
				}
				catch (Exception e)
				{
					logger.warning("EAS failed to validate credentials", e);
					validationListener.onFailure(e);
				}
			}
		};
		// validate returns at once; every listener callback arrives on the "EAS Authenticator"
		// thread.
		new Thread(r, "EAS Authenticator").start();
	}
}
