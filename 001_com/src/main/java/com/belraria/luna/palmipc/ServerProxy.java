package com.belraria.luna.palmipc;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.PalmIpcServerProxy;
import com.belraria.luna.textipc.TextIpc;
import com.belraria.luna.textipc.TextIpcListener;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.oasis.util.Base64;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.Message;
import org.freedesktop.minidbus.MessageCallback;
import org.freedesktop.minidbus.MethodCall;

/**
 * PalmIpc server proxy on D-Bus. A server name such as "com.belraria.phone" is its bus name, its
 * object path is "/com/belraria/phone" and its interface "com.belraria.palmipc"; a PalmIpc method
 * ("tel.dial") is the D-Bus member with '_' for '.' ("tel_dial"). Null arguments go as the text
 * IPC null token "_". The server answers a call with a method return; it sends the further
 * messages of a call() (and any others) as method calls to the client on its own path, and its
 * notifications as signals on its path. The bus daemon's NameOwnerChanged for the name gives
 * Connect/Disconnect messages.
 */
public class ServerProxy extends PalmIpcServerProxy {
	public static final String INTERFACE = "com.belraria.palmipc";

	public boolean fIsNotifyServer = false;

	private final String name;
	private final String path;
	private final DBusConnection connection;
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	/**
	 * The handler list is copy-on-write, so receive() can iterate it without a lock while
	 * removeMessageHandler() deletes from it.
	 */
	private final Map<TextIpcListener, TextIpcMessageCallback> listeners = new Hashtable<TextIpcListener, TextIpcMessageCallback>();
	/** call()s whose final reply has not come yet, by serial. */
	private final Map<Long, Handler> calls = new LinkedHashMap<Long, Handler>();

	/** Posts each message to a MessageThread under a category and method. */
	private static class Handler extends MessageCallback<MessageThread> {
		final String category;
		final String method;
		final String callMethod;

		Handler(MessageThread thread, String category, String method, String callMethod) {
			super(thread);
			this.category = category;
			this.method = method;
			this.callMethod = callMethod;
		}

		public void callback(Object target, Message message) {
			// The thread is held weakly. Once it has been collected, its messages are dropped.
			if (null != target)
				((MessageThread) target).postMessage(new TextIpcMessage(new MessageIncoming(message), category, method));
		}
	}

	public ServerProxy(String name, DBusConnection connection) throws IOException {
		this.name = name;
		// For example, "com.belraria.phone" becomes "/com/belraria/phone".
		this.path = "/" + name.replace('.', '/');
		this.connection = connection;
		// The callback holds this proxy weakly, so the connection's handler table does not keep it
		// alive; ServerProxyFactory's table does.
		MessageCallback<ServerProxy> incoming = new MessageCallback<ServerProxy>(this) {
			public void callback(Object target, Message message) {
				if (null != target)
					((ServerProxy) target).receive(message);
			}
		};
		connection.addHandler(path, incoming);
		// NameOwnerChanged arrives on the daemon's path, and every proxy registers there.
		// receive() keeps only the changes for this name.
		connection.addHandler("/org/freedesktop/DBus", incoming);
		// The daemon routes signals to this connection only for rules added here; arg0 limits
		// NameOwnerChanged to this name.
		connection.addMatch("type='signal',sender='" + name + "',path='" + path + "'");
		connection.addMatch("type='signal',sender='org.freedesktop.DBus',member='NameOwnerChanged',arg0='" + name + "'");
	}

	/** A message from the server (not a reply): to the call() that waits for it, else to all. */
	private void receive(Message message) {
		MessageIncoming incoming = new MessageIncoming(message);
		// This also drops NameOwnerChanged for other names and any message whose source fell back
		// to a unique name.
		if (!name.equals(incoming.getSource()))
			return;
		Handler target = null;
		// Only an AsyncReply can belong to a call(). Connect and Disconnect always go to every
		// handler.
		if (PalmIpcMessage.Type.AsyncReplyMessage == incoming.getType()) {
			synchronized (calls) {
				// calls keeps insertion order, so when two call()s of the same method overlap, the
				// oldest gets each message until its return arrives.
				for (Handler h : calls.values()) {
					if (h.callMethod.equals(incoming.getMethodName())) {
						target = h;
						break;
					}
				}
			}
		}
		if (null != target) {
			// A message taken by a call() reaches that call only, not the handlers added with
			// addMessageHandler.
			target.callback(target.getTarget(), message);
			return;
		}
		for (Handler h : handlers)
			h.callback(h.getTarget(), message);
		for (TextIpcMessageCallback cb : listeners.values())
			cb.callback(cb.getTarget(), message);
	}

	private MethodCall newCall(String strMethod, byte flags, Object[] args) throws IOException {
		// The clone keeps the null substitution out of the caller's array.
		Object[] values = (null == args) ? new Object[0] : args.clone();
		for (int i = 0; i < values.length; i++) {
			if (null == values[i])
				values[i] = TextIpc.MSG_NULLPTR_SUBST;
		}
		// The signature is built from the substituted values, so each null argument is sent as a
		// string.
		return new MethodCall(name, path, INTERFACE, strMethod.replace('.', '_'), flags, Message.signature(values), values);
	}

