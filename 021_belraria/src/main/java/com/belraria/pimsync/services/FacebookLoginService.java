package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.parser.ParseException;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.transports.FacebookTransport;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.io.IOException;

/**
 * The "LOGIN" service of Facebook accounts: a new session from the login and password.
 */
public class FacebookLoginService implements LoginService {
	private static final ServiceLogger logger = new ServiceLogger(FacebookLoginService.class.getName());

	/**
	 * args[0], when it is a String, is the password to try; otherwise the stored password is used, or,
	 * when a login has already cleared it (accounts sharing the session keep only the session), the
	 * account's session.
	 */
	public LoginResult login(Account account, Object... args) {
		LoginResult result = new LoginResult().setSuccess(false);
		// Any other account type gets a generic error, with no network call.
		if (!(account instanceof FacebookAccount)) {
			result.setErrorMessage("AcctMgr_Generic_Error");
			return result;
		}
		// A non-String args[0] is ignored, and the stored password is used instead.
		String password = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : account.getPassword();
		try {
			// A blank password first tries the existing session, or else the stored password. If
			// that fails, the call below rejects the blank password with
			// AcctMgr_Bad_Authentication.
			if (password == null || password.trim().length() == 0) {
				if (FacebookTransport.login((FacebookAccount) account)) {
					return result.setSuccess(true);
				}
			}
			result = FacebookTransport.login((FacebookAccount) account, password);
		} catch (IOException e) {
			logger.warning("IOException in FacebookLoginService", e);
			result.setErrorMessage("AcctMgr_Network_Error");
		} catch (ParseException e) {
			logger.warning("ParseException in FacebookLoginService", e);
			result.setErrorMessage("AcctMgr_Generic_Error");
		}
		return result;
	}
}
