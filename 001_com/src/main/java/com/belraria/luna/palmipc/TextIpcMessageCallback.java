/*
 * Dispatches an incoming bus message to a TextIpcListener: the message's parameters are converted
 * to text arguments, logged, and passed to TextNotification when the sending proxy is a notify
 * server, otherwise to TextResponse.
 */
package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.TextIpcListener;

import org.freedesktop.minidbus.Message;
import org.freedesktop.minidbus.MessageCallback;
import org.freedesktop.minidbus.PalmIpcLogger;

public class TextIpcMessageCallback extends MessageCallback<TextIpcListener> {
	public TextIpcMessageCallback(final TextIpcListener target) {
		super(target);
	}

	public void callback(final Object target, final Message message) {
		final TextIpcListener 	listener = (TextIpcListener) target;
		Object[]				params;
		StringBuffer			msg;
		String[]				strParams;
		final MessageIncoming	msgIncoming = new MessageIncoming(message);
		
		if (null == target) {
			PalmIpcLogger.WARN("No TextIpcListener for " + message);
			return;
		}

		params = msgIncoming.getParameters();
		strParams = ServerProxy.convertToTextIPCArgsStatic(params);

		msg = new StringBuffer();
		// The arguments are concatenated without a separator, and only for the debug log.
		for(int i=0;i<params.length;i++)
			msg.append(strParams[i]);
		PalmIpcLogger.DEBUG("Message " + msgIncoming.getMethodName() + " with args " + msg.toString());
		boolean fIsNotifyServer;
		try{
			fIsNotifyServer = ServerProxyFactory.lookupProxy(msgIncoming.getSource()).fIsNotifyServer;
		}
		catch(Exception x){
			fIsNotifyServer = false;
		}
		if(fIsNotifyServer)
			listener.TextNotification(msgIncoming.getMethodName(), strParams);
		else
			listener.TextResponse(msgIncoming.getMethodName(), strParams);
	}
}
