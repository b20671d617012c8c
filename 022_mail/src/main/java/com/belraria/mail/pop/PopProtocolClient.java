/*
 * Manages the socket to a POP server for one PopSession. init picks a local address to bind from
 * the ConnectionState and preference, opens a plain or SSL socket, wraps its streams and reads the
 * greeting line. sendCommand writes one CRLF-terminated line, and waitForResult reads one reply
 * line into response, which getResponse returns until the next read. Command handlers also read
 * the in stream directly for multi-line replies. init must come first, because sock, in and out
 * start null.
 */
package com.belraria.mail.pop;

import com.belraria.mail.ConnectionState;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.net.HTTPSocket;
import com.belraria.pimsync.net.HTTPSocketFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

class PopProtocolClient {
	// logger
    private static final ServiceLogger logger = PopConfig.logger;
    /**
     * Both timeouts are in milliseconds, as setSoTimeout expects. REQUEST_TIMEOUT is the socket's
     * resting read timeout between waits.
     */
    public static final int REQUEST_TIMEOUT = 20000;
    public static final int RESPONSE_TIMEOUT = 20000;
	private PopSession session;
	protected HTTPSocket sock;
	protected PopInputStream in;
	protected OutputStreamWriter out;

    // Info related to what connection we are using
	protected ConnectionState connState;
	private PopSession.ConnectionPreference connPref;
	private String boundAddress;
	private ConnectionInterface connInterface;
	
	private String response;
	
	public enum ConnectionInterface {WIFI,WAN,UNKNOWN};

	PopProtocolClient(PopSession sess) {
		session = sess;
		sock = null;
		in = null;
		out = null;
		connState = null;
		connInterface = ConnectionInterface.UNKNOWN;
	    response = null;
	}
	
	PopSession getPopSession() {
		return session;
	}

	/**
	 * A null ConnectionState skips the availability check, and getBoundAddress then returns null,
	 * so the socket is created without a bound address.
	 */
	void init(ConnectionState cs, PopSession.ConnectionPreference cp) throws UnknownHostException, IOException {
		if (cs != null && !cs.isInternetConnectionAvailable()) {
			if (logger.isFineLoggable) {
				logger.fine("No connection is available to connect");
			}
			throw new IOException("connection is not available");
		}
		
		final String host = session.protocolSettings.getServer();
		final int port = session.protocolSettings.getPort();
		final boolean isSSL = session.protocolSettings.getSSL();
		
		connState = cs;
		connPref = cp;
		// getBoundAddress needs connState and connPref already set, and it updates connInterface
		// as a side effect.
		boundAddress = getBoundAddress();
		
		if (logger.isInfoLoggable) {
			logger.info("Connecting to host " + host + " at port " + port + " through bound address " + boundAddress);
		}
		if (boundAddress == null) {
			sock = HTTPSocketFactory.createHTTPSocket(host, port, isSSL);
		} else {
			sock = HTTPSocketFactory.createHTTPSocket(host, port, isSSL, false, boundAddress);
		}
		sock.setSoTimeout(REQUEST_TIMEOUT);
		in = new PopInputStream(sock.getInputStream());
		// This writer uses the platform's default charset.
		out = new OutputStreamWriter(sock.getOutputStream());

		// wait for greeting
		waitForResult(PopConfig.GREETING_RESPONSE_TIMEOUT);
		if (logger.isFinerLoggable) {
			logger.finer(response);
		}
	}

	void sendCommand(final String cmd) throws IOException {
		sock.setSoTimeout(REQUEST_TIMEOUT);
		out.write(cmd);
		out.write("\r\n");
		out.flush();
	}

	void waitForResult () throws IOException {
		waitForResult(REQUEST_TIMEOUT);
	}

	/**
	 * If readLine throws, for example on timeout, the reset below is skipped and the socket keeps
	 * the custom timeout until the next sendCommand.
	 */
	void waitForResult(final int timeout) throws IOException {
		sock.setSoTimeout(timeout);
		response = in.readLine();
		sock.setSoTimeout(REQUEST_TIMEOUT);
	}

	String getResponse() {
		return response;
	}
	
	ConnectionInterface getConnectionInterface() {
		return connInterface;
	}
	
	/**
	 * With a WAN preference, the WAN address is used if WAN is enabled, and WiFi otherwise. With
	 * WIFI or NO_PREFERENCE, the WiFi address is used when hosted or when WiFi is enabled, and WAN
	 * otherwise. Any other preference, or a null connState, gives null and leaves connInterface
	 * unchanged.
	 */
	String getBoundAddress() {

		if (connState == null) return null;
		
		String addr = null;
		switch (connPref) {
			case WAN :
				if (logger.isFinerLoggable) {
					logger.finer("Prefer to connect via WAN");
				}
				if (connState.isWanEnabled()) {
					addr = connState.getWanIpAddress();
					connInterface = ConnectionInterface.WAN;
				} else {
					addr = connState.getWifiIpAddress();
					connInterface = ConnectionInterface.WIFI;
				}
				break;
			case WIFI :
			case NO_PREFERENCE :

			if (logger.isFinerLoggable) {
				if (connPref == PopSession.ConnectionPreference.WIFI) {
					logger.finer("Prefer to connect via WIFI");
				}
			}
			
			if(ConfigRoot.isHosted() || connState.isWifiEnabled()){// when hosted, always use the WiFi address
				addr = connState.getWifiIpAddress();
				connInterface = ConnectionInterface.WIFI;
			} else {
				addr = connState.getWanIpAddress();
				connInterface = ConnectionInterface.WAN;
			}
			break;
			
			default:
				break;
		}
		
		if (logger.isFinerLoggable) {
			logger.finer("Will connect through " + connInterface + " with address " + addr);
		}
		
		return addr;
	}

	void close() {
		// Close is skipped when init never created a socket.
		if(sock!=null) {
			sock.Close();
		}
	}
}
