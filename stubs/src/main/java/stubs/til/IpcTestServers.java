/*
 * Stand-in for the platform's PalmIpc test servers that 001_com's tests/ programs call: the servers
 * serverstring, twoserver.one, twoserver.two and testDomain, on the text line protocol of
 * TextIpcClient (each on the port of its interface in palmipcinterfaces.conf) and, when a D-Bus
 * session bus is set (DBUS_SESSION_BUS_ADDRESS), as the PalmIpc D-Bus servers com.belraria.<server>
 * (see com.belraria.luna.palmipc.ServerProxy).
 * Each answers from what is sent:
 *   string.string s                   s
 *   string.stringintstring s          s, its length, s in upper case
 *   testDomain.sync.string.ping s n   s, n
 *   powerd.test                       an empty reply
 * Any other message (null, string, stringstring, testDomain.async.string.ping) is taken and
 * printed, with no reply.
 * Control port (ipctest.controlPort, default 5564), one line each:
 *   notify <server> <name> <args...>  the message "name args..." from that server (serverstring,
 *                                     twoserver.one, ...) to its clients: a line on its text
 *                                     connections, a signal on its D-Bus path
 */
package stubs.til;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.belraria.luna.palmipc.MessageIncoming;
import com.belraria.luna.palmipc.ServerProxy;
import com.belraria.luna.textipc.TextIpcConfig;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.Message;
import org.freedesktop.minidbus.MessageCallback;

public class IpcTestServers {
	private static final String PREFIX = "com.belraria.";
	private static final String[] NAMES = { "serverstring", "twoserver.one", "twoserver.two", "testDomain" };

	/** The text connections, each to the server it was made to. */
	private final Map<OutputStream, String> textClients = new ConcurrentHashMap<OutputStream, String>();
	private DBusConnection dbus;

	public static void main(String[] args) throws Exception {
		IpcTestServers servers = new IpcTestServers();
		servers.start(Integer.getInteger("ipctest.controlPort", 5564));
		try {
			servers.startDBus();
		} catch (IOException e) {
			System.out.println("IPC test servers: not on D-Bus (" + e.getMessage() + ")");
		}
		System.out.println("IPC test servers ready");
		Thread.currentThread().join();
	}

	/** Opens the text port of each server that palmipcinterfaces.conf has, and the control port (0: none). */
	public void start(int controlPort) throws IOException {
		for (final String n : NAMES) {
			Hashtable<String, String> conf = TextIpcConfig.getInstance().getIpcInterfacesGroup(n);
			if (conf != null) {
				TilStandIn.accept(new ServerSocket(Integer.parseInt(conf.get("Port")), 50, InetAddress.getLoopbackAddress()),
						new TilStandIn.Handler() {
							public void run(Socket s) throws IOException {
								serveText(n, s);
							}
						});
			}
		}
		if (controlPort > 0) {
			TilStandIn.accept(new ServerSocket(controlPort, 50, InetAddress.getLoopbackAddress()), new TilStandIn.Handler() {
				public void run(Socket s) throws IOException {
					control(s.getInputStream(), s.getOutputStream());
				}
			});
		}
	}

	private void serveText(String server, Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		textClients.put(out, server);
		try {
			String line;
			while ((line = TilStandIn.readLine(in)) != null) {
				String[] t = TilStandIn.split(line);
				Object[] reply = answer(server, t[0], Arrays.copyOfRange(t, 1, t.length));
				if (reply != null) {
					Object[] l = new Object[reply.length + 1];
					l[0] = t[0];
					System.arraycopy(reply, 0, l, 1, reply.length);
					TilStandIn.writeLine(out, TilStandIn.join(l));
				}
			}
		} finally {
			textClients.remove(out);
		}
	}

	/** The reply values to method with args, sent to server; null: the message takes no reply. */
	Object[] answer(String server, String method, Object[] args) {
		if (method.equals("string.string")) {
			return new Object[] { args[0] };
		} else if (method.equals("string.stringintstring")) {
			String s = String.valueOf(args[0]);
			return new Object[] { s, s.length(), s.toUpperCase() };
		} else if (method.equals("testDomain.sync.string.ping")) {
			return new Object[] { args[0], args[1] };
		} else if (method.equals("powerd.test")) {
			return new Object[0];
		}
		String a = Arrays.asList(args).toString();
		System.out.println(server + ": " + method + " " + (a.length() > 80 ? a.substring(0, 80) + "...]" : a));
		return null;
	}

	/** Takes the four names on a connection of its own to the session bus and answers the calls. */
	public void startDBus() throws IOException {
		final DBusConnection bus = DBusConnection.openConnection(DBusConnection.SESSION);
		MessageCallback<IpcTestServers> calls = new MessageCallback<IpcTestServers>(this) {
			public void callback(Object target, Message call) {
				MessageIncoming in = new MessageIncoming(call);
				Object[] reply = ((IpcTestServers) target).answer(in.getSource().substring(PREFIX.length()), in.getMethodName(),
						in.getParameters());
				try {
					if (reply != null) {
						bus.sendReply(call, Message.signature(reply), reply);
					}
				} catch (IOException e) {
					System.out.println("IPC test servers: D-Bus reply failed: " + e.getMessage());
				}
			}
		};
		for (String n : NAMES) {
			bus.addHandler(path(n), calls);
			bus.requestName(PREFIX + n);
		}
		dbus = bus;
	}

	private static String path(String server) {
		return "/" + (PREFIX + server).replace('.', '/');
	}

	/** Runs control lines from in until it ends; answers "ok" or an error on out. */
	void control(InputStream in, OutputStream out) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] t = line.trim().split(" ");
			if (t.length < 3 || !t[0].equals("notify") || !Arrays.asList(NAMES).contains(t[1])) {
				TilStandIn.writeLine(out, "error unknown control command: " + line);
				continue;
			}
			Object[] args = Arrays.copyOfRange(t, 3, t.length);
			if (dbus != null) {
				dbus.sendSignal(path(t[1]), ServerProxy.INTERFACE, t[2].replace('.', '_'), Message.signature(args), args);
			}
			for (Map.Entry<OutputStream, String> c : textClients.entrySet()) {
				if (c.getValue().equals(t[1])) {
					TilStandIn.writeLine(c.getKey(), TilStandIn.join(Arrays.copyOfRange(t, 2, t.length)));
				}
			}
			TilStandIn.writeLine(out, "ok");
		}
	}
}
