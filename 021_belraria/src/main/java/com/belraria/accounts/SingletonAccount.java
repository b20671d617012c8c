package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordException;

/** 
 * For accounts with only one instance in the whole system. All SingletonAccounts should be created using this and 
 * not instantiated directly
 */
public class SingletonAccount extends Account {
	private static final long serialVersionUID = 2L;
	protected SingletonAccount() {
    }
    private static Object accountLock = new Object();
    public static SingletonAccount get() {
    	return get("CALENDAR", "local");
    }
    public static SingletonAccount get(String serviceType, String name) {
        // The lock makes find-or-create plus the first hide update atomic within this process, so
        // concurrent callers cannot create two records for one type and name.
        synchronized(accountLock) {
            try {
                SingletonAccount account = (SingletonAccount) AccountManager.findOrCreateAccount(name, serviceType, "", "");
                // Only a newly created account is hidden, so a later change to the stored flag is
                // kept.
                if (!account.wasFoundInDB()) {
                    account.setHiddenFromAccountsApp(true);
                    account.update(new String[] { "hiddenFromAccountsApp" });
                }
                return account;
            } catch (ActiveRecordException are) {
                // Callers get null, not an exception, when the lookup or update fails.
                return null;
            }
        }
    }
}
