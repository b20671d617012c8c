package com.belraria.luna.textipc;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Text based IPC connection to a named service, exchanging IPC style messages.
 */
public interface TextIpc {		
	public static final String SERVICE_MEDIA 			= "media";
	public static final String SERVICE_WIFI 			= "wifi";
	public static final String SERVICE_BLUETOOTH 		= "bluetooth";
	public static final String SERVICE_POWER     		= "power";
	public static final String SERVICE_TELEPHONY 		= "phone";

	// Notification services
	public static final String SERVICE_MEDIA_NOTIFIER 		= "mediaN";
	/**
	 * Each notifier name is its service name with a trailing "N"; keep the pairs in step when
	 * adding a service.
	 */
	public static final String SERVICE_WIFI_NOTIFIER 		= "wifiN";
	public static final String SERVICE_BLUETOOTH_NOTIFIER 	= "bluetoothN";
	public static final String SERVICE_POWER_NOTIFIER      	= "powerN";
	public static final String SERVICE_TELEPHONY_NOTIFIER 	= "phoneN";
	
	// WAN service
	public static final String SERVICE_WAN				= "wand";
	public static final String SERVICE_WAN_NOTIFIER		= "wandN";

	// VPN service
	public static final String SERVICE_VPN				= "vpn";
	public static final String SERVICE_VPN_NOTIFIER		= "vpnN";
	
	/**
	 * The OMA service name does not match its constant name; its notifier still adds the trailing
	 * "N".
	 */
	public static final String SERVICE_OMA = "SoftwareUpdate";
	public static final String SERVICE_OMA_NOTIFIER = "SoftwareUpdateN";
	
	/**
	 * Arguments are separated by single spaces, so an argument that holds a space must be escaped
	 * with MSG_ESCAPE.
	 */
	public static final String MSG_DELIMITER 		= " "; 	// space
	public static final String MSG_NULLPTR_SUBST 	= "_"; 	// underscore
	public static final String MSG_EMPTYSTR_SUBST 	= "\"\"";   // two double-quotes
	/**
	 * Upper bound on the length of one text message, ended by MSG_END and possibly MSG_END_NULL.
	 */
	public static final int	   MSG_MAXLEN				= 4096;
	public static final char   MSG_ESCAPE				= '\\';
	public static final char   MSG_END				= '\n';
	public static final char   MSG_END_NULL			= (char)0; // trailing null char
	
	/**
	 * Connects to the given service and register a listener.
	 * 
	 * @param name 		The name of the service you want to line up to. 
	 * @param listener 	The listener that can be used to process errors and responses.
	 * @return 			Returns true, if the first call to connectService or if the
	 * 					service has been connected before.
	 */
	public boolean connectService(final String name, final TextIpcListener listener) 
	throws FileNotFoundException, NullPointerException, IOException;
	
	/**
	 * Connects to the given service and couple it to this.
	 * 
	 * @param name 		The name of the service you want to line up to. 
	 * @return 			Returns true, if the first call to connectService or if the
	 * 					service has been connected before.
	 */
	public boolean connectService(final String name) 
	throws FileNotFoundException, NullPointerException, IOException;

	/**
	 * Disconnects the connected service or listener.
	 */
	public void disconnectService();
		
	/**
	 * Sends a synchronous message to the connected service and waits for the reply. 
	 * If the there is an error, an exception is thrown. The error message string
	 * is the error that would have been received via an asynchronous communication.
	 * 
	 * @param line 		The method that should be called.
	 * @param args 		The parameters to the method.
	 * @return 			All values that come with the response.
	 */
	public String[] sendSync(final String line, final String... args) 
	throws IOException, NullPointerException;

	/**
	 * Sends a synchronous message to the connected service and waits for the reply. 
	 * If the there is an error, an exception is thrown. The error message string
	 * is the error that would have been received via an asynchronous communication.
	 * 
	 * @param timeout_ms 	The timeout in milliseconds for the method.
	 * @param line 			The method that should be called.
	 * @param args 			The parameters to the method.
	 * @return 				All values that come with the response.
	 */
	public String[] sendSync(final int timeout_ms, final String line, final String... args) 
	throws IOException, NullPointerException;

	/**
	 * Sends an asynchronous message to the connected service and issues a callback 
	 * to the listener that has been given earlier. If no listener was given an 
	 * exception will be thrown.
	 * 
	 * @param line 	The method that should be called
	 * @param args 	The parameters to the method.
	 */
	public void 	sendAsync(final String line, final String ... args) 
	throws IOException, NullPointerException;
	
	/**
	 * Sends an asynchronous message to the connected service and issues a callback 
	 * to a receiver during the creation of the call.
	 * 
	 * @param line 	The method that should be called
	 * @param args 	The parameters to the method.
	 * @return 		Returns the calling type that can be cancelled with the cancel 
	 * 				method.
	 */
	public PalmIpcMessage 	call(final String line, final String... args) throws Exception;

	/**
	 * Cancel the given call.
	 * 
	 * @param message Identifies the message that should be cancelled.
	 */
	public void 			callCancel(final PalmIpcMessage message);
}