	public String getName() {
		return name;
	}

	public Object[] sendSync(final String strMethod, final long timeoutMillisecs, final Object... strArgs) throws Exception {
		MethodCall call = newCall(strMethod, (byte) 0, strArgs);
		connection.queueOutgoing(call);
		Message reply = call.getReply(timeoutMillisecs);
		if (null == reply) {
			// Cancelling drops the pending entry, so a late reply is discarded rather than kept.
			connection.cancel(call.getSerial());
			throw new IOException(name + " " + strMethod + ": no reply in " + timeoutMillisecs + " ms");
		}
		if (reply.isError())
			throw new IOException(name + " " + strMethod + ": " + reply);
		return reply.getParameters();
	}

	public PalmIpcMessage sendAsync(final MessageThread cbThread, final String strMethodName,
			final String strNameSubscriptionKey, final String strMethod, final Object... strArgs) throws Exception {
		// Without a reply thread the call is flagged so the server sends no return and the
		// connection keeps no pending entry.
		MethodCall call = newCall(strMethod, (null == cbThread) ? MethodCall.NO_REPLY_EXPECTED : 0, strArgs);
		connection.queueOutgoing(call, (null == cbThread) ? null : new Handler(cbThread, strMethodName, strNameSubscriptionKey, strMethod));
		return new MessageIncoming(call);
	}

	public PalmIpcMessage call(final MessageThread cbThread, final String strMethodName, final String strNameSubscriptionKey,
			final String strMethod, final Object... strArgs) throws Exception {
		final MethodCall call = newCall(strMethod, (byte) 0, strArgs);
		synchronized (calls) {
			// The call is registered before it is sent, so a message the server sends ahead of the
			// return already finds it.
			calls.put(call.getSerial(), new Handler(cbThread, strMethodName, strNameSubscriptionKey, strMethod));
		}
		connection.queueOutgoing(call, new Handler(cbThread, strMethodName, strNameSubscriptionKey, strMethod) {
			public void callback(Object target, Message message) {
				// the method return (or error) is the last message of the call
				synchronized (calls) {
					// Once it is removed, later messages of the same method go to the handlers or
					// to the next waiting call().
					calls.remove(call.getSerial());
				}
				super.callback(target, message);
			}
		});
		return new MessageIncoming(call);
	}

	public void callCancel(final PalmIpcMessage plmMessage) {
		if (null == plmMessage)
			return;
		synchronized (calls) {
			calls.remove(plmMessage.getSerial());
		}
		// Cancelling also drops the pending return, so the thread gets nothing further for this
		// call.
		connection.cancel(plmMessage.getSerial());
	}

	@Deprecated
	public void sendAsyncListener(final TextIpcListener listener, final String strMethod, final Object... strArgs) throws Exception {
		connection.queueOutgoing(newCall(strMethod, (byte) 0, strArgs), new TextIpcMessageCallback(listener));
	}

	public void addMessageHandler(final MessageThread cbThread, final String strReceiverName, final String strMethodName) {
		handlers.add(new Handler(cbThread, strReceiverName, strMethodName, null));
	}

	public void removeMessageHandler(final MessageThread cbThread) {
		for (Handler h : handlers) {
			// This removes every handler posting to cbThread; removing while iterating is allowed
			// on the copy-on-write list.
			if (h.getTarget() == cbThread)
				handlers.remove(h);
		}
	}

	@Deprecated
	public void addMessageHandler(final TextIpcListener listener) {
		// A listener added twice keeps only the newer callback.
		listeners.put(listener, new TextIpcMessageCallback(listener));
	}

	@Deprecated
	public void removeMessageHandler(final TextIpcListener listener) {
		listeners.remove(listener);
	}

	public void setNotifyServer(final boolean fNotifyServer) {
		fIsNotifyServer = fNotifyServer;
	}

	/**
	 * One text argument per value: null stays null, byte[] becomes Base64, anything else its
	 * toString() (a list gives "[x, y]").
	 */
	public static String[] convertToTextIPCArgsStatic(Object[] params) {
		// A null array gives an empty one.
		if (null == params)
			return new String[0];
		String[] args = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (null == p)
				args[i] = null;
			else if (p instanceof byte[])
				args[i] = Base64.encodeBytes((byte[]) p);
			else
				args[i] = p.toString();
		}
		return args;
	}

	public String[] convertToTextIPCArgs(Object[] params) {
		return convertToTextIPCArgsStatic(params);
	}

	/**
	 * The method name comes first, as in a text IPC reply: [method, args...].
	 */
	public String[] convertToTextIPCArgs(final String strMethodName, Object[] params) {
		String[] args = convertToTextIPCArgsStatic(params);
		// For example, ("tel.dial", [5, null]) gives ["tel.dial", "5", null].
		String[] result = new String[args.length + 1];
		result[0] = strMethodName;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}
}
