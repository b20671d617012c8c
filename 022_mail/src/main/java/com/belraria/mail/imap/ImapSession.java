/*
 * Runs one IMAP connection on its own thread: run goes through connect, capability query, optional
 * STARTTLS, login and a sync step, then reports either success or the thrown exception to a
 * subclass, and always calls disconnectAll at the end. All wire traffic goes through the
 * ImapProtocolClient created in the constructor, which calls back into getProcessName for its log
 * lines and into the onNewMessages, onExpunge and onFetch hooks when it parses untagged responses.
 * Capabilities from CAPABILITY or LOGIN responses are kept here and checked before STARTTLS. Other
 * threads use attention, terminate and cancel to wake or stop the worker.
 */
package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.HashSet;

import org.json.JSONException;

abstract class ImapSession implements Runnable, ConnectionStateProvider {

    protected static final ServiceLogger logger = ImapConfig.logger;

    protected ImapProtocolClient protocolClient;

    protected ImapConnectionAdapterInterface conn;

    /**
     * Set to true by terminate and therefore by cancel; nothing here resets it, so a stopped
     * session stays stopped.
     */
    boolean stop = false;

    private String processName = "ImapSession";

    /**
     * Created once by start and checked by isAlive and cancel; it stays null when run is called
     * directly instead of through start.
     */
    Thread thread = null;

    /**
     * Non-null only when the adapter reports a Yahoo account; it then replaces the LOGIN command
     * in do_login_to_server and is woken along with the socket in attention.
     */
    protected final YahooProtocolExtension yahoo;

    protected HashSet<String> capabilities = new HashSet<String>();

    /**
     * True until update_capabilities stores a list; set back to true after STARTTLS and after a
     * login reply without capabilities. do_capabilities does not read it and always queries.
     */
    boolean capabilities_needed = true;

    /**
     * Before connectToNetwork runs, the client's connectedOnWifi flag is still false, so outside
     * the hosted environment the name reads as processName plus " (WAN)" even though no network
     * has been chosen yet.
     */
    public String getProcessName() {
        if (protocolClient == null) {
            return processName;
        } else {
            if (ConfigRoot.isHosted()) {
                return processName + " (Hosted)";
            } else {
                return processName + (protocolClient.isConnectedOnWifi() ? " (Wifi)" : " (WAN)");
            }
        }
    }

    public void setProcessName(String name) {
        processName = name;
    }

    /**
     * The protocol client only stores this reference in its constructor, so creating it before
     * conn is assigned is harmless.
     */
    ImapSession(ImapConnectionAdapterInterface conn) {
        this.protocolClient = new ImapProtocolClient(this);
        this.conn = conn;
        this.yahoo = conn.isYahoo() ? new YahooProtocolExtension(this, conn) : null;
    }

    public void run() {
        runUntilSomethingBadHappens();
    }

