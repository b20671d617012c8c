package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcServerProxy;

import java.io.IOException;
import java.util.Hashtable;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.PalmIpcLogger;

/**
 * Hands out the PalmIpc server proxy for a service name such as "com.belraria.phone": one per
 * name, on the session bus (DBusConnection.SESSION). When the bus cannot be reached the result is
 * null, and TextIpcClient then uses its socket path.
 */
public class ServerProxyFactory {
	private static final Hashtable<String, ServerProxy> proxies = new Hashtable<String, ServerProxy>();

	public static synchronized PalmIpcServerProxy getProxyInstance(String name) {
		if (null == name)
			return null;
		ServerProxy proxy = proxies.get(name);
		if (null == proxy) {
			try {
				proxy = new ServerProxy(name, DBusConnection.getConnection(DBusConnection.SESSION));
			} catch (IOException e) {
				PalmIpcLogger.WARN("No proxy for " + name + ": " + e.getMessage());
				return null;
			}
			proxies.put(name, proxy);
		}
		return proxy;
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
