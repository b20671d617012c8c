/*
 * Wraps two TextIPC client channels to the telephony side: IpcRelayResponse for commands and
 * IpcRelayNotification for notifications. ipcInit must succeed before use, because sendSync and
 * sendAsync refuse to send while ipcConnected is false. ipcShutdown disconnects only when that
 * flag is set.
 */
package com.belraria.location;

import com.belraria.luna.textipc.TextIpc;
import com.belraria.luna.textipc.TextIpcClient;

import java.io.IOException;

public class PalmIPCHandling_DbusIPC_LBS 
{	
	// The instance of LocationService that owns us
	protected LocationService server = null;

	// The text ipc interfaces
	protected TextIpc ipcCmdSend = null;
	protected TextIpc ipcNotification = null;
    protected boolean ipcConnected = false;
    
    public PalmIPCHandling_DbusIPC_LBS(LocationService server) 
    {
        this.server = server;
        ipcCmdSend = new TextIpcClient(server, "/", "IpcRelayResponse");
        ipcNotification = new TextIpcClient(server, "/", "IpcRelayNotification");
    }

    protected boolean ipcInit()
    {
        boolean rcCmd = false;
        boolean rcNote = false;
        // With the post-decrement test the body runs at most seven times. A failed attempt sleeps
        // even on the last pass, so an unreachable service blocks the caller for about 35 seconds.
        int loopCount = 7; // up to 7 attempts, 5 seconds apart
	    
		// init the TextIPC interfaces
		while (!ipcConnected && loopCount-- > 0)
		{
			try 
			{
				rcCmd = ipcCmdSend.connectService("phone");
				rcNote = ipcNotification.connectService("phoneN");
				if ((rcCmd == true) && (rcNote == true))
				{
					ipcConnected = true;
				}
				else
				{
					System.out.println("Can't connect to TIL - retrying..");
					// A channel that did connect is closed, so the next attempt starts both
					// channels from scratch.
					if (rcCmd)
						ipcCmdSend.disconnectService();
					if (rcNote)
						ipcNotification.disconnectService();
					try {Thread.sleep(5000L);} catch (InterruptedException e) {}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				try {Thread.sleep(5000L);} catch (InterruptedException ie) {}
			}
		}
		
		if(ipcConnected == false)
		{
			System.out.println("Can't connect to TIL - FINAL");  
			// Both channels are disconnected here whatever state the last attempt left them in.
			ipcCmdSend.disconnectService();
			ipcNotification.disconnectService();
		}

		return ipcConnected;
	}

    protected void ipcShutdown()
    {
    	if (ipcConnected)
    	{
    		ipcCmdSend.disconnectService();
    		ipcNotification.disconnectService();
    	}
    }

    /**
     * Returns null when not connected. If the send throws, the caller gets a two-element array of
     * the command and ipc_error; otherwise it gets the client's reply unchanged.
     */
    public String[] sendSync (String cmd, String...parameters)
	{
		if (!ipcConnected)
		{
			return null;
		}
		
	    String[] rsp = new String[2];
		rsp[0] = cmd;
		rsp[1] = "ipc_error";
		
		try 
		{
			rsp = ipcCmdSend.sendSync (cmd, parameters);
		}
		catch (IOException ioe) { }
	
		return rsp;
	}

    /**
     * True only means the command reached the client without an IOException; no reply is awaited.
     */
    public boolean sendAsync (String cmd, String...parameters)
	{
    	if (!ipcConnected)
		{
			return false;
		}
		
		try 
		{
			ipcCmdSend.sendAsync (cmd, parameters);
            return true;
		}
		catch (IOException ioe) 
		{
			return false;
		}
	}
	
}
