/*
 * Checks a Yahoo account's credentials through YahooTransport. When a caller-supplied password
 * logs in successfully, it is saved to the account's credentials. Failures come back as an
 * unsuccessful LoginResult with an error key rather than as exceptions.
 */
package com.belraria.pimsync.services;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.transports.YahooTransport;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.io.IOException;

public class YahooLoginService implements LoginService {

	@Override
	public LoginResult login(Account account, Object... params) {
		LoginResult result = new LoginResult().setSuccess(false);
		
		
		try {
			String password = null;
			boolean usedAccountPassword = true;
			// A String first parameter overrides the stored password; anything else falls back to
			// the account's own password.
			if (null != params && 0 < params.length && params[0] instanceof String) {
				password = (String)params[0];
				usedAccountPassword = false;
			} else {
				password = account.getPassword();
				usedAccountPassword = true;
			}
			
			result = YahooTransport.login(account, password, true, false);
			
			if (result.isSuccess() && !usedAccountPassword) {
				Credentials creds = account.getCredentials();
				creds.setPassword(password);
				creds.save();
			}
			
		} catch (IOException e) {
			PIMSyncService.instanceLogger.warning("IOException in YahooLoginService", e);
			result.setErrorMessage("AcctMgr_Network_Error");
		} catch (OAuthException e) {
			PIMSyncService.instanceLogger.warning("OAuthException in YahooLoginService", e);
			result.setErrorMessage("AcctMgr_Generic_Error");
		} catch (ActiveRecordException e) {
			// When saving the credentials fails here, the transport's successful result is still
			// returned, with no error message set.
			PIMSyncService.instanceLogger.warning("ActiveRecordException in YahooLoginService", e);
		}
		
		return result;
	}

}
