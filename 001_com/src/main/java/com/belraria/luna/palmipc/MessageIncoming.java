package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcMessage;

import org.freedesktop.minidbus.Message;

/**
 * A message received from a PalmIpc server: its serial, type, source, method name and
 * parameters.
 */
public class MessageIncoming implements PalmIpcMessage {
	protected long serial;
	protected Type type;
	protected String source;
	protected String methodName;
	protected Object[] parameters;

	/**
	 * The bus daemon's NameOwnerChanged for a server name gives a Connect or Disconnect message
	 * from that server; any other message is an AsyncReply from the server whose object path it
	 * has ("/com/belraria/phone" is com.belraria.phone), its D-Bus member read back into the
	 * PalmIpc method name ("tel_dial" is tel.dial, see ServerProxy).
	 */
	public MessageIncoming(Message message) {
		serial = message.getSerial();
		// getParameters() gives an empty array rather than null, so the length check below cannot
		// throw.
		parameters = message.getParameters();
		String member = message.getName();
		if ("NameOwnerChanged".equals(member) && "org.freedesktop.DBus".equals(message.getInterface())
				&& parameters.length == 3) {
			// NameOwnerChanged carries the name, its old owner and its new owner; no new owner
			// means the server has left the bus.
			type = "".equals(parameters[2]) ? Type.DisconnectMessage : Type.ConnectMessage;
			source = (String) parameters[0];
			methodName = member;
			return;
		}
		type = Type.AsyncReplyMessage;
		String path = message.getPath();
		// Dropping the leading '/' maps "/com/belraria/phone" to "com.belraria.phone". Without a
		// path the source is the sender's unique name, which ServerProxy.receive() then discards.
		source = (null == path) ? message.getSource() : path.substring(1).replace('/', '.');
		// Every '_' becomes '.', so a method name that itself holds '_' comes back with '.' in its
		// place.
		methodName = (null == member) ? null : member.replace('_', '.');
	}

	public long getSerial() {
		return serial;
	}

	public Type getType() {
		return type;
	}

	public String getSource() {
		return source;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public String toString() {
		return type + " " + source + " " + methodName + " #" + serial;
	}
}
