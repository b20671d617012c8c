/*
 * Signs an IMAP session in to Yahoo and returns the IMAP result code, where 1 means success.
 * handleAuthentication either requests a fresh auth token from the login and password or reuses
 * the stored token, then trades that token for Yahoo cookies. authenticate sends an IMAP ID
 * command and then AUTHENTICATE with a Base64 line built from the cookies. If the first attempt
 * fails, the same cookies request is repeated with forced retrieval and a second attempt is made.
 * A second failure throws SyncLoginException.
 */
package com.belraria.mail.imap;

import com.belraria.mail.MailService;
import com.belraria.mail.exceptions.AccountUnavailableException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * @brief Authenticates an IMAP session with Yahoo using Yahoo cookies
 */
public class YahooAuthenticationHandler
{
	protected static final ServiceLogger 	logger					= ImapConfig.logger;
	/**
	 * Text searched for in a failed AUTHENTICATE reply; a match turns the failure into an
	 * AccountUnavailableException instead of a returned code.
	 */
	private static final String				AUTHENTICTE_RETRY_RESPONSE = "Please try again after some time";
	private ImapSessionEnvironment			sessionEnv;
	private YahooAuthenticationService		authService;
	private String 							partnerId;
	
	public YahooAuthenticationHandler(ImapSessionEnvironment env)
	{
		sessionEnv 		= env;
		authService 	= YahooAuthenticationService.getService();
		// The partner ID is read once, at construction; a null value blocks every later
		// authentication attempt.
		partnerId 		= authService.getYahooPrefs().getPartnerId();
	}

	/**
	 * Attempts to sign the user into Yahoo
	 * 
	 * @return the IMAP result code of a successful authentication
	 * @throws IOException
	 * @throws SyncFailedException
	 * @throws MalformedURLException
	 * @throws ShutdownPreventerException
	 */
	public int handleAuthentication() throws SyncFailedException, IOException, MalformedURLException, ShutdownPreventerException
	{
		logger.info(sessionEnv.getProcessName() + " attempting to get Yahoo credentials");

		// Checked before any credentials are read or any network request is made.
		if (partnerId == null)
			throw new SyncLoginException("Yahoo IMAP is not allowed");
		
		YahooCookies cookies;
		String login 	= sessionEnv.getConnectionAdapter().getUsername();		
		String password	= sessionEnv.getConnectionAdapter().getPassword();
		String authToken= sessionEnv.getConnectionAdapter().getAuthToken();
		
		// Use the session's Yahoo account, if any, when requesting the auth token.
		YahooAccount acct = null;
		ImapSession session = sessionEnv.getSession();
		// For any other session type acct stays null, and the token request is made without an
		// account.
		if (session instanceof ImapSyncStateMachine) {
			ImapSyncStateMachine stMachine = (ImapSyncStateMachine)session;
			acct = (YahooAccount) stMachine.acct;
		}
		
		YahooAuthenticationService.CookiesRequest cr;
		// A new token is requested when none is stored or the password is not blank; for example,
		// a stored token with password "  " takes the else branch and reuses the token.
		if (authToken == null || authToken.length() == 0 || password.trim().length() != 0)
		{
			YahooAuthenticationService.TokenRequest tr = authService.createTokenRequest(login, password);
			
			// Obtain auth token		
			try
			{
				authToken = authService.requestYahooAuthToken(tr, acct);
			}
			catch (YahooLoginException e)
			{
				throw new SyncLoginException(e);
			}
			sessionEnv.getConnectionAdapter().reloadCredentials(); // reload credentials
			cr = authService.createCookiesRequest(login, authToken);
			
			// request cookies
			try
			{
				cookies = authService.requestYahooCookies(cr);
			}
			catch (YahooLoginException e)
			{
				throw new SyncLoginException(e);
			}
		}
		else
		{
			// The stored token is registered with the service and cookies are fetched with forced
			// retrieval.
			authService.registerAuthToken(login, authToken);
			cr = authService.createCookiesRequest(login, authToken);
			cr.setForceRetrieval(true);
			
			// request cookies
			try
			{
				cookies = authService.requestYahooCookies(cr);
			}
			catch (YahooLoginException e)
			{
				throw new SyncLoginException(e);
			}
		}
		
		// authenticate with cookies#1
		//
		int response = authenticate(cookies);
		// A result of 1 ends the method right away; any other code falls through to one retry.
		if (response == 1)
			return response;

		// The retry reuses the same cookies request, now set to force retrieval, so it also
		// applies when the first request did not force it.
		cr.setForceRetrieval(true);
		
		// request cookies#2
		try
		{
			cookies = authService.requestYahooCookies(cr);
		} catch (YahooLoginException e)
		{
			throw new SyncLoginException(e);
		}

		// authenticate with cookies#2
		//
		response = authenticate(cookies);
		if (response == 1)
			return response;
		else 
			throw new SyncLoginException("Unable to authenticate user");
	}

