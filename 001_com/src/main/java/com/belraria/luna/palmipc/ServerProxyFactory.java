package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcServerProxy;

import java.util.Hashtable;

/**
 * Hands out the PalmIpc server proxy for a service name such as "com.belraria.phone". A name
 * with no proxy gives null, and TextIpcClient then uses its socket path.
 */
public class ServerProxyFactory {
	private static final Hashtable<String, ServerProxy> proxies = new Hashtable<String, ServerProxy>();

	public static PalmIpcServerProxy getProxyInstance(String name) {
		if (null == name)
			return null;
		return proxies.get(name);
	}

	/**
	 * The proxy whose service sent a message, or null if none is known by that source.
	 */
	public static ServerProxy lookupProxy(String source) {
		if (null == source)
			return null;
		return proxies.get(source);
	}
}
