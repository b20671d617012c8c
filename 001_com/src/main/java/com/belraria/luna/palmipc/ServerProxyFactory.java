package com.belraria.luna.palmipc;

import com.belraria.luna.textipc.PalmIpcServerProxy;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.PalmIpcLogger;

/**
 * Hands out the PalmIpc server proxy for a service name such as "com.belraria.phone": one per
 * name. With the D-Bus switch (/etc/.pmipc-dbus) it is on the session bus
 * (DBusConnection.SESSION); when the bus cannot be reached the result is null, and TextIpcClient
 * then uses its socket path. Without the switch it is on the text IPC link (TextServerProxy), null
 * when the name has no interface there that can be connected. The switch is read once, when this
 * class is first used: TextIpcClient calls here only when it saw the switch as it was built.
 */
public class ServerProxyFactory {
	/**
	 * The switch is read once, at class load, so creating or removing the file takes effect only
	 * in a new VM.
	 */
	private static final boolean dbusEnabled = new File("/etc/.pmipc-dbus").exists();
	private static final Hashtable<String, PalmIpcServerProxy> proxies = new Hashtable<String, PalmIpcServerProxy>();

	/**
	 * Synchronized so two threads asking for the same new name cannot build two proxies.
	 */
	public static synchronized PalmIpcServerProxy getProxyInstance(String name) {
		if (null == name)
			return null;
		PalmIpcServerProxy proxy = proxies.get(name);
		if (null == proxy) {
			try {
				if (dbusEnabled)
					proxy = new ServerProxy(name, DBusConnection.getConnection(DBusConnection.SESSION));
				else
					proxy = new TextServerProxy(name);
			} catch (IOException e) {
				PalmIpcLogger.WARN("No proxy for " + name + ": " + e.getMessage());
				// A failure is not cached, so the next request for the name tries again.
				return null;
			}
			proxies.put(name, proxy);
		}
		return proxy;
	}

	/**
	 * The D-Bus proxy whose service sent a message, or null if none is known by that source.
	 */
	public static ServerProxy lookupProxy(String source) {
		if (null == source)
			return null;
		PalmIpcServerProxy proxy = proxies.get(source);
		// A TextServerProxy registered under that name gives null here.
		return (proxy instanceof ServerProxy) ? (ServerProxy) proxy : null;
	}
}
