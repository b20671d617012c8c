package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcMessage;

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
