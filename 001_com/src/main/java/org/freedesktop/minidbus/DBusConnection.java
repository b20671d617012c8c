package org.freedesktop.minidbus;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.freedesktop.dbus.connections.BusAddress;
import org.freedesktop.dbus.connections.transports.AbstractTransport;
import org.freedesktop.dbus.connections.transports.TransportBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.messages.MethodReturn;
import org.freedesktop.dbus.utils.AddressBuilder;

/**
 * A connection to a D-Bus daemon. The library (dbus-java) gives the transport, the
 * authentication and the marshalling; this connection keeps the calls waiting for a reply and
 * hands every other message to the callbacks added for its object path.
 * The session bus address is the setting DBUS_SESSION_BUS_ADDRESS (system property or
 * environment), the system bus address DBUS_SYSTEM_BUS_ADDRESS (environment), as the library reads
 * them.
 */
public class DBusConnection {
	public static final int SYSTEM = 0;
	public static final int SESSION = 1;

	private static final String DBUS = "org.freedesktop.DBus";
	private static final String DBUS_PATH = "/org/freedesktop/DBus";
	private static final long TIMEOUT = 25000;

	/**
	 * Indexed by SYSTEM (0) and SESSION (1).
	 */
	private static final DBusConnection[] shared = new DBusConnection[2];

	private final int bus;
	private final AbstractTransport transport;
	private final Map<Long, Pending> pending = new ConcurrentHashMap<Long, Pending>();
	private final Map<String, List<MessageCallback<?>>> handlers = new ConcurrentHashMap<String, List<MessageCallback<?>>>();
	/**
	 * Volatile because the reader thread and the calling threads both read and clear it.
	 */
	private volatile boolean connected = true;

	/** A sent call waiting for its reply, and the callback that gets the reply too (or null). */
	private static class Pending {
		final MethodCall call;
		final MessageCallback<?> callback;

		Pending(MethodCall call, MessageCallback<?> callback) {
			this.call = call;
			this.callback = callback;
		}
	}

	/**
	 * The connection to bus (SYSTEM or SESSION) shared by all callers of this VM; opened on first
	 * use and again after a disconnect.
	 */
	public static synchronized DBusConnection getConnection(int bus) throws IOException {
		DBusConnection c = shared[bus];
		// A dropped shared connection is replaced by a new one on the next request.
		if (null == c || !c.connected) {
			c = openConnection(bus);
			shared[bus] = c;
		}
		return c;
	}

	/** A connection of its own to bus, as a separate program (a server) has. */
	public static DBusConnection openConnection(int bus) throws IOException {
		// The bus value indexes shared, so any other value is refused here.
		if (SYSTEM != bus && SESSION != bus)
			throw new IllegalArgumentException("No such bus: " + bus);
		BusAddress address;
		try {
			address = SYSTEM == bus ? AddressBuilder.getSystemConnection() : AddressBuilder.getSessionConnection(null);
		} catch (RuntimeException e) {
			throw new IOException("No D-Bus address: " + e.getMessage(), e);
		}
		return new DBusConnection(bus, address);
	}

