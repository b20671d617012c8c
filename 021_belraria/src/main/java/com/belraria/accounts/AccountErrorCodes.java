package com.belraria.accounts;

/**
 * The error codes account setup and login report to the accounts UI, as LoginResult sets them
 * ("AcctMgr_..." strings).
 */
public interface AccountErrorCodes {
}
