package com.belraria.mail.transports;

import com.belraria.mail.ConnectionState;

/**
 * Interface use to detect the connection type
 *
 */
public interface ConnectionStateProvider {
    /**
     * Handed by SmtpAuthenticator to SmtpSyncProcess for the current connection type.
     */
    ConnectionState getConnectionState();
}
