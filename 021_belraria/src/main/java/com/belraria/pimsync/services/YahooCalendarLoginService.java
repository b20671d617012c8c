package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

/**
 * Checks Yahoo credentials by requesting an auth token and then cookies; a new password is saved
 * only after both steps succeed.
 */
public class YahooCalendarLoginService implements LoginService {

    @Override
    public LoginResult login(Account account, Object... params) {
        LoginResult result = new LoginResult();

        YahooAuthenticationService authService = YahooAuthenticationService.getService();
        String password = "";
        boolean usedAccountPassword = true;
        // Unlike the LinkedIn service, this code reads params.length directly, so params must not
        // be null here.
        if (params.length > 0 && params[0] instanceof String) {
            password = (String) params[0];
            usedAccountPassword = false;
        }

        // An empty string passed in is treated the same as no password, and the stored credentials
        // are used instead.
        if (password.length() == 0) {
            password = account.getCredentials().getPassword();
            usedAccountPassword = true;
        }

        // First see if we can get a valid auth token from the password passed in to check
        String authToken = null;
        try {
            authToken = authService.requestYahooAuthToken(authService.createTokenRequest(
                    account.getLogin(), password), account);
        } catch (Exception e) {

            // This can be three different kinds of errors:
            // 1. Server Error
            // 2. Invalid Auth Info
            // 3. Bad network connection
            // All of them are reported as a failed login.
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
            return result;
        }

        // Knowing we got an auth token, let's verify the cookies
        if (hasValidCookies(account, authService, authToken)) {
            // The stored password is left unchanged while the login is being checked, so a wrong
            // new password never replaces a working one.
            if (!usedAccountPassword) {
                // If a new password is given, change the credentials
                Credentials creds = account.getCredentials();
                creds.setPassword(password);

                try {
                    creds.save();
                } catch (ActiveRecordException e) {
                    PIMSyncService.instanceLogger.warning("ActiveRecordException in YahooLoginService", e);
                    result.setSuccess(false);
                    return result;
                }
            }

            result.setSuccess(true); // this means we're connected
            return result;
        } else {
            // Finding valid authToken failed
            result.setSuccess(false);
            return result;
        }
    }

    /**
     * Any exception from the cookie request counts as invalid cookies; the cookies returned are
     * not kept here.
     */
    private boolean hasValidCookies(Account account, YahooAuthenticationService authService,
            String authToken) {

        YahooAuthenticationService.CookiesRequest cr = authService.createCookiesRequest(account
                .getLogin(), authToken);

        try {
            authService.requestYahooCookies(cr);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

}
