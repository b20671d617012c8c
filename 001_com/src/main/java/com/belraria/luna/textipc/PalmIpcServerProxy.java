/*
 * Declares what a named server proxy must supply: synchronous sends with a timeout, asynchronous
 * sends and calls whose replies go to a MessageThread, cancelling a returned PalmIpcMessage,
 * registering and removing message handlers, and converting parameter arrays to text arguments.
 * The TextIpcListener variants and setNotifyServer are marked deprecated.
 */
package com.belraria.luna.textipc;

import com.belraria.luna.message.MessageThread;
import com.belraria.oasis.util.DebugLogger;

abstract public class  PalmIpcServerProxy {
	/**
	 * Because it is static, every subclass shares one logger named after this base class.
	 */
	protected static final transient DebugLogger logger = DebugLogger.getLogger(PalmIpcServerProxy.class.getName());

	abstract public String getName();
	/**
	 * The timeout is in milliseconds, and the reply values come back as an Object array.
	 */
	abstract public Object[] sendSync(
			final String strMethod,
			final long timeoutMillisecs,
			final Object ... strArgs) 	throws Exception;
	abstract public PalmIpcMessage 	sendAsync(final MessageThread 		cbThread,
			  final String				strMethodName,
			  final String				strNameSubscriptionKey,
			  final String				strMethod,
			  final Object ...			strArgs) throws Exception;
	abstract public PalmIpcMessage 	call(final MessageThread 		cbThread,
			 final String				strMethodName,
			 final String				strNameSubscriptionKey,
			 final String				strMethod,
			 final Object ...			strArgs) throws Exception;
	/**
	 * Takes a PalmIpcMessage returned by sendAsync or call to say which pending call to cancel.
	 */
	abstract public void				callCancel(final PalmIpcMessage plmMessage);
	@Deprecated
	abstract public void				sendAsyncListener(final TextIpcListener 	listener,
			  final String				strMethod,
			  final Object ... 			strArgs) throws Exception;
	abstract public void				addMessageHandler(final MessageThread 		cbThread,
			  final String 				strReceiverName,
			  final String 				strMethodName);
	abstract public void				removeMessageHandler(final MessageThread cbThread);
	@Deprecated
	abstract public void				addMessageHandler(final TextIpcListener 	listener);
	@Deprecated
	abstract public void				removeMessageHandler(final TextIpcListener 	listener);
	@Deprecated
	abstract public void				setNotifyServer(final boolean	fNotifyServer);
	abstract public String[] 			convertToTextIPCArgs(Object[] params);
	/**
	 * This overload also receives the method name, so the conversion can depend on the method the
	 * parameters belong to.
	 */
	abstract public String[] 			convertToTextIPCArgs(final String strMethodName, Object[] params);
}
