package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcServerProxy;
import com.belraria.oasis.util.Base64;

/**
 * PalmIpc server proxy. The transport members stay abstract; this holds the notify flag and the
 * conversion of typed IPC values into text IPC arguments.
 */
public abstract class ServerProxy extends PalmIpcServerProxy {
	public boolean fIsNotifyServer = false;

	public void setNotifyServer(final boolean fNotifyServer) {
		fIsNotifyServer = fNotifyServer;
	}

	/**
	 * One text argument per value: null stays null, byte[] becomes Base64, anything else its
	 * toString() (a list gives "[x, y]").
	 */
	public static String[] convertToTextIPCArgsStatic(Object[] params) {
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
		String[] result = new String[args.length + 1];
		result[0] = strMethodName;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}
}
