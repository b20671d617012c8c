package com.belraria.luna.textipc;

import com.belraria.luna.message.Message;
import com.belraria.luna.palmipc.MessageIncoming;
import com.belraria.luna.palmipc.ServerProxy;

/**
 * Wraps an incoming palm ipc message, exposing its method name and parameters in the text ipc
 * form.
 */
public class TextIpcMessage implements Message {

	private String[] fArgs;
	private String fCategory;
	private String fMethod;
	private String fId;
	private MessageIncoming fMessage;

	/**
	 * Built this way (socket path) only fArgs is set: getType gives null and the args are
	 * fArgs, name first.
	 */
	public TextIpcMessage(String[] args) {
		fArgs = args;
	}

	public TextIpcMessage(MessageIncoming ipcMessage, String category, String method) {
		fMessage = ipcMessage;
		fCategory = category;
		fMethod = method;
		// The id is the decimal text of the message serial, e.g. serial 42 gives "42".
		fId = ""+ipcMessage.getSerial();
	}

	public void setId(String id) {
		fId = id;
	}

	public String getId() {
		return fId;
	}
	
	public PalmIpcMessage.Type getType() {
		if (null == fMessage)
			return null;
		return fMessage.getType();
	}

	public void setMethod(String method) {
		fMethod = method;
	}

	public String getMethod() {
		return fMethod;
	}

	public void setCategory(String category) {
		fCategory = category;
	}

	public String getCategory() {
		return fCategory;
	}

	public Object getPayload() {
		return null;
	}

	public void setPayload(Object payload) {

	}

	/**
	 * Respond with message to sender
	 * 
	 * @param msg
	 *            Message to send
	 */
	public boolean respond(Message msg) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the message arguments to be passed in the response of the TextIPC protocol.
	 * <p>First element is the method name being requested and the remaining elements are the arguments.
	 * 
	 * @return Arguments as an array of a String representing commands and arguments as Objects in their most natural form.
	 */
	public Object[] getMessageArgsAsObjectArray() {
		// When the message has parameters, the result is one longer, with the method name first:
		// parameters [1, "a"] give [method, 1, "a"].
		if (null == fMessage)
			return fArgs;
		Object[] params = fMessage.getParameters();
		Object[] arguments = null;

		// No parameters gives null rather than an array holding only the method name.
		if(params != null)
		{
			arguments = new Object[params.length + 1];
			arguments[0] = fMessage.getMethodName();
			System.arraycopy(params, 0, arguments, 1, params.length);
		}

		return arguments;
	}
	
	/**
	 * Returns the message arguments to be passed in the response of the TextIPC protocol.
	 * <p>First element is the method name being requested and the remaining elements are the arguments.
	 * 
	 * @return Arguments as an array of a String representing commands and arguments (converted to string).
	 */
	public String[] getMessageArgs() {
		if (null == fMessage)
			return fArgs;
		Object[] params = fMessage.getParameters();
		if(params == null)
			return null;
		
		// The loop copies params.length entries, so it relies on the converted array being at
		// least as long as params.
		String[] newParams = ServerProxy.convertToTextIPCArgsStatic(params);
		
		String[] arguments = new String[newParams.length + 1];
		arguments[0] = fMessage.getMethodName();
		
		for(int i=0; i<params.length; i++) {
			arguments[i+1] = newParams[i];
		}

		return arguments;
	}
	
	public String toString() {
		String[] args = getMessageArgs();
		StringBuffer sb = new StringBuffer();
		if(args != null) {
			for(String arg : args) {
				sb.append(arg);
				sb.append(", ");
			}
		}
		
		// Type, category and method come first, then each argument followed by ", ", so the text
		// ends with a trailing separator.
		return getType() + " " + getCategory() + "/" + getMethod() + ": " + sb.toString();
	}
	
	public String toJSONString() {
		return "{}";
	}
}
