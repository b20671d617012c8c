/*
 * Puts one IMAP session and its connection adapter into a single ImapSessionEnvironment and hands
 * that environment to the Yahoo authentication, provisioning and idle handlers. Each handler is
 * created on first use. runIdle() relies on the provisioned result that provisioning stores in the
 * environment, so setupIdle() must have found or produced one first.
 */
package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.net.MalformedURLException;

// Yahoo specific authentication and idle handling for an IMAP session
class YahooProtocolExtension {

    /**
     * One environment per extension, shared by every handler it creates.
     */
    ImapSessionEnvironment env = new ImapSessionEnvironment();
    YahooAuthenticationHandler authenticater;
    YahooIdleHandler  idler;

    public YahooProtocolExtension(ImapSession imapSession, ImapConnectionAdapterInterface conn) {
        env.setSession(imapSession);
        env.setConnectionAdapter(conn);
    }

    public int handleAuthentication() throws MalformedURLException, SyncFailedException, IOException, ShutdownPreventerException {
        if (authenticater == null)
            authenticater = new YahooAuthenticationHandler(env);
        return authenticater.handleAuthentication();
    }

    /**
     * Provisions when no result exists and runs daily provisioning when the result has expired,
     * then re-reads it; idle is supported only when a result is present and not disabled.
     */
    public boolean setupIdle() throws SyncFailedException, IOException, ShutdownPreventerException {

        YahooProvisioningHandler.ProvisionResult result = (YahooProvisioningHandler.ProvisionResult) env.getObject("ProvisionedResult");
        boolean supportsIdle = false;
        if (result == null || result.isExpired()) {
            YahooProvisioningHandler handler = new YahooProvisioningHandler(env);
            if (result == null)
                handler.provision();
            else
                handler.dailyProvision();

            result = (YahooProvisioningHandler.ProvisionResult) env.getObject("ProvisionedResult");
        }
        if (result != null)
        	supportsIdle = !result.disabled;
        return supportsIdle;
    }

    public void runIdle() throws ActiveRecordException, SyncFailedException, IOException, ShutdownPreventerException {
        // The handler is created once and reused, so its push state, such as going straight to a
        // handshake after a notification, carries over between calls.
        if (idler == null)
            idler = new YahooIdleHandler(env);
        idler.idle(); // synchronously idle
     }

    public void wakeup() {
        // Does nothing until runIdle() has created the handler.
        if (idler != null)
            idler.wakeup();
    }
}
