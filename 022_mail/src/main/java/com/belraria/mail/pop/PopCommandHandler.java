/*
 * Sends one POP command through a PopProtocolClient and caches the server's first reply line. The
 * command field must be set first. execute then writes it, waits up to responseTimeout for one
 * line and stores that line in result, which isOk, getResult and skipToCommandResponse read. After
 * a multi-line reply, handleCommandTermination drains buffered lines up to a lone ".". execute
 * refuses to run once the client's socket reference is null.
 */
package com.belraria.mail.pop;

import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;

class PopCommandHandler {

	private static final ServiceLogger logger = PopConfig.logger;

	protected PopProtocolClient protocolClient;
	protected String command;
	protected String result;
	protected boolean logCommand = true;
	protected int responseTimeout = PopProtocolClient.RESPONSE_TIMEOUT;

	PopCommandHandler(PopProtocolClient client) {
		this.protocolClient = client;
	}

	void execute() throws IOException {
		// Don't do work if someone has closed the socket.
		if (protocolClient.sock == null) {
			// Failing here stops sendCommand from being called when the client has no socket to
			// write to.
			throw new IOException("Socket is not available");
		}
		
		// send command to server
		if (logger.isFineLoggable && logCommand) {
			logger.fine("sending command: " + command);
		}
		protocolClient.sendCommand(command);

		// Now we should get a response back from the server
		protocolClient.waitForResult(responseTimeout);

		// cache the result
		result = protocolClient.getResponse();
	}

	/**
	 * The check ignores case, so "+OK" and "+ok" both pass. A null result, as before execute or at
	 * end of stream, gives false.
	 */
	boolean isOk() {
		// Check to see whether the last line starts with "+OK"
		return (result != null) ? result.toLowerCase().startsWith("+ok") : false;
	}
	
	String getResult() {
		return result;
	}

	/**
	 * Reads and discards lines until one starts with +OK or -ERR, lowercasing result in place, so
	 * getResult afterwards returns lowercase text. For example, "junk" followed by "+OK 2 200"
	 * leaves result as "+ok 2 200". At end of stream result stays null, so isOk then returns
	 * false.
	 */
	void skipToCommandResponse() throws IOException {
		while(true) {
			if(result == null) {
				if(logger.isFinerLoggable) {
					logger.finer("*****END OF RESPONSE");
				}
				break;
			}
			result=result.toLowerCase();
			if(result.startsWith("+ok")) {
				if(logger.isFineLoggable) {
					logger.fine("Got OK response: " + result);
				}
				return;
			}
			else if(result.startsWith("-err")) {
				if(logger.isFineLoggable) {
					logger.fine("Error response: " + result);
				}
				return;
			}
			else {
				if(logger.isFinestLoggable) {
					logger.finest("Unknown response: " + result);
				}
			}
			result = protocolClient.in.readLine();
		}
	}
	

	// do whatever needed to handle a ".\r\n"
	void handleCommandTermination() {
		try {
			// ready() only reports whether a read won't block, so when nothing is buffered no
			// lines are consumed. The loop stops at a line that is exactly "." or at end of
			// stream, and an IOException is only logged.
			if (protocolClient.in.ready()) {
				if (logger.isFineLoggable) {
					logger.fine("");
				}
				String result;
				do {
					result = protocolClient.in.readLine();
					if (logger.isFinestLoggable) {
						logger.finest(result);
					}
				} while (null != result && !".".equals(result));
			}
		} catch (IOException e) {
			if (logger.isFineLoggable) {
				logger.fine("Encountered IOException in handleCommandTermination(): " + e.getMessage());
			}
		}
	}

	public void setLogCommand(boolean enabled) {
		this.logCommand = enabled;
	}
	
	/**
	 * This is in milliseconds and applies only to the reply wait in execute, because sendCommand
	 * and waitForResult set the socket back to REQUEST_TIMEOUT.
	 */
	public void setResponseTimeout(int timeoutMillis) {
		this.responseTimeout = timeoutMillis;
	}
	
}
