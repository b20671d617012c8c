/*
 * Wraps a connected socket, which may be layered over a plain socket, with a "dead" flag, an
 * optional TLS upgrade and a selector-based wait for incoming data that another thread can cut
 * short. The five-argument constructor only stores its arguments. The six-argument one also keeps
 * the channel and opens a selector. Streams are fetched from the current socket on first use and
 * cached until Close or startTLS clears them, so the next getter call picks up whichever socket is
 * current.
 */
package com.belraria.pimsync.net;

import com.belraria.luna.message.RdxReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class HTTPSocket {
	
	String host;
	int port;
	boolean encrypted;
	Socket socket;
	Socket rawSocket;
	SocketChannel socketChannel;
	Selector sel;
	public InputStream inputStream;
	OutputStream outputStream;
	public boolean keepAlive = false;
	public boolean dead = false;
	boolean interrupted = false;
	
	private static boolean alreadyReportedSelectorError = false;
	
	/**
	 * A failure to open the selector is reported once across all instances via the static flag;
	 * sel is then left null, which makes waitForReadOrInterrupt throw.
	 */
	public HTTPSocket(String ahost, int aport, boolean aencrypted, Socket s, Socket ps, SocketChannel aSocketChannel) throws IOException {
		this(ahost, aport, aencrypted, s, ps);
		socketChannel = aSocketChannel;
		try {
			sel = Selector.open();
		} catch (IOException e) {
			if (!alreadyReportedSelectorError) {
				RdxReport.ReportAppFatal(e);
				alreadyReportedSelectorError = true;
			}
			sel = null;
		}
	}
	
	public HTTPSocket(String ahost, int aport, boolean aencrypted, Socket s, Socket ps) throws IOException {
		host = ahost;
		port = aport;
		encrypted = aencrypted;
		rawSocket = ps;
		socket = s;
	}

	
	/**
	 * After Close this throws because dead is set; after startTLS the cached stream was cleared,
	 * so this returns the TLS socket's stream.
	 */
	public final synchronized InputStream getInputStream() throws IOException {
		if (null == inputStream) {
			if (dead) throw new IOException("socket is closed");
			try {	
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				throw e;
			}
			if (null == inputStream) throw new IOException("InputStream is not ready");
		}
		return inputStream;
	}
	public final synchronized OutputStream getOutputStream() throws IOException {
		if (null == outputStream) {
			if (dead) throw new IOException("socket is closed");
			try {	
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				throw e;
			}
			if (null == outputStream) throw new IOException("OutputStream is not ready");
		}
		return outputStream;
	}
	
	/**
	 * Sets the timeout on both the raw and the layered socket; without TLS they are the same
	 * object, which then receives it twice.
	 */
	public synchronized void setSoTimeout(int millis) throws IOException {
		if (dead) throw new IOException("socket is closed");
		rawSocket.setSoTimeout(millis);
		socket.setSoTimeout(millis);
	}
	
	/**
	 * A second call returns at once. Each close failure is printed and ignored so the later steps
	 * still run and dead is always set.
	 */
	public synchronized void Close() {
		if (dead) return;
		try {
			if (null != sel) sel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sel = null;
		try {
			if (null != inputStream) inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (null != outputStream) outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (null != socket) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		inputStream = null;
		outputStream = null;
		socket = null;
		dead = true;
	}
	
	
	/**
	 * Copies fields into locals so a concurrent Close that nulls them cannot change them mid-call;
	 * it requires getInputStream to have been called first, since a null cached stream throws.
	 */
	public boolean waitForReadOrInterrupt(long wait_time) throws IOException {
		Selector asel = sel;
		InputStream iStream = inputStream;
		SocketChannel sc = socketChannel;
		if ((dead | (null == asel) | (null == iStream))) throw new IOException("socket was closed");
		if (iStream.available() != 0) {	// if data waiting, return immediately
			return true;
		}
		// The channel must be non-blocking before it can be registered with a selector.
		sc.configureBlocking(false);
		SelectionKey key = sc.register(asel, SelectionKey.OP_READ);
		boolean ready;
		try {
			ready = key.isReadable();
			if (!ready) {
				asel.select(wait_time);
			}
		} finally {
			// Readiness is re-read after the wait, and selectNow flushes the cancelled key out of
			// the selector, because a channel still registered cannot be switched back to blocking
			// mode.
			ready = key.isReadable();
			key.cancel();
			asel.selectNow();
			sc.configureBlocking(true);
		}
		return ready;
	}
	
	/**
	 * Makes a pending select return early, so waitForReadOrInterrupt returns whatever readiness it
	 * saw; callers use isInterrupted to tell a wakeup from data.
	 */
	public synchronized void wakeup() {
		interrupted = true;
		if (null != sel) sel.wakeup();
	}
	
	public Selector getSelector() {
		return sel;
	}
	
	/**
	 * Read-and-clear: a second call returns false until the next wakeup.
	 */
	public synchronized boolean isInterrupted() {
		boolean res = interrupted;
		interrupted = false;
		return res;
	}

	/**
	 * Wraps only while socket is still the raw one, so repeated calls do not layer TLS twice;
	 * passing true means closing the TLS socket also closes the raw one.
	 */
	public synchronized void startTLS() throws IOException {
		SocketFactory sf = SSLSocketFactory.getDefault();
		if (socket == rawSocket) {
			socket = ((SSLSocketFactory) sf).createSocket(rawSocket,host,port,true);
			inputStream = null;
			outputStream = null;
		}
	}
}
