package com.belraria.luna.palmipc;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.PalmIpcServerProxy;
import com.belraria.luna.textipc.TextIpcClient;
import com.belraria.luna.textipc.TextIpcListener;
import com.belraria.luna.textipc.TextIpcMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PalmIpc server proxy on the text IPC link, for ServerProxyFactory when the D-Bus switch is off:
 * a TextIpcClient on the interface of palmipcinterfaces.conf that the server name gives without
 * "com.belraria." ("com.belraria.serverstring" is serverstring). A sync reply is matched to its
 * call by method name, as TextIpcClient does; any other line goes to the MessageThread of the
 * oldest sendAsync of that method waiting for it, else to those added with addMessageHandler. The
 * text link has no message handles: sendAsync and call give null, and callCancel does nothing.
 */
public class TextServerProxy extends PalmIpcServerProxy implements TextIpcListener {
	private final String name;
	private final TextIpcClient client = new TextIpcClient();
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	/** sendAsync()s with a reply thread whose reply has not come yet, oldest first. */
	private final List<Handler> pending = new LinkedList<Handler>();

	private static class Handler {
		final MessageThread thread;
		final String category;
		final String method;
		final String callMethod;

		Handler(MessageThread thread, String category, String method, String callMethod) {
			this.thread = thread;
			this.category = category;
			this.method = method;
			this.callMethod = callMethod;
		}

		void post(String[] line) {
			TextIpcMessage msg = new TextIpcMessage(line);
			msg.setCategory(category);
			msg.setMethod(method);
			thread.postMessage(msg);
		}
	}

	public TextServerProxy(String name) throws IOException {
		this.name = name;
		// Only the "com.belraria." prefix is stripped; any other name is used whole.
		String service = name.startsWith("com.belraria.") ? name.substring("com.belraria.".length()) : name;
		if (!client.connectService(service, this))
			throw new IOException("No text IPC interface " + service);
	}

	public String getName() {
		return name;
	}

	public Object[] sendSync(final String strMethod, final long timeoutMillisecs, final Object... strArgs) throws Exception {
		// The cast keeps only the low 32 bits of the timeout.
		String[] reply = client.sendSync((int) timeoutMillisecs, strMethod, convertToTextIPCArgs(strArgs));
		// The first element is the reply's method name, or "error".
		if ("error".equals(reply[0]))
			throw new IOException(name + " " + strMethod + ": " + Arrays.toString(reply));
		// The method name is dropped: ["tel.dial", "ok"] gives ["ok"].
		return Arrays.copyOfRange(reply, 1, reply.length);
	}

	public PalmIpcMessage sendAsync(final MessageThread cbThread, final String strMethodName,
			final String strNameSubscriptionKey, final String strMethod, final Object... strArgs) throws Exception {
		if (null != cbThread) {
			synchronized (pending) {
				// The waiter is queued before the send, so a fast reply on the link thread still
				// finds it.
				pending.add(new Handler(cbThread, strMethodName, strNameSubscriptionKey, strMethod));
			}
		}
		client.sendAsync(strMethod, convertToTextIPCArgs(strArgs));
		return null;
	}

	public PalmIpcMessage call(final MessageThread cbThread, final String strMethodName, final String strNameSubscriptionKey,
			final String strMethod, final Object... strArgs) throws Exception {
		// On this link a call() is one sendAsync: its first matching line ends it, and further
		// lines go to the handlers.
		return sendAsync(cbThread, strMethodName, strNameSubscriptionKey, strMethod, strArgs);
	}

	public void callCancel(final PalmIpcMessage plmMessage) {
	}

	/** A line from the server that is not a sync reply. */
	public void TextResponse(String command, String[] args) {
		// The line has the layout of convertToTextIPCArgs(name, params): [command, args...].
		String[] line = new String[(null == args) ? 1 : args.length + 1];
		line[0] = command;
		if (null != args)
			System.arraycopy(args, 0, line, 1, args.length);
		Handler target = null;
		synchronized (pending) {
			for (Handler h : pending) {
				if (h.callMethod.equals(command)) {
					target = h;
					// Removing inside the loop is safe only because the loop breaks at once. Each
					// matching line serves one waiting sendAsync, oldest first.
					pending.remove(h);
					break;
				}
			}
		}
		if (null != target) {
			target.post(line);
			return;
		}
		for (Handler h : handlers)
			h.post(line);
	}

	public void TextNotification(String cmd, String[] args) {
		// Notifications take the same path, so a notification named like a pending method is
		// handed to that sendAsync.
		TextResponse(cmd, args);
	}

	public void addMessageHandler(final MessageThread cbThread, final String strReceiverName, final String strMethodName) {
		handlers.add(new Handler(cbThread, strReceiverName, strMethodName, null));
	}

	public void removeMessageHandler(final MessageThread cbThread) {
		// The handler list is copy-on-write, so removing while iterating is allowed.
		for (Handler h : handlers) {
			if (h.thread == cbThread)
				handlers.remove(h);
		}
	}

	@Deprecated
	public void sendAsyncListener(final TextIpcListener listener, final String strMethod, final Object... strArgs) {
		throw new UnsupportedOperationException("not on the text link");
	}

	@Deprecated
	public void addMessageHandler(final TextIpcListener listener) {
		throw new UnsupportedOperationException("not on the text link");
	}

	@Deprecated
	public void removeMessageHandler(final TextIpcListener listener) {
		throw new UnsupportedOperationException("not on the text link");
	}

	@Deprecated
	public void setNotifyServer(final boolean fNotifyServer) {
		throw new UnsupportedOperationException("not on the text link");
	}

	public String[] convertToTextIPCArgs(Object[] params) {
		return ServerProxy.convertToTextIPCArgsStatic(params);
	}

	public String[] convertToTextIPCArgs(final String strMethodName, Object[] params) {
		List<String> args = new ArrayList<String>(Arrays.asList(convertToTextIPCArgs(params)));
		args.add(0, strMethodName);
		return args.toArray(new String[args.size()]);
	}
}
