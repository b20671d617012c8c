package org.freedesktop.minidbus;

import java.io.IOException;

import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.utils.DBusObjects;

/**
 * A method call; its reply (a return or an error) is set by the connection that sent it.
 */
public class MethodCall extends Message {
	/** Flag: the callee sends no reply. */
	public static final byte NO_REPLY_EXPECTED = 0x1;

	private Message reply;

	/**
	 * @param sig the D-Bus signature of args, or null for none
	 * @throws IOException if a name or the path is not valid on D-Bus
	 */
	public MethodCall(String dest, String path, String iface, String member, byte flags, String sig, Object... args)
			throws IOException {
		super(create(dest, path, iface, member, flags, sig, args), null);
	}

	private static org.freedesktop.dbus.messages.MethodCall create(String dest, String path, String iface, String member,
			byte flags, String sig, Object[] args) throws IOException {
		try {
			// the library leaves these unchecked, and the bus daemon drops a connection that sends bad ones
			if (null != dest)
				DBusObjects.requireBusNameOrConnectionId(dest);
			DBusObjects.requireObjectPath(path);
			return FACTORY.createMethodCall(dest, path, iface, member, flags, sig, wire(args));
		} catch (DBusException e) {
			throw new IOException("Bad method call " + dest + " " + path + " " + iface + "." + member + ": " + e.getMessage(), e);
		}
	}

	boolean expectsReply() {
		// A reply is expected unless bit 0x1 of the flags is set.
		return 0 == (raw.getFlags() & NO_REPLY_EXPECTED);
	}

	/**
	 * Waits up to timeout ms for the reply.
	 *
	 * @return the return or error message, or null if none came in time
	 */
	public synchronized Message getReply(long timeout) {
		// The deadline is fixed once, so wakeups before the reply do not extend the total wait.
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (null == reply && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once and returns whatever reply is set, possibly
				// none.
				break;
			}
			left = end - System.currentTimeMillis();
		}
		return reply;
	}

	synchronized void setReply(Message reply) {
		this.reply = reply;
		// notifyAll wakes every thread waiting in getReply for this call.
		notifyAll();
	}
}
