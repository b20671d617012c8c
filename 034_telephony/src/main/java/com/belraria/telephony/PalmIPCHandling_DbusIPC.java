package com.belraria.telephony;

import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpc;
import com.belraria.luna.textipc.TextIpcClient;

import java.io.IOException;

/**
 * Sends commands to the TIL over text IPC and receives its notifications.
 */
public class PalmIPCHandling_DbusIPC implements PalmIPCHandler {
	protected TelephonyServer server = null;
	
	// messages from TIL.. and our responses to them
	protected TextIpc ipcCmdSend;

    // notifications and responses from TIL to us
    protected TextIpc ipcNotification;
    
    // for when it's time to get some media
    protected TextIpc ipcMediaCmdSend;
    
    protected boolean ipcConnected = false;
	
	/**
	 * Only creates the clients; no connection exists until ipcInit succeeds.
	 */
	public PalmIPCHandling_DbusIPC(TelephonyServer server) {
        this.server = server;

        // for responding to TIL IPC requests with responses from us
        ipcCmdSend = new TextIpcClient(this.server, "/", "IpcRelayResponse");

        // for sending TIL notifications to us from them
        ipcNotification = new TextIpcClient(this.server, "/", "IpcRelayNotification");
        
        // for sending media commands to the TIL, and receiving responses to them
        ipcMediaCmdSend = new TextIpcClient(this.server, "/", "IpcMediaCmdResponse");
	}

    /**
     * Tries up to 7 times to connect both the command and notification services, and both must
     * succeed. The media client is never connected here.
     */
    public boolean ipcInit() {
    	boolean rcCmd;
    	boolean rcNote;
		int i = 7;
		
		// TODO: do we let things initialize before or after the IPC comes 
		// up?
		while(!ipcConnected && i-->0) {
	        try {
	            rcCmd = ipcCmdSend.connectService("phone");
	            rcNote = ipcNotification.connectService("phoneN");
	            if (rcCmd && rcNote) {
		            ipcConnected = true;
	            }
	            else {
	            	TelephonyServer.getLog().logMessage("Can't connect to TIL - retrying..");
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	        // Pause before the next retry, also when the connect threw; none follows the last attempt.
	        if (!ipcConnected && i > 0) {
	        	try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
	        }
		}
		if(!ipcConnected)
			TelephonyServer.getLog().logMessage("Can't connect to TIL - FINAL");
		else
			TelephonyServer.getLog().logMessage("Connected to the TIL (commands and notifications)");

    	return ipcConnected;
    }
 
    protected void ipcShutdown() {
        // TODO
    }
    
    /*
     * Send a request up to the TIL blocking for a response
     */
	public String[] sendSync(String cmd, String ... strings)
	{
		// Returns null when not connected, unlike a failed send, which returns {cmd, "ipc_error"}.
		if(!ipcConnected)
			return null;

		// When sendSync throws, the caller gets this two-element error response in place of a TIL
		// reply.
		String[] rsp = {cmd, "ipc_error"};
		
		try {
		    rsp = ipcCmdSend.sendSync(cmd, strings);
		} catch (Exception ie) {
		    // fall back to the ipc_error response
		}
    		
		return rsp;
	}
	
	public String[] sendSync(int timeoutMs, String cmd, String ... strings)
	{
		if(!ipcConnected)
			return null;

		String[] rsp = {cmd, "ipc_error"};
		
		try {
		    rsp = ipcCmdSend.sendSync(timeoutMs, cmd, strings);
		} catch (Exception ie) {
		    // fall back to the ipc_error response
		}
    		
		return rsp;
	}

	/*
	 * Just send something up to the TIL
	 */
	public boolean sendAsync(String cmd, String ... strings)
	{
		// False means either not connected or the send threw; the two cases look the same.
		if(!ipcConnected)
			return false;
		
		try
		{
			ipcCmdSend.sendAsync(cmd, strings);
			return true;
		}
		catch(Exception ie)
		{
			return false;
		}
	}
	
	/**
	 * 
	 * @param cmd
	 * @param strings
	 * @return PalmIpcMessage object, or null if could not be sent
	 */
	public PalmIpcMessage call(String cmd, String ... strings) {
		// Unlike the send methods, this does not check ipcConnected.
		try {
			return ipcCmdSend.call(cmd, strings);
		} catch (Exception ioe) {
			return null;
		}
	}
	
	/**
	 * if the provided PalmIpcMessage is pending send, attempt to cancel it
	 * @param message
	 */
	public void callCancel(PalmIpcMessage message) {
		ipcCmdSend.callCancel(message);
	}
}
