/*
 * Checks account settings on a background thread. It first asks the server for its options, then
 * sends a FolderSync with sync key 0 and reports the result to the validation listener. A 449
 * reply triggers provisioning: the returned policy is saved through the policy manager and a
 * SecurityPolicyException is reported. The connection field is assigned by the worker thread and
 * read by stop on the caller's thread.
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
import java.net.HttpURLConnection;

/**
 * Tests the inputed username and password, returns whether they work or not.
 * That doesn't mean that everything will work, this class is simply a way to
 * fail as soon as possible.
 */
public class EasAuthenticator implements MailAuthenticator
{
	final ValidationListener validationListener;
	final ProtocolSettings protocolSettings;
	private EasConnection connection;
	private final MailLogger logger = MailLogger.getLogger();
	final SecurityPolicyManager policyManager;
	public EasAuthenticator(ValidationListener validationListener, ProtocolSettings protocolSettings, SecurityPolicyManager policyManager)
	{
		this.validationListener = validationListener;
		this.protocolSettings = protocolSettings;
		this.policyManager = policyManager;
	}

	/* (non-Javadoc)
	 * @see com.belraria.mail.transports.MailAuthenticator#stop()
	 */
	public void stop()
	{
		// Before the worker thread assigns a connection, stop does nothing.
		if (this.connection != null)
			this.connection.disconnect();
	}

	/* (non-Javadoc)
	 * @see com.belraria.mail.transports.MailAuthenticator#validate()
	 */
	public void validate()
	{
		Runnable task = new Runnable() {
	        public void run() {
	    		try
	    		{
	    			connection = new EasConnection(protocolSettings);
	    			
	    			// Any options response other than 200 is reported as a bad login.
	    			int httpResponse = connection.getServerOptions();

	    			if (httpResponse == HttpURLConnection.HTTP_OK)
	    			{
	    				// The newest version the server offers is passed on to the provisioning
	    				// command.
	    				double version = connection.getLatestVersion();
	    				// Sync key 0 asks for the folder hierarchy from the start.
	    				byte[] command = EasParserUtilities.buildFoldersSyncCommand("0");
	    				
	    				int result = connection.sendCommand("FolderSync", command);
	    				// 449: the server requires the device to be provisioned first
	    				if (result == 449)
	    				{
							// The provision request is sent, its response is parsed, and its
							// policy is stored before the listener is told that a policy is
							// required.
							EasCommandProvision commandProvision = new EasCommandProvision(protocolSettings.getEmail(), version);
							connection.sendProvisionCommand(commandProvision.getCommand());
							commandProvision.processResponse(connection.getInputStream());
							
							// save provision policy
							policyManager.setSecurityPolicy(commandProvision.getPolicy());
							
							validationListener.onFailure(new SecurityPolicyException());
	    				}
	    				else if (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_FORBIDDEN) 
	    				{
	    					validationListener.onSuccess();
	    				}
	    				else 
	    				{
	    					validationListener.onFailure(new SyncFailedException("Got http response " + result));
	    				}
	    			}
	    			else 
	    			{
		    			validationListener.onFailure(new SyncLoginException("bad login/password"));
	    			}
	    		}
	    		catch (IOException e)
	    		{
	    			String msg = e.getMessage();
	    			// This exact IOException message is mapped to a bad login; any other
	    			// IOException is logged and passed on to the listener.
	    			if (msg != null && msg.equals("Received authentication challenge is null"))
	    			{
		    			validationListener.onFailure(new SyncLoginException("bad login/password"));
	    			} else {
	    				logger.warning("EAS failed to validate credentials", e);
	    				validationListener.onFailure(e);
	    			}
	    		} 
	    		catch (Exception e) 
	    		{
					logger.warning("EAS failed to validate credentials", e);
	    			validationListener.onFailure(e);
				}
	        }
		};
		// Each validate call starts a new thread, and each thread replaces the connection that
		// stop will disconnect.
		Thread t = new Thread(task, "EAS Authenticator");
		t.start();
	}
}
