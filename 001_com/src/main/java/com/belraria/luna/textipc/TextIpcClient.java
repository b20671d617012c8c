package com.belraria.luna.textipc;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.palmipc.ServerProxyFactory;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ServiceLogger;

import cx.ath.matthew.unix.UnixSocket;
import cx.ath.matthew.unix.UnixSocketAddress;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextIpcClient implements TextIpc {

	private PalmIpcServerProxy fServer;
	private final int defaultTimeoutMs = 25*1000;

	private Boolean notificationInterface = false;
	private Boolean domainSocketInterface = false;
	private Boolean notifyThreadDestroyed = false;
	private Boolean commandThreadDestroyed = false;
	private ServiceLogger logger = null;
	private String syncCmd = null;
	private String[] syncResponse = null;
	protected Boolean parallelMode = true;
	protected String server = null;
	protected int port = 0;
	protected Socket socket = null;
	protected UnixSocketAddress socketAddress = null;
	protected UnixSocket unixSocket = null;
	protected DataOutputStream dataOut = null;
	protected DataInputStream dataIn = null;
	private NotificationReadThread notifyThread = null;
	private CommandReadThread commandThread = null;
	private MessageThread fApp;	// We're nice and keep a reference to who's using us
	private String fMethod;
	private String fCategory;
	public TextIpcListener listener = null;
	private String serviceName;
	private boolean dbusEnabled = (new File("/etc/.pmipc-dbus")).exists();

	private InputStream getSocketInputStream() throws IOException {
		try {
			if (!domainSocketInterface) {
				return socket.getInputStream();
			} else {
				return unixSocket.getInputStream();
			}
		} catch (IOException e) {
			logger.warning("getSocketInputStream failed", e);
			throw e;
		}
	}

	private OutputStream getSocketOutputStream() throws IOException {
		try {
			if (!domainSocketInterface) {
				return socket.getOutputStream();
			} else {
				return unixSocket.getOutputStream();
			}
		} catch (IOException e) {
			logger.warning("getSocketOutputStream failed", e);
			throw e;
		}
	}

	private void closeSocket() throws IOException {
		try {
			if (!domainSocketInterface) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} else {
				unixSocket.shutdownInput();
				unixSocket.shutdownOutput();
				unixSocket.close();
			}
		} catch (IOException e) {
			logger.warning("Closing socket failed", e);
			throw e;
		}
		// The stream fields are cleared so that later writes become no-ops, because
		// writeCommandToSocket checks dataOut for null. unixSocket is not cleared here.
		dataIn = null;
		dataOut = null;
		socket = null;
	}


	private void createSocket() throws UnknownHostException, IOException {
		try {
			if (!domainSocketInterface) {
				socket = new Socket(server, port);
			} else {
				unixSocket = new UnixSocket(socketAddress.getPath());
			}
		} catch (UnknownHostException e) {
			logger.log(Level.FINE, "Create a socket UnknownHostException");
			throw e;
		} catch (IOException e) {
			logger.log(Level.FINE, "Create a socket IOException");
			throw e;
		}
	}

	/**
	 * Splits a string by the specified delimiter character.
	 * Escaped delimiter characters are not compared in the split.
	 * Escaped delimiter characters are converted to a string of length 1.
	 * @param s String input.
	 * @param c Delimiter character.
	 * @return String array of the split input.
	 * @throws IndexOutOfBoundsException If out of bounds exception occurs.
	 */
	private static String[] Split(String s, char c) throws IndexOutOfBoundsException {

		try {
			ArrayList<String> split = new ArrayList<String>();

			StringBuilder input = new StringBuilder();

			for (int i = 0; i < s.length(); i++) {
				// Only a backslash or a space may follow a backslash. Any other escaped character
				// is dropped together with the backslash. A trailing backslash makes charAt(i+1)
				// throw IndexOutOfBoundsException.
				if (s.charAt(i) == '\\') {
					if (s.charAt(i+1) == '\\' || s.charAt(i+1) == " ".charAt(0)){
						input.append(s.charAt(i+1));
						i++;
					}
				} else if (s.charAt(i) == " ".charAt(0) ) {
					split.add( input.toString() );
					input.setLength(0);
				} else {
					input.append(s.charAt(i));
				}
			}

			// The final token is always added, so the result is never empty, even when the input
			// ends with a space.
			split.add( input.toString() );

			return split.toArray(new String[split.size()]);
		} catch (IndexOutOfBoundsException ex) {
			throw ex;
		}
	}

	/**
	 * This returns the configured "DefaultTcpIpSocketAddress" from the Client group, or the
	 * built-in address when the setting is missing.
	 */
	private String getClientIpAddress() {
		Hashtable<String, String> generalIpcValues;
		generalIpcValues = TextIpcConfig.getInstance().getIpcGeneralGroup("Client");
		if (null != generalIpcValues) {
			String ip = generalIpcValues.get("DefaultTcpIpSocketAddress");
			if (null != ip) {
				return ip;
			}
		}
		return "192.168.2.101";
	}

	protected void readInterface(String serviceName) throws IOException {

		String temp;
		Hashtable<String, String> interfaceValues;

		interfaceValues = TextIpcConfig.getInstance().getIpcInterfacesGroup(serviceName);
		if (null == interfaceValues) {
			throw new IOException("Service not found in interfaces config file");
		}

		temp = interfaceValues.get("Notify");
		if (temp != null) {
			// new Boolean(String) is true only for "true" in any letter case. Any other value
			// gives false.
			notificationInterface = new Boolean(temp);
		}

		temp = interfaceValues.get("ParallelMode");
		if (temp != null) {
			parallelMode = new Boolean(temp);
		}

		temp = interfaceValues.get("SocketType");
		if (temp == null) {
			throw new IOException("SocketType not specified in interfaces config file.");
		}

		temp = temp.toLowerCase();
		if (temp.compareTo("domain") == 0) {
			domainSocketInterface = true;
		} else if (temp.compareTo("inet") != 0) {
			throw new IOException("SocketType in interfaces config file must be domain or inet.");
		}

		if (domainSocketInterface) {
			temp = interfaceValues.get("Path");
			if (temp == null) {
				throw new IOException("Path not specified in interfaces config file.");
			}
			server = temp;
			socketAddress = new UnixSocketAddress(temp, false);	// false = not abstract
		} else {
			temp = interfaceValues.get("Port");
			if (temp == null) {
				throw new IOException("Port not specified in interfaces config file.");
			}
			server = getClientIpAddress();
			// new Integer throws NumberFormatException for a non-numeric port. connectService
			// catches this and returns false.
			port = new Integer(temp);
		}
	}

	/** Same as TextIpcClient(null, null, null)
	 */
	public TextIpcClient() {
		this((MessageThread)null, (String)null, (String)null);
	}


	/** Same as TextIpcClient(mt, "/", "textIpcCallback")
	 * @param mt MessageThread that will be posted to when either sendSync or sendAsync get their replies
	 */
	public TextIpcClient(MessageThread mt) {
		this(mt, "/", "textIpcCallback");
	}

	/** Sets parameters, does not connect to the service or anything. <b>Must</b> call connectService() before any
	 * other interaction with the service.
	 * @param mt MessageThread that will be posted to when either sendSync or sendAsync get their replies
	 * @param category Category Dispatcher uses to determine where to call callback
	 * @param callback Name of the callback Dispatcher to call
	 */
	public TextIpcClient(MessageThread mt, String category, String callback) {
		fApp = mt;
		fCategory = category;
		fMethod = callback;
		logger = new ServiceLogger(TextIpcClient.class.getName());
	}


	/** Same as connectService(String serviceName, TextIpcListener listener) with listener = null
	 * @param serviceName
	 * @return true if connection succeeds
	 * @throws FileNotFoundException if the socket file cannot be opened.
	 * @throws IOException on other socket errors.
	 */
	public boolean connectService(String serviceName) throws FileNotFoundException, IOException {
		return connectService(serviceName, null);
	}


	/** Connects to the service serviceName.  The service must be specified in the interfaces file.
	 * Enables a notification listener if needed.  After calling this method you can begin
	 * sending commands to the service via sendSync() or sendASync().
	 * @param serviceName
	 * @param listener Pass a non-null value here only if you did not already supply a MessageThread in the constructor.
	 * @return true if connection succeeds
	 * @throws FileNotFoundException if the socket file cannot be opened.
	 * @throws IOException on other socket errors.
	 * @throws UnknownHostException If connecting to an Inet socket.
	 * @throws IllegalArgumentException if you passed both a listener and MessageThread
	 */
	public boolean connectService(String serviceName, TextIpcListener listener)
			throws FileNotFoundException, IOException, UnknownHostException, IllegalArgumentException
	{
		// Exactly one reply target must be present: either the MessageThread from the constructor
		// or this listener.
		if ((null != listener) && (null != fApp)) {
			throw new IllegalArgumentException("Do not pass listener when MessageThread has been provided via constructor.");
		}

		if ((null == listener) && (null == fApp)) {
			throw new IllegalArgumentException("Must provide either a MessageThread to the constructor or a listener to connectService().");
		}

		// A service that is missing or wrongly set up in the interfaces config is reported as
		// false, not as an exception.
		try {
			readInterface(serviceName);
		}
		catch (Exception e) {
			return false;
		}

		this.serviceName = serviceName;
		this.listener = listener;

		/* Try the PalmIpc server proxy first; fall back to the socket below if it is unavailable. */
		try {
			String proxyName = "com.belraria." + serviceName;
			// The proxy is only tried when /etc/.pmipc-dbus exists. Any failure there clears
			// fServer and falls through to the socket path.
			if (dbusEnabled) {
				fServer = ServerProxyFactory.getProxyInstance(proxyName);
				if (null == fServer) {
					throw new IOException("ServerProxyFactory.getProxyInstance() failed");
				}
			}
			if (null != fServer) {
				if (null != fApp) {
					fServer.addMessageHandler(fApp, fCategory, fMethod);
				} else {
					fServer.addMessageHandler(listener);
				}
				if (notificationInterface) {
					fServer.setNotifyServer(true);
				}
				return true;
			}
		}
		catch (Exception e) {
			fServer = null;
		}

		// Notifications on the socket path are delivered only to the listener, so this check runs
		// after the proxy path and before any socket is opened.
		if (notificationInterface && listener == null) {
			throw new IllegalArgumentException("Listener cannot be null for Notification IF");
		}

		try {
			createSocket();
			dataIn = new DataInputStream(new BufferedInputStream(getSocketInputStream()));

			// A notification interface only reads, so dataOut stays null and writeCommandToSocket
			// silently drops commands. A command interface gets a writer and a reader thread.
			if (notificationInterface) {
				notifyThread = new NotificationReadThread();
				notifyThread.start();
			} else {
				dataOut = new DataOutputStream(getSocketOutputStream());
				commandThread = new CommandReadThread();
				commandThread.start();
			}
		} catch (IOException e) {

			// Close the socket if it was created
			if (socket != null) {
				closeSocket();
			}

			throw e;
		}
		return true;
	}


	/** Disconnect from serviceName and clean up the threads and connection.
	 */
	public void disconnectService() {
		if (null != fServer) {
			try {
				if (null != fApp)
					fServer.removeMessageHandler(fApp);
				else if (null != listener)
					fServer.removeMessageHandler(listener);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "removeMessageHandler", e);
			}
		} else {
			// destroy() only clears the running flag. Each thread stays blocked in
			// readResponseFromSocket until closeSocket() below makes the read fail.
			if (notifyThread != null) {
				notifyThread.destroy();
				notifyThread = null;
			}
			if (commandThread != null) {
				commandThread.destroy();
				commandThread = null;
			}
			// serviceName is cleared before the socket is closed, so the EOF this causes is
			// treated by the reader as a quiet end and not logged as unexpected.
			serviceName = null;
			try {
				closeSocket();
			} catch (IOException e) {
			}
		}
	}

	/** Should <b>NEVER</b> be called by outside classes, used internally for all socket writes.
	 * @param command Command
	 * @throws IOException
	 */
	public synchronized void writeCommandToSocket(String command) throws IOException {

		try {
			if (logger.isLoggable(Level.FINE)) {
				Object params[] = { serviceName, command };
				logger.log(Level.FINE, "{0}:write <<{1}>>", params);
			}

			if (dataOut != null) {
				// The text is encoded with the platform default charset, the same one used to
				// decode replies.
				dataOut.write(command.getBytes());
				dataOut.writeBytes("\n");
			}
		} catch (IOException e) {
			logger.warning("", e);
			throw e;
		}
	}


	/** Should <b>NEVER</b> be called by outside classes, used internally for all socket reads.
	 * @return Response from the serviceName
	 * @throws IOException
	 * @throws EOFException
	 */
	public String readResponseFromSocket() throws IOException, EOFException {

		byte data[] = null;
		data = new byte[4096];
		int k = 0;

		try {
			for (k=0; ; k++) {

				// Bytes are read one at a time until a newline or a zero byte, which is replaced
				// by 0 and not counted in k. A backslash is kept and the byte after it is stored
				// as-is, so an escaped newline does not end the reply. The buffer is enlarged
				// before it fills, so a reply of any length is read whole.
				if (k+1 >= data.length) {
					data = Arrays.copyOf(data, data.length*2);
				}
				data[k] = dataIn.readByte();

				if ('\\' == data[k]) {	// is it an escaped character?
					++k;
					data[k] = dataIn.readByte();
				} else if (('\n' == data[k]) || (0 == data[k])) {
					data[k] = 0;
					break;
				}
			}
		}
		catch(EOFException e) {
			// An EOF after disconnectService() has cleared serviceName is expected, so it is
			// swallowed and whatever was read so far is returned as a normal reply.
			if (null != serviceName) {
				logger.warning("unexpected EOF on socket for "+serviceName, e);
				throw e;
			}
		} catch (IOException e) {
			logger.warning("", e);
			throw e;
		}

		// The bytes are turned into a String with the platform default charset, and the escaping
		// backslashes are still present at this point.
		String recvData = new String(data, 0, k);

		if (logger.isLoggable(Level.FINE)) {
			Object params[] = { serviceName, recvData };
			logger.log(Level.FINE, "{0}:read <<{1}>>", params);
		}

		return recvData;
	}


	/** Should <b>NEVER</b> be called by outside classes, used internally for all syncronous socket operations.
	 * @return Response from the serviceName
	 * @param timeoutMs Timeout, in milliseconds, to get the response.
	 * @param command Command to execute
	 * @param argString The string passed to the service
	 * @throws IOException
	 */
	synchronized protected String[] sendSyncCommand(int timeoutMs, String command, String argString) throws IOException {

		/* If we have something to send, wait until the other thread is done */
		while (getSyncCmd() != null && !commandThreadDestroyed) {
			try {
				wait();
			} catch (java.lang.IllegalMonitorStateException e1) {
				logger.warning("", e1);
			} catch (InterruptedException e) {
				logger.warning("", e);
			}
		}

		// Nothing is written once the reader thread has died, since no reply could be read.
		if (commandThreadDestroyed) {
			throw new IOException("Recv thread destroyed, Reconnect");
		}

		// syncCmd must be set before the write, otherwise the reader thread could see the reply
		// first and pass it to the callback instead.
		setSyncCmd(command);

		/* send it off */
		if (argString != null)
			writeCommandToSocket(command + argString);
		else
			writeCommandToSocket(command);

		/* wait for the other thread to get the response before returning. */
		String[] resp;
		// wait() gives up the monitor so that CommandReadThread can call setSyncResponse and
		// NotifyAll. A wake-up that finds syncResponse still null goes back to waiting, until
		// timeoutMs has passed: then the slot is freed and the call fails.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			try {
				// The reader thread is checked before each wait, because no reply will ever
				// arrive after it has died.
				if (commandThreadDestroyed) {
					throw new IOException("Recv thread destroyed, Reconnect");
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					setSyncCmd(null);
					NotifyAll();
					throw new IOException(serviceName + " " + command + ": no reply in " + timeoutMs + " ms");
				}
				wait(left);
			} catch (InterruptedException e) {
			}

			resp = getSyncResponse();
		} while (resp == null || !(command.equals(resp[0]) || ("error".equals(resp[0]) && command.equals(resp[1])))) ;	// We are done as soon as this is satisfied

		// Both fields are cleared and then all waiters are woken, so that the next caller blocked
		// in the first loop can claim the slot.
		setSyncResponse(null);
		setSyncCmd(null);
		NotifyAll();	// notify that the sync IF is free for the next...

		return resp;
	}

	/** Takes in a string of args and formats it to how the TextPalmIpc expects it for textual
	 * input
	 * @param args The args to the command
	 * @return A formatted String of the args
	 */
	private StringBuilder formatArgs(String ... args)
	{
		StringBuilder commandStr = new StringBuilder();

		// Each argument is written after a leading space. A null is sent as "_" and an empty
		// string as "\"\"". For example, ("a b", null) becomes " a\ b _".
		for (int i = 0; i < args.length; i++)
		{
			commandStr.append(" ");

			if (args[i] == null)
			{
				commandStr.append("_");
			}
			else if (args[i].equals(""))
			{
				commandStr.append("\"\"");
			}
			else
			{
				for (int j = 0; j < args[i].length(); j++)
				{
					if (args[i].charAt(j) == " ".charAt(0) || args[i].charAt(j) == '\\')
					{
						// Spaces, backslashes and newlines are escaped.
						commandStr.append('\\');
					}
					else if (args[i].charAt(j) == '\n')
					{
						commandStr.append('\\');
					}

					commandStr.append(args[i].charAt(j));
				}
			}
		}

		return commandStr;
	}


	/** Sends a command and waits for the response, using the default timeout.<br>
	 * Also returns a parsed version of the result with 0 being the return status.
	 * @param command Command to execute
	 * @param args Any args to pass to the command.
	 * @return Whatever the service responded with parsed
	 * @throws IOException
	 */
	public String[] sendSync(String command, String... args) throws IOException {
		return sendSync(defaultTimeoutMs, command, args);
	}


	/** Similar to sendSync(String, String...), but with a timeout value instead of default.
	 * @param timeoutMs Timeout, in milliseconds, to get a sync response.
	 * @param command Method name to invoke.
	 * @param args Arguments of the method call.
	 * @throws IOException
	 * @return Whatever the service responded with parsed
	 */
	public String[] sendSync(int timeoutMs, String command, String... args) throws IOException {

		// When the proxy is active, both the timeout and the text encoding are handled by the
		// proxy.
		if (null != fServer) {
			try {
				Object results[] = fServer.sendSync(command, timeoutMs, (Object[]) args);
				return fServer.convertToTextIPCArgs(command, results);
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				logger.warning("TextIpcClient.sendSync() failed", e);
				throw new IOException("TextIpcClient.sendSync("+command+") failed: "+e);
			}
		}

		if (args.length != 0)
			return sendSyncCommand(timeoutMs, command, formatArgs(args).toString());
		else
			return sendSyncCommand(timeoutMs, command, null);
	}

	/** Calls a command through the PalmIpc server; the reply is posted to the MessageThread.
	 * Requires a MessageThread and a connected server.
	 * @param command Command to execute
	 * @param args Any args to pass to the command.
	 * @return The pending call, usable with callCancel().
	 */
	public PalmIpcMessage call(String command, String... args) throws Exception {
		// call() needs a MessageThread. On the socket path the command is sent like sendAsync: its
		// reply lines reach the MessageThread, and there is no message handle (null).
		if ((null != fApp) && (null == fServer)) {
			sendAsync(command, args);
			return null;
		}
		if ((null != fApp) && (null != fServer)) {
			try {
				return fServer.call(fApp, fCategory, fMethod, command, (Object[]) args);
			} catch (Exception e) {
			  logger.log(Level.SEVERE, "PalmIpcServer.sendAsync() failed", e);
			  throw new Exception("PalmIpcServer.sendSync("+command+") failed: "+e);
			}
		}
		throw new Exception("fApp is null or fServer is null.");
	}

	/**
	 * On the socket path there is nothing to cancel: the reply lines of a call() keep coming.
	 */
	public void callCancel(PalmIpcMessage message) {
		if (null == fServer)
			return;
		fServer.callCancel(message);
	}

	/** Sends a command one-way and returns.  Does not wait for any response from the
	 * service.
	 * @param command Command to execute
	 * @param args Any args to pass to the command.
	 */
	public void sendAsync(String command, String ... args) throws IOException {
		if (null != fServer) {
			try {
				if (null != fApp)
					fServer.sendAsync(fApp, fCategory, fMethod, command, (Object[])args);
				else if (null != listener)
					fServer.sendAsyncListener(listener, command, (Object[])args);
				else
					logger.log(Level.SEVERE, "sendAsync: sending with neither MessageThread nor listener");
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
			  logger.log(Level.SEVERE, "PalmIpcServer.sendAsync() failed", e);
			  throw new IOException("PalmIpcServer.sendSync("+command+") failed: "+e);
			}
		} else {
			// This check only prevents writing after the reader has died. On a notification
			// interface the write is a no-op because dataOut is null.
			if (commandThreadDestroyed) {
				throw new IOException("Recv thread destroyed, Reconnect");
			}

			if (args.length != 0) {
				StringBuilder sb = formatArgs(args);
				writeCommandToSocket(command + sb.toString());
			} else {
				writeCommandToSocket(command);
			}
		}
	}


	synchronized public void setNotifyThreadDestroyed(Boolean notifyThreadDestroyed) {
		this.notifyThreadDestroyed = notifyThreadDestroyed;
	}


	synchronized public void setCommandThreadDestroyed(Boolean commandThreadDestroyed) {
		this.commandThreadDestroyed = commandThreadDestroyed;
	}


	public Boolean isNotifyThreadDestroyed() {
		return notifyThreadDestroyed;
	}


	public Boolean isCommandThreadDestroyed() {
		return commandThreadDestroyed;
	}



	/** Only used internally.  Used to synchronously wait for command results and notifications.
	 */
	synchronized public void NotifyAll() {
		notifyAll();
	}


	/** Only used internally.  Used to synchronously wait for command results and notifications.
	 * @return Command currently awaiting a synchronous response
	 */
	synchronized public String getSyncCmd() {
		return syncCmd;
	}


	synchronized private void setSyncCmd(String syncCmd) {
		this.syncCmd = syncCmd;
	}


	synchronized private String[] getSyncResponse() {
		return syncResponse;
	}


	synchronized public void setSyncResponse(String[] syncResponse) {
		this.syncResponse = syncResponse;
	}


	/**
	 * This inputs a content block and people expect to see args.  Strings
	 * which contain spaces will be split into multiple parts.
	 *
	 * Underscores will become null values.
	 *
	 * Double quoted strings (eg. "") will become empty.  Otherwise, double
	 * quoted strings should be avoided.  Any mangled strings will be passed
	 * along as is.
	 *
	 * \/misc/ms-office-doc/Microsoft Word.doc
	 *
	 *  Splits into: \/misc/ms-office-doc/Microsoft
	 * 				  Word.doc
	 *
	 * _
	 *
	 * Will equal {null}
	 *
	 * You need to use workarounds to send nulls, empty strings, etc.
	 *
	 * @param serverResponse Text to split.
	 * @return Array of resulting strings.
	 */
	public String[] getArgs(String serverResponse) {

		if (serverResponse == null) {
			return null;
		}

		String[] args = null;

		// The backslashes that readResponseFromSocket keeps are removed here by Split. For
		// example, "foo a\ b _ \"\"" becomes {"foo", "a b", null, ""}.
		args = Split(serverResponse, " ".charAt(0));

		/* This converts all single underscores into nulls and
		 * any quoted strings into empty strings.  The "" will
		 * not be quoted...
		 */
		for (int i = 0; i < args.length; i++) {
			// Only the whole tokens "_" and "\"\"" are converted. An argument whose real text is
			// "_" therefore comes back as null.
			if (args[i].equals("_")) {
				args[i] = null;
			} else if (args[i].equals("\"\"")) {
				args[i] = "";
			}
		}

		return args;
	}



	/* All these getters and to*Response do all error checking, and throw exceptions
	 * if strange values are discovered.  Null aware, no trouble with marshaling them across.
	 */

	/**
	 * Parses int and hex ints.
	 *
	 * @param s Integer to parse.
	 * @return Parsed object.
	 * @throws NumberFormatException if string cannot be parsed
	 */
	public Integer getInt(String s) throws NumberFormatException {
		try {
			// Integer.decode accepts a sign and the 0x, # or leading-0 octal prefixes. For
			// example, "010" gives 8.
			return Integer.decode(s);
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		}
	}

	public Long getLong(String s) throws NumberFormatException {
		try {
			return Long.decode(s);
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		}
	}

	/**
	 * Parses a double.
	 *
	 * @param s Double to parse.
	 * @return Parsed object.
	 * @throws NumberFormatException if string cannot be parsed
	 */
	public Double getDouble(String s) throws NumberFormatException {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		}
	}

	/**
	 * Split formatted string (including length as first element) into a list of Integers.
	 * @param sa Array of strings to parse.
	 * @param start Start position to read through
	 * @return Parsed object.
	 * @throws IndexOutOfBoundsException, NumberFormatException, IllegalArgumentException if length type is invalid
	 */
	public ArrayList<Integer> getIntArray(String[] sa, int start) throws NumberFormatException, IllegalArgumentException {

		try {
			// The element at start holds the count, and the values follow it. For example,
			// {"2","7","0x10"} with start 0 gives [7, 16]. A negative count throws
			// IllegalArgumentException from the ArrayList constructor.
			Integer count = Integer.decode(sa[start]);

			// When there are fewer than count elements after start, the loop below throws
			// ArrayIndexOutOfBoundsException.
			ArrayList<Integer> ia = new ArrayList<Integer>(count);
			for (int i = start+1; i <= start+count; i++) {
				ia.add(Integer.decode(sa[i]));
			}
			return ia;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warning("", e);
			throw e;
		}
	}

	/**
	 * Split formatted string (including length as first element) into a list of Strings.
	 * @param sa Array of strings to parse.
	 * @param start Start position to read through
	 * @return Parsed object.
	 * @throws IndexOutOfBoundsException, NumberFormatException, IllegalArgumentException if length type is invalid
	 */
	public ArrayList<String> getStringArray(String[] sa, int start) throws NumberFormatException, IllegalArgumentException {

		try {
			Integer count = Integer.decode(sa[start]);

			ArrayList<String> aa = new ArrayList<String>(count);

			for (int i = start+1; i <= start+count; i++) {
				aa.add(sa[i]);
			}

			// This is an array of Strings!
			return aa;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warning("", e);
			throw e;
		}
	}

	/**
	 * Returns a String from a base64 string.
	 *
	 * @param strBase64 Base64 string to get bytes from.
	 * @return A string of the bytes.
	 */
	public String getBinaryString(String strBase64) {
		
		// The decoded bytes are turned into a String with the platform default charset.
		return new String( Base64.decode(strBase64) );
	}

	/**
	 * Returns a byte[] array from a base64 string.
	 *
	 * @param strBase64 Base64 string to get bytes from.
	 * @return Bytes from the base64.
	 */
	public byte [] getBinaryByteArray(String strBase64) {

		return Base64.decode(strBase64);
	}

	/**
	 * Returns a the base64 equivalent of the passed bytes.
	 * The returned base64 string is a ascii-based charset 
	 *
	 * @param binaryData Bit of data to get the base64 for.
	 * @return Base64 Encoded string.
	 */
	public String convertToBase64(byte [] binaryData) {

		return Base64.encodeBytes( binaryData );
	}

	/**
	 * Make an ArrayList of the raw input.  Text IPC needs to know when
	 * it's using a raw array like this and when it's using preformatted
	 * array with length as an element.
	 * All preformatted arrays or ArrayLists should use the other function.
	 *
	 * @param input String array to convert to ArrayList.
	 * @return ArrayList of everything from the input array.
	 * @throws IndexOutOfBoundsException, IllegalArgumentException if index out of bounds or other error.
	 */
	public ArrayList<String> getArrayList(String[] input) throws IndexOutOfBoundsException, IllegalArgumentException {

		try {
			ArrayList<String> list = new ArrayList<String>(input.length);
			for (int i = 0; i < input.length; i++) {
				list.add(input[i]);
			}

			return list;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warning("", e);
			throw e;
		}
	}

	public String getString(ArrayList<String> sa) throws IndexOutOfBoundsException {
		try {
			// Each list getter consumes the element it reads, so successive calls walk through the
			// reply in order.
			return sa.remove(0);
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}

	public Integer getInt(ArrayList<String> sa) throws NumberFormatException, IndexOutOfBoundsException {
		try {
			Integer i = Integer.decode(sa.get(0));
			// The element is only removed after it has parsed, so on a NumberFormatException the
			// list is left unchanged.
			sa.remove(0);
			return i;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}

	public Long getLong(ArrayList<String> sa) throws NumberFormatException, IndexOutOfBoundsException {
		try {
			Long l = Long.decode(sa.get(0));
			sa.remove(0);
			return l;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}


	public Double getDouble(ArrayList<String> sa) throws NumberFormatException, IndexOutOfBoundsException {
		try {
			Double d = Double.valueOf(sa.get(0));
			sa.remove(0);
			return d;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}


	public ArrayList<Integer> getIntArray(ArrayList<String> sa) throws NumberFormatException, IllegalArgumentException, IndexOutOfBoundsException {
		try {
			Integer count = Integer.decode(sa.get(0));
			// The count is removed before the elements are read, so a failure partway through
			// leaves the list partly consumed.
			sa.remove(0);

			ArrayList<Integer> ia = new ArrayList<Integer>(count);
			for (int i = 0; i < count; i++) {
				// Try to add... throw exception if problem.
				Integer val = Integer.decode(sa.get(0));
				ia.add(val);
				sa.remove(0);
			}
			return ia;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warning("", e);
			throw e;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}


	public ArrayList<String> getStringArray(ArrayList<String> sa) throws NumberFormatException, IllegalArgumentException, IndexOutOfBoundsException {
		try {
			Integer count = Integer.decode(sa.get(0));
			sa.remove(0);

			ArrayList<String> aa = new ArrayList<String>(count);
			for (int i = 0; i < count.intValue(); i++) {
				aa.add( sa.get(0) );
				sa.remove(0);
			}
			return aa;
		} catch (NumberFormatException e) {
			logger.warning("", e);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warning("", e);
			throw e;
		} catch (IndexOutOfBoundsException e) {
			logger.warning("", e);
			throw e;
		}
	}

	public String[] convertIntArrayForResponse(Integer [] intArr) {
		Integer count = intArr.length;
		// This produces the count-prefixed layout that getIntArray and getStringArray read. For
		// example, {5, 9} becomes {"2","5","9"}.
		String [] sa = new String[count+1];
		sa[0] = count.toString();

		for (int i = 1; i <= count; i++) {
			// A null element throws NullPointerException here, while convertStringArrayForResponse
			// copies nulls through.
			sa[i] = intArr[i-1].toString();
		}

		return sa;
	}

	public String[] convertStringArrayForResponse(String [] strArr) {
		Integer count = strArr.length;
		String [] sa = new String[count+1];
		sa[0] = count.toString();

		for (int i = 1; i <= count; i++) {
			sa[i] = strArr[i-1];
		}

		return sa;
	}

	private void passToCallback(String recvData[], boolean notification) {
		// The first token is the command or notification name, and the listener receives the
		// remaining tokens. The MessageThread receives the whole array, name included.
		String[] callbackData = new String[recvData.length-1];	// skip name
		for (int j=0; j<callbackData.length; j++)
			callbackData[j] = recvData[j+1];
		if (null != fApp) {
			TextIpcMessage msg = new TextIpcMessage(recvData);
			msg.setCategory(fCategory);
			msg.setMethod(fMethod);
			fApp.postMessage(msg);
		}
		else if (notification)
			listener.TextNotification(recvData[0], callbackData);
		else
			listener.TextResponse(recvData[0], callbackData);
	}

	/** Worker thread to process command responses.  Synchronous callers are blocked
	 * until this thread hands over their response.
	 */
	private class CommandReadThread extends Thread {

		boolean running = true;

		public CommandReadThread() {
			super("CommandReadThread");
			setCommandThreadDestroyed(false);
		}

		/** Calling this method kills the working thread.
		 */
		public void destroy() {
			running = false;
		}

		public void run() {

			String[] recvData = null;

			Logger logger = Logger.getLogger(getClass().getName());

			/* The incoming commands can be either a synchronous response or a asynchronouse callback
			 * request.  Synchronous responses are used to return status or commands or asynchronous
			 * reads.
			 */

			while (running) {

				/* All command messages returned from the server are treated as synchronous,
				 * with exception to notifications.
				 */
				try {
					recvData = getArgs(readResponseFromSocket());

					/* check for a synchronous response */
					boolean sync = false;
					// A reply of "error" with no second token makes recvData[1] throw, and that
					// stops this thread.
					if (recvData[0].equals("error")) {
						if (recvData[1].equals(getSyncCmd())) {
							sync = true;
						}
					} else if (recvData[0].equals(getSyncCmd())) {
						sync = true;
					}

					if (sync) {
						// The response is stored first and waiters are woken afterwards, so a
						// woken sendSyncCommand finds the response in place.
						setSyncResponse(recvData);
						NotifyAll();
					} else {
						passToCallback(recvData, false);
					}

				} catch (Exception e) {
					logger.log(Level.WARNING, "Thread is quitting", e);
					setCommandThreadDestroyed(true);
					NotifyAll();
					if (listener != null) {
						listener.TextResponse("error", null);
					}
					break;
				}
			}
		}
	}


	/** Worker thread *only* for notifications
	 */
	private class NotificationReadThread extends Thread {

		boolean running = true;

		public NotificationReadThread() {
			super("NotificationReadThread");
			setNotifyThreadDestroyed(false);
		}


		/** Calling this method kills the working thread.
		 */
		public void destroy() {
			running = false;
		}

		public void run() {

			String[] recvData = null;

			Logger logger = Logger.getLogger(getClass().getName());

			while (running) {

				/* All notification messages must be callbacks */
				try {
					recvData = getArgs(readResponseFromSocket());
					passToCallback(recvData, true);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Thread is quitting", e);
					setNotifyThreadDestroyed(true);
					NotifyAll();
					// listener is known to be non-null here, because connectService rejects a
					// notification interface without one. With a MessageThread present as well,
					// this line is still called on the listener.
					listener.TextNotification("error", null);
					break;
				}
			}
		}
	}

}
