/*
 * Makes one request/reply exchange. sendRequest opens the socket on first use, bound to an
 * ephemeral port on bindAddress when one is given, and sends the request. waitForResponse must
 * come after it, because it uses that socket and closes it whatever the outcome. close frees a
 * socket that no wait will close.
 */
package com.belraria.pimsync.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends one UDP request to host:port (from bindAddress when given) and receives one reply on the
 * same socket.
 */
public class UDPClient {
	private static final int MAX_PACKET = 4096;

	private final String host;
	private final int port;
	private final byte[] request;
	private final String bindAddress;
	private DatagramSocket socket;
	private byte[] response;

	public UDPClient(String host, int port, byte[] request, String bindAddress) {
		this.host = host;
		this.port = port;
		this.request = request;
		this.bindAddress = bindAddress;
	}

	public void sendRequest(int timeoutMillis) throws IOException {
		if (socket == null) {
			socket = bindAddress == null ? new DatagramSocket()
					: new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bindAddress), 0));
		}
		socket.setSoTimeout(timeoutMillis);
		socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
	}

	/** Waits for the reply; a timeout leaves the response null and closes the socket. */
	public void waitForResponse(int timeoutMillis) throws IOException {
		byte[] buf = new byte[MAX_PACKET];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			socket.setSoTimeout(timeoutMillis);
			socket.receive(packet);
			// Keeps only the received length, so a 100-byte reply gives a 100-byte array rather
			// than 4096 bytes; a longer datagram is cut to MAX_PACKET.
			response = Arrays.copyOf(buf, packet.getLength());
		} catch (SocketTimeoutException e) {
			response = null;
			// Clearing the response before rethrowing means getResponse cannot return an earlier
			// call's reply.
			throw e;
		} finally {
			socket.close();
			socket = null;
		}
	}

	public void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public byte[] getResponse() {
		return response;
	}
}
