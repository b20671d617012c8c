/*
 * Checks LinkedIn credentials through the transport's login. A String first argument is used as
 * the password; otherwise the account's stored one is used.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.transports.LinkedInTransport;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

public class LinkedInLoginService implements LoginService {

    @Override
    public LoginResult login(Account account, Object... params) {
        LoginResult result = null;

        try {
            String password = null;
            if (null != params && 0 < params.length && params[0] instanceof String) {
                password = (String) params[0];
            } else {
                password = account.getPassword();
            }

            result = LinkedInTransport.login(account, password);
        } catch (Exception e) {
            PIMSyncService.instanceLogger.warning("Exception in LinkedInLoginService", e);
            result = (new LoginResult()).setSuccess(false);
        }

        return result;
    }

}