    /**
     * Exceptions from any step go to onSyncException instead of escaping, so the thread ends
     * normally; onSyncCompleted runs only when every step returned. The notifyAll after
     * disconnecting wakes a cancel helper waiting on this session so it need not sit out its full
     * one-second wait.
     */
    protected void runUntilSomethingBadHappens() {
        try {
            // Uses the plain name here; do_connect renames the thread afterwards to add the
            // network suffix.
            Thread.currentThread().setName(processName);
            inner_run();
            onSyncCompleted();
        } catch (Exception e) {
            onSyncException(e);
        } finally {
            disconnectAll();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    protected abstract void onSyncException(Exception e);

    protected abstract void onSyncCompleted();

    /**
     * Order matters: capabilities must be known before do_starttls looks for STARTTLS, and login
     * comes after STARTTLS so credentials travel over the encrypted stream when TLS is required.
     */
    void inner_run() throws Exception {
        logger.warning(getProcessName() + ": Sync process started");

        do_connect();

        do_capabilities();

        do_starttls();

        do_login_to_server();

        do_sync();

        logger.warning(getProcessName() + ": Sync process completed");
    }

    /**
     * A server that does not advertise STARTTLS fails the sync rather than continuing unencrypted.
     * After the OK the client rebuilds its streams on the TLS socket, and capabilities are queried
     * again because IMAP discards what was learned before the switch.
     */
    protected void do_starttls() throws InterruptedIOException, IOException, SyncFailedException, ShutdownPreventerException {
        if (requires_tls()) {
            if (!capabilities.contains("STARTTLS")) {
                throw new SyncFailedException("TLS not available");
            }

            int status = new ImapCommandHandler(protocolClient, "starttls").waitForResponse();
            if (status != ImapResponseCode.OK) {
                throw new SyncFailedException("could not start tls");
            }
            protocolClient.startTLS();
            capabilities_needed = true;
            do_capabilities();
        }
    }

    protected boolean requires_tls() {
        return conn.getTLS();
    }

    /**
     * Base version does no work and returns true.
     */
    boolean do_sync() throws ActiveRecordException, SyncFailedException, InterruptedIOException, IOException, JSONException,
            InterruptedException {
        return true;
    }

    /**
     * Hosted mode connects without binding an interface and marks the link as Wifi. Otherwise Wifi
     * is tried first, bound to its address; an IOException there, including UnknownHostException,
     * is logged and WAN is tried next. If the connection state is null, neither network is
     * enabled, or both attempts fail, an IOException is thrown.
     */
    protected void do_connect() throws UnknownHostException, ActiveRecordException, SyncFailedException, IOException,
            ShutdownPreventerException {
        if (logger.isInfoLoggable) {
            logger.fine(getProcessName() + ", do_connect");
        }

        // If phone is in the Hosted environment, we just need to connect
        if (ConfigRoot.isHosted()) {
            protocolClient.connectToNetwork(null, true, conn);
            Thread.currentThread().setName(getProcessName());
            return;
        }

        // Else, use the connection state to pick a network
        ConnectionState connectionState = getConnectionState();

        // if connectionState is available, go ahead and connect
        if (connectionState != null) {

            // Try to connect via Wifi first
            try {
                if (connectionState.isWifiEnabled()) {
                    if (logger.isFineLoggable) {
                        logger.fine(getProcessName() + ", Connecting via Wifi");
                    }

                    protocolClient.connectToNetwork(connectionState.getWifiIpAddress(), true, conn);

                    Thread.currentThread().setName(getProcessName());

                    if (logger.isFineLoggable) {
                        logger.fine(getProcessName() + ", Connected via Wifi");
                    }
                    return;
                }
            } catch (IOException ex) {
                logger.warning("Could not connect via Wifi", ex);
            }

            // Fall back to connecting via WAN
            try {
                if (connectionState.isWanEnabled()) {
                    if (logger.isFineLoggable) {
                        logger.fine(getProcessName() + "Connecting via WAN");
                    }

                    protocolClient.connectToNetwork(connectionState.getWanIpAddress(), false, conn);

                    Thread.currentThread().setName(getProcessName());

                    if (logger.isFineLoggable) {
                        logger.fine(getProcessName() + "Connected via WAN");
                    }
                    return;
                }
            } catch (IOException ex) {
                logger.warning("Could not connect via Wan", ex);
            }
        }

        logger.warning("IMAP: No network connection available");
        throw new IOException("No network connection available");
    }

    /**
     * The client's close shuts the socket only once, guarded by its closed flag, so repeated calls
     * are harmless.
     */
    void disconnect() {
        protocolClient.close();
    }

    /**
     * Used by run's finally block and by cancel.
     */
    void disconnectAll() {
        disconnect();
    }

    /**
     * Repeats the setup steps of inner_run without the sync step; connectToNetwork replaces the
     * client's socket and streams with new ones.
     */
    void reconnect() throws InterruptedIOException, IOException, ActiveRecordException, JSONException, SyncFailedException,
            ShutdownPreventerException {
        do_connect();
        do_capabilities();
        do_starttls();
        do_login_to_server();
    }

    /**
     * Skipped when the client has no input stream, meaning no connection was made. For Yahoo the
     * extension authenticates and imapResultString stays null, so a failure throws
     * SyncLoginException with a null message. Any result other than OK throws SyncLoginException.
     */
    protected void do_login_to_server() throws IOException, SyncFailedException, ShutdownPreventerException {
        if (protocolClient.in != null) {
            if (logger.isFineLoggable) {
                logger.fine(getProcessName() + ", logging in to " + conn.getServer());
            }

            String imapResultString = null;
            int imapResult = ImapResponseCode.NO;
            if (yahoo != null) {
                imapResult = yahoo.handleAuthentication();
            } else {
                String loginCommandString = "login " + ImapProtocolClient.quoteString(conn.getUsername()) + " "
                        + ImapProtocolClient.quoteString(conn.getPassword());

                ImapCapabilitiesCommandHandler handler = new ImapCapabilitiesCommandHandler(protocolClient, loginCommandString);
                imapResult = handler.waitForResponse();
                imapResultString = handler.getResultString();
                if (handler.hasCapabilities()) {
                    update_capabilities(handler.getCapabilities());
                } else {
                    capabilities_needed = true;
                }
            }
            if (logger.isFineLoggable) {
                logger.fine(getProcessName() + ", IMAP login result is " + imapResult);
            }

            if (imapResult != ImapResponseCode.OK) {
                logger.warning(getProcessName() + ", IMAP result is not okay " + imapResult);

                throw new SyncLoginException(imapResultString);
            }
        }
    }

    /**
     * A non-OK reply or an OK reply with no capability list both throw SyncFailedException.
     */
    protected void do_capabilities() throws InterruptedIOException, IOException, SyncFailedException, ShutdownPreventerException {
        /*
         * Always query capabilities: knowing the server's capabilities allows us to figure out whether it allows IDLE, partial
         * fetch, search, etc.
         */
        ImapCapabilitiesCommandHandler handler = new ImapCapabilitiesCommandHandler(protocolClient, "capability");

        if (handler.waitForResponse() != ImapResponseCode.OK) {
            throw new SyncFailedException("cannot get capabilities");
        }

        if (!handler.hasCapabilities()) {
            throw new SyncFailedException("capabilities result missing");
        }
        update_capabilities(handler.getCapabilities());
    }

    /**
     * Replaces the whole set rather than merging, so a capability missing from the newer list is
     * dropped.
     */
    protected void update_capabilities(HashSet<String> caps) {
        capabilities = caps;
        capabilities_needed = false;
    }

    /**
     * Both wakeups are null-checked because this can be called before any connection exists or for
     * non-Yahoo accounts.
     */
    public void attention() {
        if (logger.isFinerLoggable) {
            logger.finer(getProcessName() + ": $$ Attention");
        }
        if (protocolClient != null && protocolClient.sock != null) {
            protocolClient.sock.wakeup();
        }
        if (yahoo != null) {
            yahoo.wakeup();
        }
    }

    public void terminate() {
        logger.fine(getProcessName() + ": $$ Terminate");
        this.stop = true;
        attention();
    }

    /**
     * Called from the protocol client's handleUntagged: EXISTS passes the count, EXPUNGE the
     * sequence number, and FETCH the flags with fetch_uid of -1 when the line has no UID. These
     * base versions do nothing.
     */
    void onNewMessages(int seq) {
    }

    void onUpdateMessages() {
    }

    void onExpunge(int seq) {
    }

    void onFetch(int seq, int fetch_uid, boolean flagged, boolean seen, boolean answered, boolean deleted) {
    }

    /**
     * After terminate, a helper thread waits up to one second for run's notifyAll, but only if the
     * worker is alive and a socket exists, then calls disconnectAll regardless, so the socket
     * closes even when the worker stays blocked.
     */
    public void cancel() {
        final ImapSession session = this;
        this.terminate();
        new Thread(new Runnable() {
            public void run() {
                if (thread != null && thread.isAlive() && protocolClient.sock != null) {
                    try {
                        synchronized (session) {
                            session.wait(1000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                session.disconnectAll();
                logger.fine(getProcessName() + ": cancellation completed");
            }
        }).start();
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * Synchronized with the null check so repeated calls start at most one thread; once that
     * thread has ended, start does not create another.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Returns false when the adapter supplies no connection state.
     */
    public boolean isWanAvailable() {
        ConnectionState connectionState = getConnectionState();
        if (connectionState != null && connectionState.isWanEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public ConnectionState getConnectionState() {
        return conn.getConnectionState();
    }
}
