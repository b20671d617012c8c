/*
 * Obtains the Yahoo credentials needed to send mail over SMTP, using the shared Yahoo
 * authentication service. authenticate must run first: it refuses when no partner id is
 * configured, then fetches a token from the username and password, then cookies for that token.
 * The order matters because the cookie request is built from the token. refreshCookies later
 * replaces only the cookies. After every cookie fetch the T and Y cookie values are rewritten in
 * place by updateYahooTYCookie.
 */
package com.belraria.mail.smtp;

import com.belraria.mail.AccountWizard;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.MailService;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.YahooImap;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;

import java.io.IOException;

public class YahooSMTPExtension
{
	ProtocolSettings protocolSettings;
	YahooAuthenticationService authService;
	EmailAccount account;

	String	 authToken;
	YahooCookies cookies;
	String	 partnerId;

	YahooSMTPExtension(ProtocolSettings protocolSettings, EmailAccount account)
	{
		this.protocolSettings = protocolSettings;
		this.authService = YahooAuthenticationService.getService();
		this.account = account;
		partnerId = authService.getYahooPrefs().getPartnerId();
	}

	public static boolean isYahoo(ProtocolSettings protocolSettings, EmailAccount account)
	{
		if (!YahooImap.isAvailable())
			return false;

		// An account already tied to the "yahoo" domain settles the question without looking at
		// the email address.
		if (account != null && account.getAccountDomain().equals("yahoo"))
			return true;

		String email = protocolSettings.getEmail();
		String domain = email.substring(email.lastIndexOf("@") + 1);
		return AccountWizard.isYahooDomain(domain);
	}

	public void authenticate() throws SyncLoginException, IOException
	{
		//If partnerId is not specified then Yahoo SMTP is not allowed
		if(partnerId == null) {
			// Fails before any request goes to the authentication service, so nothing is fetched
			// without a partner id.
			throw new SyncLoginException("Yahoo SMTP is not allowed");
		}

		getAuthToken();
		getCookies();
	}

	private void getAuthToken() throws SyncLoginException, IOException
	{
		String login = getLogin();
		String password = protocolSettings.getPassword();

		try
		{
			// A YahooLoginException is rethrown as SyncLoginException, so callers only handle the
			// sync login failure type.
			authToken = authService.requestYahooAuthToken(authService.createTokenRequest(login, password), account);
		}
		catch (YahooLoginException yle)
		{
			throw new SyncLoginException(yle);
		}
	}

	private void getCookies() throws SyncLoginException, IOException
	{
		String login = getLogin();

		YahooAuthenticationService.CookiesRequest cookiesRequest = authService.createCookiesRequest(login, authToken);
		try {
			cookies = authService.requestYahooCookies(cookiesRequest);
			updateYahooTYCookie();
		}
		catch (YahooLoginException e)
		{
			throw new SyncLoginException(e);
		}
	}

	public void refreshCookies() throws SyncLoginException, IOException {
		String login = getLogin();

		try {
			// Unlike getCookies, this path does not use authToken, so it works only with the
			// login.
			cookies = authService.forceYahooCookiesRequest(login);
			updateYahooTYCookie();
		}
		catch (YahooLoginException e)
		{
			throw new SyncLoginException(e);
		}
	}

	private void updateYahooTYCookie()
	{
		// Strip the "T=" prefix and append timestamp, partner and device id
		String tmpCkStr = cookies.getYahooTCookie();
	  	// The rewrite runs only while the "T=" prefix is present, so a value that was already
	  	// rewritten is not stripped again. For example "T=abc" becomes "abc ts=<seconds>
	  	// src=<partnerId> GUID=<deviceId>".
	  	if( tmpCkStr.startsWith("T=") )
		{
		  	// Milliseconds divided by 1000 gives Unix seconds for the ts field.
		  	long unixTime = System.currentTimeMillis() / 1000L;
		  	tmpCkStr = tmpCkStr.substring(2, tmpCkStr.length());
		  	tmpCkStr += " ts=" + unixTime + " src=" + partnerId + " GUID=" + MailService.getService().getDeviceId();
		  	cookies.setYahooTCookie(tmpCkStr);
		}

		tmpCkStr = cookies.getYahooYCookie();
		if(tmpCkStr.startsWith("Y="))
		{
			cookies.setYahooYCookie( tmpCkStr.substring(2, tmpCkStr.length()) );
		}
	}

	private String getLogin()
	{
		return protocolSettings.getUsername();
	}
}
