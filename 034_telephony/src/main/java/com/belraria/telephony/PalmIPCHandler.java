/*
 * IPC contract implemented by PalmIPCHandling_DbusIPC and MockIpcHandler. It covers init, blocking
 * sends that return string arrays (optionally timed), boolean async sends, and cancellable calls.
 */
package com.belraria.telephony;

import com.belraria.luna.textipc.PalmIpcMessage;

public interface PalmIPCHandler {
	public boolean ipcInit();
	public String[] sendSync(String cmd, String ... strings);
	public String[] sendSync(int timeoutMs, String cmd, String ... strings);
	public boolean sendAsync(String cmd, String ... strings);
	public PalmIpcMessage call(String cmd, String ... strings);
	public void callCancel(PalmIpcMessage message);
}
