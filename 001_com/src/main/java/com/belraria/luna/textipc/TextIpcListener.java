package com.belraria.luna.textipc;

/**
 * Client interface for receiving callback notifications from a pmipc
 * broker.
 */
public interface TextIpcListener {
	
	/**
	 * Called with a command name and its arguments for messages the broker sends without a
	 * request.
	 */
	public void TextNotification(String cmd, String args[]);
	
	/**
	 * Called with the command name and arguments of a reply to an earlier request.
	 */
	public void TextResponse(String command, String args[]);
}
