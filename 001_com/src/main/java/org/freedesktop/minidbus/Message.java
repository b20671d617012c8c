package org.freedesktop.minidbus;

import java.util.List;
import java.util.Vector;

import org.freedesktop.dbus.connections.impl.BaseConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.messages.MessageFactory;
import org.freedesktop.minidbus.types.UInt32;

/**
 * A D-Bus message (method call, method return, error or signal), held as a message of the D-Bus
 * library that marshals it (dbus-java). A return or an error knows the call it answers and gives
 * that call's path, interface and member.
 */
public class Message {
	/**
	 * Messages are built in the byte order of the running machine.
	 */
	static final MessageFactory FACTORY = new MessageFactory(BaseConnectionBuilder.getSystemEndianness());

	final org.freedesktop.dbus.messages.Message raw;
	/** The call a return or an error answers, else null. */
	final MethodCall call;

	Message(org.freedesktop.dbus.messages.Message raw, MethodCall call) {
		this.raw = raw;
		this.call = call;
	}

	public long getSerial() {
		return raw.getSerial();
	}

	/** The sending connection (its unique name, as the bus daemon gives it). */
	public String getSource() {
		return raw.getSource();
	}

	public String getDestination() {
		return raw.getDestination();
	}

	public String getPath() {
		// A return or error carries no path, interface or member of its own, so those of the call
		// it answers are given.
		return null != call ? call.getPath() : raw.getPath();
	}

	public String getInterface() {
		return null != call ? call.getInterface() : raw.getInterface();
	}

	/** The member (method or signal name). */
	public String getName() {
		return null != call ? call.getName() : raw.getName();
	}

	public boolean isError() {
		return raw instanceof org.freedesktop.dbus.messages.Error;
	}

	/**
	 * The body values: UInt32 as org.freedesktop.minidbus.types.UInt32, arrays of strings as a
	 * Vector, byte arrays as byte[].
	 */
	public Object[] getParameters() {
		Object[] params;
		try {
			params = raw.getParameters();
		} catch (DBusException e) {
			PalmIpcLogger.WARN("Cannot read the body of " + raw + ": " + e);
			// A body that cannot be read gives an empty array, so callers never get null.
			return new Object[0];
		}
		if (null == params)
			return new Object[0];
		for (int i = 0; i < params.length; i++) {
			// The library's UInt32 and List are converted to this package's UInt32 and to Vector.
			if (params[i] instanceof org.freedesktop.dbus.types.UInt32)
				params[i] = new UInt32(((Number) params[i]).longValue());
			else if (params[i] instanceof List)
				params[i] = new Vector<Object>((List<?>) params[i]);
		}
		return params;
	}

	public String toString() {
		return raw.toString();
	}

	/** The D-Bus signature of the values (see wire): s, i, x, b, y, ay or u each. */
	public static String signature(Object... args) {
		// The signature is built from wire(args), so it always matches what is sent. For example,
		// ("a", 5, 7L, new UInt32(1), 2.5) gives "sixus".
		StringBuilder sig = new StringBuilder();
		for (Object a : wire(args)) {
			if (a instanceof Integer)
				sig.append('i');
			else if (a instanceof Long)
				sig.append('x');
			else if (a instanceof Boolean)
				sig.append('b');
			else if (a instanceof Byte)
				sig.append('y');
			else if (a instanceof byte[])
				sig.append("ay");
			else if (a instanceof org.freedesktop.dbus.types.UInt32)
				sig.append('u');
			else
				sig.append('s');
		}
		return sig.toString();
	}

	/** The values as the library marshals them: UInt32 as its own type, other kinds as their text. */
	static Object[] wire(Object[] args) {
		if (null == args)
			return new Object[0];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			if (a instanceof UInt32)
				values[i] = new org.freedesktop.dbus.types.UInt32(((UInt32) a).longValue());
			else if (a instanceof String || a instanceof Integer || a instanceof Long || a instanceof Boolean
					|| a instanceof Byte || a instanceof byte[])
				values[i] = a;
			else
				values[i] = String.valueOf(a);
		}
		return values;
	}
}
