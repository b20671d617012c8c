/*
 * Logs an account in to Google for the service "cp", using a password passed as the first argument
 * if there is one, or else the account's stored password. A typed password that works is saved to
 * the account's credentials. Network errors and storage errors are turned into failed results
 * carrying error codes rather than thrown.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.transports.GDataTransport;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.io.IOException;

public class GoogleLoginService implements LoginService {
    public LoginResult login(final Account account, final Object... args) {
        LoginResult result;
        try {
            String password = null;
            boolean usedAccountPassword = true;
            
            // is there a password in the first arg?
            if (null != args && 0 < args.length && args[0] instanceof String) {
                password = (String)args[0];
                usedAccountPassword = false;
            } else {
                // need to get password from account credentials
                password = account.getPassword();
                usedAccountPassword = true;
            }

            result = GDataTransport.login(account, "cp", password);
            
            // Set the password if success and not using the account password
            if(result.isSuccess() && !usedAccountPassword) {
            	Credentials creds = account.getCredentials();
            	creds.setPassword(password);
            	creds.save();
            }
            
            // Set whenever the login call returns without an exception, including when the login
            // itself failed.
            GDataTransport.justAfterInitialLogin = true;
        } catch (final IOException e) {
            result = new LoginResult();
            result.setSuccess(false);
            result.setErrorMessage("AcctMgr_Network_Error");
        } catch (final ActiveRecordException e){
        	PIMSyncService.instanceLogger.warning("ActiveRecordException in GoogleLoginService",e);
            result = new LoginResult();
            result.setSuccess(false);
            result.setErrorMessage("AcctMgr_Generic_Error");        	
        }
        return result;
    }
}