	private DBusConnection(int bus, BusAddress address) throws IOException {
		this.bus = bus;
		try {
			transport = TransportBuilder.create(address).build();
			transport.connect();
		} catch (DBusException e) {
			throw new IOException("Cannot connect to " + address + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new IOException("Cannot connect to " + address + ": " + e, e);
		}
		Thread reader = new Thread("minidbus-" + address) {
			public void run() {
				read();
			}
		};
		// As a daemon thread, the reader does not keep the VM running.
		reader.setDaemon(true);
		// The reader must run before Hello is sent, or the Hello reply is never read and the wait
		// times out.
		reader.start();
		// the bus daemon takes no other message before Hello
		MethodCall hello = new MethodCall(DBUS, DBUS_PATH, DBUS, "Hello", (byte) 0, null);
		queueOutgoing(hello);
		// Waits up to TIMEOUT (25 s) for the bus daemon.
		Message reply = hello.getReply(TIMEOUT);
		if (null == reply || reply.isError()) {
			disconnect();
			throw new IOException("No Hello from the bus at " + address + ": " + reply);
		}
	}

	private void read() {
		while (connected) {
			org.freedesktop.dbus.messages.Message raw;
			try {
				raw = transport.readMessage();
			} catch (Exception e) {
				// If connected is already false, disconnect() closed the transport and no warning
				// is logged. Calls still pending get no reply and time out.
				if (connected)
					PalmIpcLogger.WARN("D-Bus connection lost: " + e);
				connected = false;
				break;
			}
			if (null != raw)
				dispatch(raw);
		}
	}

	private void dispatch(org.freedesktop.dbus.messages.Message raw) {
		if (raw instanceof MethodReturn || raw instanceof org.freedesktop.dbus.messages.Error) {
			// A reply with no pending entry (cancelled, or sent without a reply flag) is dropped.
			Pending p = pending.remove(raw.getReplySerial());
			if (null == p)
				return;
			Message reply = new Message(raw, p.call);
			// The reply is set before the callback runs, so a sync waiter wakes even if the
			// callback fails.
			p.call.setReply(reply);
			if (null != p.callback)
				deliver(p.callback, reply);
			return;
		}
		// Dispatch goes by object path only; the interface and member are not checked here.
		List<MessageCallback<?>> callbacks = null == raw.getPath() ? null : handlers.get(raw.getPath());
		if (null == callbacks) {
			PalmIpcLogger.DEBUG("No handler for " + raw);
			return;
		}
		Message message = new Message(raw, null);
		for (MessageCallback<?> cb : callbacks)
			deliver(cb, message);
	}

	private static void deliver(MessageCallback<?> cb, Message message) {
		try {
			cb.callback(cb.getTarget(), message);
		} catch (RuntimeException e) {
			PalmIpcLogger.WARN("Callback failed on " + message + ": " + e);
		}
	}

	/** Sends message; the reply of a call is set on it (MethodCall.getReply). */
	public void queueOutgoing(Message message) throws IOException {
		queueOutgoing(message, null);
	}

	/** Sends message; replyCallback (may be null) gets the reply of a call as well. */
	public void queueOutgoing(Message message, MessageCallback<?> replyCallback) throws IOException {
		boolean waits = message instanceof MethodCall && ((MethodCall) message).expectsReply();
		// The entry goes in before the write, so a reply read before writeMessage returns is still
		// matched.
		if (waits)
			pending.put(message.getSerial(), new Pending((MethodCall) message, replyCallback));
		try {
			// The lock keeps messages written from different threads from interleaving.
			synchronized (transport) {
				transport.writeMessage(message.raw);
			}
		} catch (IOException e) {
			// After a failed write no reply can come, so the call is forgotten.
			pending.remove(message.getSerial());
			throw e;
		}
	}

	/** Forgets the call with this serial: its reply, if any comes, is dropped. */
	public void cancel(long serial) {
		pending.remove(serial);
	}

	/** callback gets every signal and method call sent to path (replies go to their call). */
	public void addHandler(String path, MessageCallback<?> callback) {
		// The lock stops two first adders for a path from each creating a list and one list being
		// lost.
		synchronized (handlers) {
			List<MessageCallback<?>> l = handlers.get(path);
			if (null == l) {
				l = new CopyOnWriteArrayList<MessageCallback<?>>();
				handlers.put(path, l);
			}
			l.add(callback);
		}
	}

	/** Asks the bus daemon for the signals that match rule. */
	public void addMatch(String rule) throws IOException {
		// Sent without a reply, so a rule the daemon rejects is not reported.
		queueOutgoing(new MethodCall(DBUS, DBUS_PATH, DBUS, "AddMatch", MethodCall.NO_REPLY_EXPECTED, "s", rule));
	}

	/** Takes the well-known name (as its only owner). */
	public void requestName(String name) throws IOException {
		MethodCall call = new MethodCall(DBUS, DBUS_PATH, DBUS, "RequestName", (byte) 0, "su", name,
				new org.freedesktop.minidbus.types.UInt32(4)); // DBUS_NAME_FLAG_DO_NOT_QUEUE
		queueOutgoing(call);
		Message reply = call.getReply(TIMEOUT);
		Object[] result = null == reply ? null : reply.getParameters();
		// 1: the primary owner now
		if (null == result || reply.isError() || result.length < 1 || ((Number) result[0]).longValue() != 1)
			throw new IOException("Cannot own " + name + ": " + reply);
	}

	/** Answers call with a method return holding args (of signature sig). */
	public void sendReply(Message call, String sig, Object... args) throws IOException {
		try {
			// call must be a received method call; its raw message is cast to one.
			send(Message.FACTORY.createMethodReturn((org.freedesktop.dbus.messages.MethodCall) call.raw, sig, Message.wire(args)));
		} catch (DBusException e) {
			throw new IOException("Bad reply to " + call + ": " + e.getMessage(), e);
		}
	}

	/** Sends a signal to every connection that matches it. */
	public void sendSignal(String path, String iface, String member, String sig, Object... args) throws IOException {
		try {
			// With no destination the signal goes to every connection whose match rules accept it.
			send(Message.FACTORY.createSignal(null, path, iface, member, sig, Message.wire(args)));
		} catch (DBusException e) {
			throw new IOException("Bad signal " + path + " " + iface + "." + member + ": " + e.getMessage(), e);
		}
	}

	private void send(org.freedesktop.dbus.messages.Message raw) throws IOException {
		synchronized (transport) {
			transport.writeMessage(raw);
		}
	}

	public void disconnect() {
		// connected is cleared first, so the reader treats the error from close() as a shutdown
		// and logs nothing.
		connected = false;
		synchronized (DBusConnection.class) {
			// Only the shared connection is cleared, so closing one made by openConnection leaves
			// the shared one in place.
			if (shared[bus] == this)
				shared[bus] = null;
		}
		try {
			transport.close();
		} catch (IOException e) {
			PalmIpcLogger.WARN("Closing the D-Bus connection: " + e);
		}
	}
}
