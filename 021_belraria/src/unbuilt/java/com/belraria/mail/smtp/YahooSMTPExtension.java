package com.belraria.mail.smtp;

import com.belraria.mail.AccountWizard;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.YahooImap;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;

import java.io.IOException;

/**
 * Obtains a Yahoo auth token, then cookies, using the account's username and password.
 */
public class YahooSMTPExtension {
	ProtocolSettings protocolSettings;
	YahooAuthenticationService authService;
	EmailAccount account;
	String authToken;
	YahooCookies cookies;
	String partnerId;

	YahooSMTPExtension(ProtocolSettings settings, EmailAccount acct)
	{
		protocolSettings = settings;
		authService = YahooAuthenticationService.getService();
		account = acct;
		// A null partner id makes authenticate fail before any request is sent.
		partnerId = authService.getYahooPrefs().getPartnerId();
	}

	public static boolean isYahoo(ProtocolSettings procSettings, EmailAccount outAcct)
	{
		// Never Yahoo when YahooImap is unavailable, whatever the account domain.
		if ( ! YahooImap.isAvailable() )
			return false;

		if ((outAcct != null) && outAcct.getAccountDomain().equals("yahoo"))
			return true;

		// need to check that the domain is a Yahoo domain
		String from = procSettings.getEmail();
		String domain = from.substring(from.lastIndexOf("@") + 1);
		return AccountWizard.isYahooDomain(domain);

	} 

	/**
	 * Run auth to get an auth token and get cookies
	 * 
	 * @throws SyncLoginException
	 *             if login fails or cookies cant get obtained
	 */
	public void authenticate() throws SyncLoginException, IOException {
		if (partnerId == null)
			throw new SyncLoginException("Yahoo SMTP is not allowed");		
		// Token must come first; getCookies sends authToken.
		getAuthToken();
		getCookies();
	}

	/**
	 * Gets an auth token from yahoo
	 */
	private void getAuthToken() throws SyncLoginException, IOException {
		String login = getLogin();
		String password = protocolSettings.getPassword();
		try {
			authToken = authService.requestYahooAuthToken(authService.createTokenRequest(login, password), account);
		} catch (YahooLoginException e) {
			// Wrapped so callers handle a single login failure type.
			throw new SyncLoginException(e);
		}
	}
	
	/**
	 * Gets cookies using the auth token
	 */
	private void getCookies() throws SyncLoginException, IOException {
		String login = getLogin();
		YahooAuthenticationService.CookiesRequest cr = authService
				.createCookiesRequest(login, authToken);
		try {
			cookies = authService.requestYahooCookies(cr);
		} catch (YahooLoginException e) {
			throw new SyncLoginException(e);
		}
	}
	
	/**
	 * If there was no valid token for cookies, then force a refresh of the cookies
	 */
	public void refreshCookies() throws SyncLoginException, IOException {
		// Needs no auth token, unlike getCookies.
		String login = getLogin();
		try {
			cookies = authService.forceYahooCookiesRequest(login);
		} catch (YahooLoginException e) {
			throw new SyncLoginException(e);			
		}
	}

	private String getLogin() {
		return protocolSettings.getUsername();
	}
}