	/**
	 * Returns the ID command's failure code without sending AUTHENTICATE. Otherwise it returns the
	 * AUTHENTICATE result code or throws.
	 */
	private int authenticate(YahooCookies cookies) throws SyncFailedException, IOException, ShutdownPreventerException
	{
		String deviceID = MailService.getService().getDeviceId();
		String idCommand = getIDCommand(deviceID);

		ImapProtocolClient protocolClient = sessionEnv.getImapProtocolClient();
		ImapCommandHandler handler = new ImapCommandHandler(protocolClient, idCommand);

		int imapResult = handler.waitForResponse();
		String imapResultString = handler.getResultString();
		
		if (imapResult != 1)
		{
			if (logger.isWarningLoggable)
			{
				logger.warning("Failed to get a success response after sending ID command.  Error string=" + imapResultString);
			}
			
			return imapResult;
		}
		
		// With cookies Y and T, time 123, partner P and device D, this gives "Y T ts=123 src=P
		// cid=D".
		String lid = cookies.getYahooYCookie() + " " + cookies.getYahooTCookie() + " ts=" + authService.getUnixTime() + " src=" + partnerId + " cid=" + deviceID;
		String lenc = Base64.encodeBytes(lid.getBytes(), 8);

		ImapAuthenticateCommandHandler auth = new ImapAuthenticateCommandHandler(protocolClient, lenc);
		imapResult = auth.waitForResponse();
		// Takes the result string from auth, so the retry text
		// check below reads the AUTHENTICATE reply.
		imapResultString = auth.getResultString();
		
		if (imapResult != 1)
		{
			if (logger.isWarningLoggable)
			{
				logger.warning("Failed to authenticate user.  Error string=" + imapResultString);
			}
			
			// Throwing here skips the retry in handleAuthentication, because the exception leaves
			// that method at either call.
			if (imapResultString.indexOf(AUTHENTICTE_RETRY_RESPONSE) != -1)
			{
				if (logger.isWarningLoggable)
				{
					logger.warning("Server not ready for authenticating user.  Retry.");
				}
				
				AccountUnavailableException ex = new AccountUnavailableException(imapResultString);
				throw(ex);
			}
			
			return imapResult;
		}
		
		return imapResult;
	}

	/**
	 * Builds the IMAP ID command that is sent before authenticating.
	 * 
	 * @return String formatted ID command containing the device id
	 */
	private String getIDCommand(String deviceId)
	{
		StringBuilder sb = new StringBuilder();
		// The device ID is placed inside quotes in the command text; it is not escaped.
		sb.append("id (\"vendor\" \"Palm\" \"os\" \"Palm Nova\" \"os-revision\" \"0.8\" \"GUID\" \"");
		sb.append(deviceId);
		sb.append("\" \"device\" \"Palm Pre\")");
		return sb.toString();
	}
}
