package com.belraria.pimsync.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connections that HTTPSocket wraps. With useChannel the plain socket comes from a
 * SocketChannel, so HTTPSocket.waitForReadOrInterrupt can select on it. bindAddress, when given,
 * is the local address the connection leaves from (the Wi-Fi or WAN interface). With ssl the
 * connection is TLS from the start, layered over the plain socket.
 */
public class HTTPSocketFactory {
	/**
	 * Connect timeout in milliseconds (30 seconds).
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	public static HTTPSocket createHTTPSocket(String host, int port, boolean ssl) throws IOException {
		return createHTTPSocket(host, port, ssl, false, null);
	}

	public static HTTPSocket createHTTPSocket(String host, int port, boolean ssl, boolean useChannel, String bindAddress)
			throws IOException {
		InetSocketAddress remote = new InetSocketAddress(host, port);
		// Port 0 lets the system pick the local port.
		InetSocketAddress local = bindAddress == null ? null : new InetSocketAddress(InetAddress.getByName(bindAddress), 0);
		SocketChannel channel = null;
		Socket raw;
		if (useChannel) {
			channel = SocketChannel.open();
			// Binding must come before connect, or the local address cannot be chosen.
			if (local != null)
				channel.bind(local);
			raw = channel.socket();
			// The channel stays in blocking mode here, so connect waits up to the timeout.
			raw.connect(remote, CONNECT_TIMEOUT);
		} else {
			raw = new Socket();
			if (local != null)
				raw.bind(local);
			raw.connect(remote, CONNECT_TIMEOUT);
		}
		Socket socket = raw;
		if (ssl)
			socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, port, true);
		if (channel != null)
			return new HTTPSocket(host, port, ssl, socket, raw, channel);
		return new HTTPSocket(host, port, ssl, socket, raw);
	}
}
