/*
 * Yahoo mail support is available only when Yahoo preferences exist, a partner id is available and
 * the yahoo EMAIL service is enabled; a database error while loading the preferences is logged and
 * counts as unavailable.
 */
package com.belraria.mail.imap;

import com.belraria.accounts.AccountManager;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;

public class YahooImap {
    private final static ServiceLogger logger = ImapConfig.logger;

    public static boolean isAvailable() {
        boolean available = false;
        try {
            YahooPrefs prfs = YahooPrefs.get(YahooPrefs.class);
            if (prfs != null && prfs.isPartnerIdAvailable() && AccountManager.isServiceEnabled("yahoo", "EMAIL")) {
                available = true;
            }
        } catch (ActiveRecordException e) {
           logger.warning("Unable to get YahooPrefs from database", e);
        }
        return available;
    }
}
