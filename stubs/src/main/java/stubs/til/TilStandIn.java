/*
 * Stand-in for the TIL, the platform's modem daemon (telephony interface layer), on the text
 * line protocol of com.belraria.luna.textipc.TextIpcClient over loopback TCP:
 *   "phone"  port (til.port, default 5560): commands "cmd arg..." answered "cmd result payload..."
 *   "phoneN" port (til.notifyPort, default 5561): notifications "name arg...", sent to every
 *            connection.
 * Tokens are split on unescaped spaces; "\x" keeps x; "_" is null and "\"\"" is "".
 * It keeps a plain GSM modem state (radio, calls, SIM and PIN, SIM phonebook, network, settings)
 * and answers each tel.* command from it; commands that change calls or the radio also send the
 * notifications a modem would.
 * GPS (the location service): tel.gpsgetfix answers success and sends tel.gpsfixnotification
 * with a fix at a fixed position, then one every timeBetweenFixes seconds until tel.gpscancelfix
 * ("privacylevel" instead of a fix while tel.setlocationprivacy is emergencyonly); tel.getcelllist
 * reports two cells of 310/260.
 * Control input (stdin, and the port til.controlPort, default 5562, one command per line):
 *   incoming <number>          an incoming call          sms <from> <text...>   an incoming SMS
 *   signal <rssi>              signal strength           network <service|limited|noservice>
 *   notify <name> <args...>    any raw notification line
 * With -Dhub.port=N it also registers on the bus hub stand-in as "com.palm.phone", the name
 * under which the TIL is seen on the bus (the messaging router waits for it).
 * When a D-Bus session bus is set (DBUS_SESSION_BUS_ADDRESS), it answers the same commands there
 * too, as the PalmIpc servers com.belraria.phone and com.belraria.phoneN of TextIpcClient's D-Bus
 * path (com.belraria.luna.palmipc.ServerProxy): a method return per command (reply tokens after
 * the name), the entries of tel.readsimbook as calls back to the caller before it, and every
 * notification also as a signal of com.belraria.phoneN.
 */
package stubs.til;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belraria.luna.palmipc.MessageIncoming;
import com.belraria.luna.palmipc.ServerProxy;

import org.freedesktop.minidbus.DBusConnection;
import org.freedesktop.minidbus.Message;
import org.freedesktop.minidbus.MessageCallback;
import org.freedesktop.minidbus.MethodCall;

/**
 * Answers modem commands from a simulated state. Each port gets a daemon accept thread, which
 * starts a daemon thread per client. Each command line, from the phone port or from D-Bus, goes
 * through command: under the instance lock it runs answer (and readSimbook) and collects the
 * notifications a command causes in a list instead of sending them. The caller sends the reply
 * lines first, then calls notify outside the lock. Control commands and the GPS timer likewise use
 * state under that lock and notify afterwards; notify writes through writeLine, which locks each
 * stream.
 */
public class TilStandIn {

	/** One call: id, state, number, conference id (0: none). */
	static class Call {
		int id;
		String state;
		String number;
		int conference;

		Call(int id, String state, String number) {
			this.id = id;
			this.state = state;
			this.number = number;
		}
	}

	private final List<OutputStream> notifyClients = new CopyOnWriteArrayList<OutputStream>();
	private DBusConnection dbus;
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

	// modem state
	private boolean radioOn = false;
	private final TreeMap<Integer, Call> calls = new TreeMap<Integer, Call>();
	private int nextCallId = 1;
	private boolean pin1Enabled = false;
	private String pin1 = "1234";
	private String pin2 = "5678";
	private int pin1Tries = 3;
	private boolean fdnEnabled = false;
	private String ttyMode = "off";
	private String audioProfile[] = { "0", "0" };
	private String dtmfDuration = "short";
	private boolean networkAutomatic = true;
	private String modePreference = "automatic";
	private String roamingMode = "any";
	private String networkId = "310260";
	private String operatorName = "Stand-in Mobile";
	private String voicemailNumber = "+15550009999";
	private String smsc = "+15550000000";
	private String smsGateway = "6245";
	private int nextSmsId = 1;
	private String clir = "temporaryallowed";
	private boolean callWaiting = true;
	private final Map<String, Boolean> barring = new HashMap<String, Boolean>();
	private String barringPassword = "0000";
	private final Map<String, String> forwarding = new HashMap<String, String>();
	private final Map<String, Boolean> forwardingActive = new HashMap<String, Boolean>();
	private final Map<String, Boolean> flags = new HashMap<String, Boolean>();
	private final Map<String, TreeMap<Integer, String[]>> simbooks = new HashMap<String, TreeMap<Integer, String[]>>();
	private static final int SIMBOOK_SIZE = 250;
	private String[] activationInfo = { "5550001234", "5550001234", "4", "65535" };
	private String locationPrivacy = "none";
	private java.util.Timer gpsTimer;
	private final Map<String, String[]> lastArgs = new HashMap<String, String[]>();
	static final String[] GPS_FIX = { "37.3930943", "-122.0426077", "12", "0", "0", "8", "12" };

	public TilStandIn() {
		for (String t : new String[] { "adn", "fdn", "sdn" }) {
			simbooks.put(t, new TreeMap<Integer, String[]>());
		}
		simbooks.get("adn").put(1, new String[] { "a", "Voicemail", "+15550009999" });
		simbooks.get("sdn").put(1, new String[] { "a", "Customer Care", "611" });
		flags.put("tetheredmode", false);
	}

	public static void main(String[] args) throws Exception {
		TilStandIn til = new TilStandIn();
		til.start(Integer.getInteger("til.port", 5560), Integer.getInteger("til.notifyPort", 5561),
				Integer.getInteger("til.controlPort", 5562));
		til.registerOnHub(Integer.getInteger("hub.port", stubs.hub.Hub.DEFAULT_PORT));
		try {
			til.startDBus();
		} catch (IOException e) {
			System.out.println("TIL stand-in: not on D-Bus (" + e.getMessage() + ")");
		}
		System.out.println("TIL stand-in ready");
		til.control(System.in, System.out);
		// stdin ended (started in the background): keep serving the ports
		Thread.currentThread().join();
	}

	/** Opens the three ports; each accepts any number of clients. */
	public void start(int cmdPort, int notifyPort, int controlPort) throws IOException {
		final ServerSocket cmd = listen(cmdPort);
		final ServerSocket note = listen(notifyPort);
		accept(cmd, new Handler() {
			public void run(Socket s) throws IOException {
				serveCommands(s);
			}
		});
		accept(note, new Handler() {
			public void run(Socket s) throws IOException {
				notifyClients.add(s.getOutputStream());
				// keep the connection until the client closes it
				InputStream in = s.getInputStream();
				while (in.read() >= 0) {
				}
				notifyClients.remove(s.getOutputStream());
			}
		});
		if (controlPort > 0) {
			accept(listen(controlPort), new Handler() {
				public void run(Socket s) throws IOException {
					control(s.getInputStream(), s.getOutputStream());
				}
			});
		}
	}

	/** Closes the listening ports. */
	public void stop() {
		for (ServerSocket s : servers) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(s);
		return s;
	}

	interface Handler {
		void run(Socket s) throws IOException;
	}

	static void accept(final ServerSocket server, final Handler handler) {
		Thread t = new Thread("til-accept-" + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						Thread c = new Thread("til-client") {
							public void run() {
								try {
									handler.run(s);
								} catch (IOException e) {
									// client gone
								} finally {
									try {
										s.close();
									} catch (IOException e) {
									}
								}
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ---- wire format

	/** Reads one line (ends at \n or NUL; "\x" keeps both characters), or null at the end. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\\') {
				buf.write(c);
				c = in.read();
				if (c < 0) {
					break;
				}
				buf.write(c);
			} else if (c == '\n' || c == 0) {
				return buf.toString("ISO-8859-1");
			} else {
				buf.write(c);
			}
		}
		return buf.size() > 0 ? buf.toString("ISO-8859-1") : null;
	}

	/** Splits on unescaped spaces; "_" -> null, "\"\"" -> "". */
	static String[] split(String line) {
		List<String> out = new ArrayList<String>();
		StringBuilder tok = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				tok.append(line.charAt(++i));
			} else if (c == ' ') {
				out.add(tok.toString());
				tok.setLength(0);
			} else {
				tok.append(c);
			}
		}
		out.add(tok.toString());
		for (int i = 0; i < out.size(); i++) {
			if ("_".equals(out.get(i))) {
				out.set(i, null);
			} else if ("\"\"".equals(out.get(i))) {
				out.set(i, "");
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/** Joins tokens into a line, escaping spaces, newlines and backslashes. */
	static String join(Object... tokens) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			Object t = tokens[i];
			if (t == null) {
				sb.append('_');
			} else if (t.toString().isEmpty()) {
				sb.append("\"\"");
			} else {
				for (char c : t.toString().toCharArray()) {
					if (c == ' ' || c == '\n' || c == '\\') {
						sb.append('\\');
					}
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	static void writeLine(OutputStream out, String line) throws IOException {
		synchronized (out) {
			out.write(line.getBytes(StandardCharsets.ISO_8859_1));
			out.write('\n');
			out.flush();
		}
	}

	/** Sends a notification line to every phoneN client (and a signal on D-Bus). */
	public void notify(Object... tokens) {
		if (dbus != null) {
			try {
				dbus.sendSignal(PHONEN_PATH, ServerProxy.INTERFACE, member(tokens), signature(tokens), strings(tokens));
			} catch (IOException e) {
				System.out.println("TIL stand-in: D-Bus signal failed: " + e.getMessage());
			}
		}
		String line = join(tokens);
		for (OutputStream out : notifyClients) {
			try {
				writeLine(out, line);
			} catch (IOException e) {
				notifyClients.remove(out);
			}
		}
	}

	/** Number of connected phoneN clients. */
	public int notifyClientCount() {
		return notifyClients.size();
	}

	private void serveCommands(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			if (line.isEmpty()) {
				continue;
			}
			List<Object[]> after = new ArrayList<Object[]>();
			for (Object[] l : command(split(line), after)) {
				writeLine(out, join(l));
			}
			for (Object[] n : after) {
				notify(n);
			}
		}
	}

	/**
	 * The lines that answer one command line t (name, args): for tel.readsimbook one line per
	 * entry first; the reply ("cmd result payload...") is always last. Notifications to send
	 * after them go into after.
	 */
	List<Object[]> command(String[] t, List<Object[]> after) {
		String cmd = t[0];
		String[] args = new String[t.length - 1];
		System.arraycopy(t, 1, args, 0, args.length);
		List<Object[]> lines = new ArrayList<Object[]>();
		synchronized (this) {
			if (cmd.equals("tel.readsimbook")) {
				// an asynchronous read: one line per entry, then "success <type> 0"
				lines.addAll(readSimbook(args));
			}
			List<Object> reply = answer(cmd, args, after);
			reply.add(0, cmd);
			lines.add(reply.toArray());
		}
		return lines;
	}

	// ---- D-Bus (PalmIpc servers com.belraria.phone and com.belraria.phoneN)

	private static final String PHONE_PATH = "/com/belraria/phone";
	private static final String PHONEN_PATH = "/com/belraria/phoneN";

	/** Takes both names on a connection of its own to the session bus and answers the calls. */
	public void startDBus() throws IOException {
		final DBusConnection bus = DBusConnection.openConnection(DBusConnection.SESSION);
		bus.addHandler(PHONE_PATH, new MessageCallback<TilStandIn>(this) {
			public void callback(Object target, Message call) {
				try {
					((TilStandIn) target).answerDBus(bus, call);
				} catch (IOException e) {
					System.out.println("TIL stand-in: D-Bus reply failed: " + e.getMessage());
				}
			}
		});
		bus.requestName("com.belraria.phone");
		bus.requestName("com.belraria.phoneN");
		dbus = bus;
	}

	/** Leaves D-Bus (the names go with the connection). */
	public void stopDBus() {
		if (dbus != null) {
			dbus.disconnect();
			dbus = null;
		}
	}

	private void answerDBus(DBusConnection bus, Message call) throws IOException {
		MessageIncoming in = new MessageIncoming(call);
		String[] args = ServerProxy.convertToTextIPCArgsStatic(in.getParameters());
		String[] t = new String[args.length + 1];
		t[0] = in.getMethodName();
		for (int i = 0; i < args.length; i++) {
			t[i + 1] = "_".equals(args[i]) ? null : args[i];
		}
		List<Object[]> after = new ArrayList<Object[]>();
		List<Object[]> lines = command(t, after);
		for (int i = 0; i < lines.size() - 1; i++) {
			Object[] l = lines.get(i);
			bus.queueOutgoing(new MethodCall(call.getSource(), PHONE_PATH, ServerProxy.INTERFACE, member(l),
					MethodCall.NO_REPLY_EXPECTED, signature(l), strings(l)));
		}
		Object[] reply = lines.get(lines.size() - 1);
		bus.sendReply(call, signature(reply), strings(reply));
		for (Object[] n : after) {
			notify(n);
		}
	}

	/** The D-Bus member of a line's name: tel.dial is tel_dial. */
	private static String member(Object[] line) {
		return line[0].toString().replace('.', '_');
	}

	/** The tokens after the name as strings, null as "_". */
	private static Object[] strings(Object[] line) {
		Object[] s = new Object[line.length - 1];
		for (int i = 1; i < line.length; i++) {
			s[i - 1] = line[i] == null ? "_" : line[i].toString();
		}
		return s;
	}

	private static String signature(Object[] line) {
		return Message.signature(strings(line));
	}

	private static List<Object> r(Object... tokens) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : tokens) {
			l.add(o);
		}
		return l;
	}

	private static String arg(String[] args, int i) {
		return i < args.length ? args[i] : null;
	}

	private static String enabled(boolean b) {
		return b ? "enabled" : "disabled";
	}

	private boolean flag(String name, boolean dflt) {
		Boolean b = flags.get(name);
		return b == null ? dflt : b.booleanValue();
	}

	private String pinStatus() {
		if (pin1Tries <= 0) {
			return "pukrequired";
		}
		return pin1Enabled ? "pinrequired" : "pinready";
	}

	private Object[] callStatus(Call c, String cause) {
		return new Object[] { "tel.callstatusnotification", String.valueOf(c.id), c.state, c.number, "a", "", "1", cause,
				String.valueOf(c.conference) };
	}

	private Object[] networkStatus(String service) {
		boolean on = "service".equals(service) || "limited".equals(service);
		return new Object[] { "tel.networkstatusnotification", service, on ? "home" : "noservice", "a",
				on ? operatorName : "", "[a, _, 0, 0]", "0", "0", "0", "0" };
	}

	/**
	 * The answer to one command (result first, then payload); notifications to send after the
	 * answer go into after.
	 */
	List<Object> answer(String cmd, String[] args, List<Object[]> after) {
		String a0 = arg(args, 0);
		lastArgs.put(cmd, args);
		// ---- runtime and power
		if (cmd.equals("tel.activatetil")) {
			return r("success");
		} else if (cmd.equals("tel.gotodefaultstate") || cmd.equals("tel.resetradio")) {
			return r("success");
		} else if (cmd.equals("tel.flightmode")) {
			boolean on = "disable".equals(a0);
			if (!on && !"enable".equals(a0)) {
				return r("badparam");
			}
			radioOn = on;
			after.add(new Object[] { "tel.flightmodenotification", on ? "disabled" : "enabled" });
			if (on) {
				after.add(new Object[] { "tel.simnotification", pin1Enabled ? "pinrequired" : "simready" });
				after.add(networkStatus("service"));
				after.add(new Object[] { "tel.signalstrengthnotification", "4" });
				after.add(new Object[] { "tel.simbookreadynotification" });
			} else {
				for (Call c : calls.values()) {
					c.state = "disconnected";
					after.add(callStatus(c, "0"));
				}
				calls.clear();
			}
			return r("success");
		} else if (cmd.equals("tel.sendrssi")) {
			return r("success");
		} else if (cmd.equals("tel.getchargerstatus")) {
			return r("success", "1", "0", "1", "0", "500");
		} else if (cmd.equals("tel.charging")) {
			return r("success");
		}
		// ---- modem information
		if (cmd.equals("tel.getmsinfostring")) {
			String v = null;
			if ("imei".equals(a0)) {
				v = "354000000000017";
			} else if ("imsi".equals(a0)) {
				v = "310260000000017";
			} else if ("iccid".equals(a0)) {
				v = "8901260000000000017";
			} else if ("emergencycalllist".equals(a0)) {
				v = "112,911";
			} else if ("mdn".equals(a0)) {
				v = "5550001234";
			} else if ("modemfirmwareversion".equals(a0)) {
				v = "STANDIN.1.0";
			} else if ("smsmaxsegmentsize".equals(a0)) {
				v = "160";
			} else if ("smsmaxsegments".equals(a0)) {
				v = "10";
			} else if ("meid".equals(a0)) {
				// the CDMA side of a world-mode modem; imei is asked first, so the phone stays GSM
				v = "A0000000000017";
			} else if ("esn".equals(a0)) {
				v = "80000017";
			} else if ("min".equals(a0)) {
				v = activationInfo[1];
			} else if ("prlversion".equals(a0)) {
				v = "10001";
			} else if ("eriversion".equals(a0)) {
				v = "1";
			} else if ("sid".equals(a0)) {
				v = activationInfo[2];
			} else if ("nid".equals(a0)) {
				v = activationInfo[3];
			}
			return v == null ? r("notsupported") : r("success", v);
		} else if (cmd.equals("tel.getradiotype")) {
			return r("success", "GSM");
		} else if (cmd.equals("tel.getcarrierid")) {
			return r("success", "standin");
		} else if (cmd.equals("tel.getoperatorname")) {
			return r("success", operatorName);
		} else if (cmd.equals("tel.getvoicemailnumber")) {
			return r("success", voicemailNumber);
		} else if (cmd.equals("tel.setvoicemailnumber")) {
			voicemailNumber = a0;
			return r("success");
		} else if (cmd.equals("tel.getomadmnode")) {
			return r("success", Base64.getEncoder().encodeToString(("node " + a0).getBytes(StandardCharsets.UTF_8)));
		} else if (cmd.equals("tel.getsupportedaudiodevices")) {
			return r("success", String.valueOf(0x1000));
		}
		if (!radioOn && (cmd.startsWith("tel.dial") || cmd.equals("tel.answercall") || cmd.equals("tel.getnetworklist"))) {
			return r("phoneoff");
		}
		// ---- calls
		if (cmd.equals("tel.dial")) {
			if (fdnEnabled && !simbooks.get("fdn").isEmpty()) {
				boolean allowed = false;
				for (String[] e : simbooks.get("fdn").values()) {
					allowed |= e[2].equals(a0);
				}
				if (!allowed) {
					return r("fdnrestricted");
				}
			}
			for (Call c : calls.values()) {
				if (c.state.equals("active")) {
					c.state = "held";
					after.add(callStatus(c, "0"));
				}
			}
			Call c = new Call(nextCallId++, "dialing", a0);
			calls.put(c.id, c);
			after.add(callStatus(c, "0"));
			c.state = "active";
			after.add(callStatus(c, "0"));
			return r("success", String.valueOf(c.id));
		} else if (cmd.equals("tel.answercall")) {
			Call c = calls.get(parseInt(a0));
			if (c == null || !c.state.equals("incoming")) {
				return r("callnotfound");
			}
			for (Call o : calls.values()) {
				if (o.state.equals("active")) {
					o.state = "held";
					after.add(callStatus(o, "0"));
				}
			}
			c.state = "active";
			after.add(callStatus(c, "0"));
			return r("success");
		} else if (cmd.equals("tel.endcall")) {
			// -1 all, -2 the conference, 131071 the active calls; an MMI hang-up flags the id with 0x10000
			int id = parseInt(a0);
			List<Call> ended = new ArrayList<Call>();
			for (Call c : calls.values()) {
				if (id == -1 || c.id == id || (c.id | 0x10000) == id || (id == -2 && c.conference != 0)
						|| (id == 131071 && c.state.equals("active"))) {
					ended.add(c);
				}
			}
			if (ended.isEmpty()) {
				return r("callnotfound");
			}
			for (Call c : ended) {
				calls.remove(c.id);
				c.state = "disconnected";
				after.add(callStatus(c, "16"));
			}
			return r("success");
		} else if (cmd.equals("tel.swapcalls")) {
			if (calls.isEmpty()) {
				return r("nocallsfound");
			}
			for (Call c : calls.values()) {
				if (c.state.equals("active")) {
					c.state = "held";
				} else if (c.state.equals("held")) {
					c.state = "active";
				}
				after.add(callStatus(c, "0"));
			}
			return r("success");
		} else if (cmd.equals("tel.conferencecalls")) {
			if (calls.size() < 2) {
				return r("nocallsfound");
			}
			int conf = calls.firstKey();
			for (Call c : calls.values()) {
				c.state = "active";
				c.conference = conf;
				after.add(callStatus(c, "0"));
			}
			return r("success");
		} else if (cmd.equals("tel.extractcall")) {
			Call c = calls.get(parseInt(a0));
			if (c == null) {
				return r("callnotfound");
			}
			for (Call o : calls.values()) {
				if (o != c && o.state.equals("active")) {
					o.state = "held";
					after.add(callStatus(o, "0"));
				}
			}
			c.conference = 0;
			c.state = "active";
			after.add(callStatus(c, "0"));
			return r("success");
		} else if (cmd.equals("tel.senddtmf") || cmd.equals("tel.startcontinuousdtmf") || cmd.equals("tel.stopcontinuousdtmf")
				|| cmd.equals("tel.endemergencymode")) {
			return r("success");
		} else if (cmd.equals("tel.setdtmfduration")) {
			dtmfDuration = a0;
			return r("success");
		} else if (cmd.equals("tel.getdtmfduration")) {
			return r("success", dtmfDuration);
		}
		// ---- audio
		if (cmd.equals("tel.setttymode")) {
			ttyMode = a0;
			return r("success");
		} else if (cmd.equals("tel.getttymode")) {
			return r("success", ttyMode);
		} else if (cmd.equals("tel.setaudioprofile")) {
			audioProfile = new String[] { a0, arg(args, 1) };
			return r("success");
		} else if (cmd.equals("tel.getaudioprofile")) {
			return r("success", audioProfile[0], audioProfile[1]);
		} else if (cmd.equals("tel.mute")) {
			return r("success");
		}
		// ---- network
		if (cmd.equals("tel.getnetworklist")) {
			return r("success", "[310260:a:Stand-in Mobile:umts, 310410:a:Other Net:edge]");
		} else if (cmd.equals("tel.cancelgetnetworklist")) {
			return r("success");
		} else if (cmd.equals("tel.setnetwork")) {
			networkAutomatic = "automatic".equals(a0);
			if (!networkAutomatic) {
				networkId = arg(args, 1);
			}
			after.add(networkStatus("service"));
			return r("success");
		} else if (cmd.equals("tel.getnetworkmodeselection")) {
			return r("success", networkAutomatic ? "automatic" : "manual");
		} else if (cmd.equals("tel.getnetworkid")) {
			return r("success", networkId);
		} else if (cmd.equals("tel.gethomenetworkname")) {
			return r("success", "a", operatorName);
		} else if (cmd.equals("tel.setmodepreference")) {
			modePreference = a0;
			return r("success");
		} else if (cmd.equals("tel.setroamingmode")) {
			roamingMode = a0;
			return r("success");
		} else if (cmd.equals("tel.setnetworkband")) {
			flags.put(cmd, Boolean.TRUE);
			return r("success");
		} else if (cmd.equals("tel.getmodepreference")) {
			return r("success", modePreference);
		} else if (cmd.equals("tel.getroamingmode")) {
			return r("success", roamingMode);
		}
		// ---- SIM security
		if (cmd.equals("tel.pinstatus")) {
			if ("pin2".equals(a0)) {
				return r("success", "pinready", "3", "10");
			}
			return r("success", pinStatus(), String.valueOf(pin1Tries), "10");
		} else if (cmd.equals("tel.pin")) {
			if (!pin1.equals(a0)) {
				pin1Tries--;
				return r(pin1Tries <= 0 ? "puklocked" : "badpin");
			}
			pin1Tries = 3;
			pin1Enabled = "enable".equals(arg(args, 1));
			return r("success");
		} else if (cmd.equals("tel.verifypin")) {
			boolean two = "pin2".equals(arg(args, 1));
			if (!(two ? pin2 : pin1).equals(a0)) {
				if (!two) {
					pin1Tries--;
				}
				return r("badpin");
			}
			if (!two) {
				pin1Tries = 3;
				after.add(new Object[] { "tel.simnotification", "pin1ready" });
			}
			return r("success");
		} else if (cmd.equals("tel.changepin")) {
			boolean two = "pin2".equals(arg(args, 2));
			if (!(two ? pin2 : pin1).equals(a0)) {
				return r("badpin");
			}
			if (two) {
				pin2 = arg(args, 1);
			} else {
				pin1 = arg(args, 1);
			}
			return r("success");
		} else if (cmd.equals("tel.unblockpin")) {
			boolean two = "pin2".equals(arg(args, 2));
			if (!(two ? "87654321" : "12345678").equals(a0)) {
				return r("badpin");
			}
			if (two) {
				pin2 = arg(args, 1);
			} else {
				pin1 = arg(args, 1);
				pin1Tries = 3;
			}
			return r("success");
		} else if (cmd.equals("tel.fdn")) {
			if (!pin2.equals(a0)) {
				return r("badpin");
			}
			fdnEnabled = "enable".equals(arg(args, 1));
			return r("success");
		} else if (cmd.equals("tel.getfdnstatus")) {
			return r("success", enabled(fdnEnabled));
		} else if (cmd.equals("tel.simunlock")) {
			return r("notallowed");
		} else if (cmd.equals("tel.stkterminalrsp")) {
			return r("success");
		}
		// ---- SIM phonebook
		if (cmd.equals("tel.getsimbookproperties")) {
			TreeMap<Integer, String[]> book = simbooks.get(a0);
			if (book == null) {
				return r("badparam");
			}
			return r("success", String.valueOf(SIMBOOK_SIZE), String.valueOf(book.size()), "14", "20");
		} else if (cmd.equals("tel.readsimbook")) {
			return r("success", arg(args, 2), "0");
		} else if (cmd.equals("tel.writesimbook")) {
			// slot (0: the first open one) enc name number type
			TreeMap<Integer, String[]> book = simbooks.get(arg(args, 4));
			int slot = parseInt(a0);
			if (slot == 0 && book != null) {
				// slot 0: the first free slot
				slot = 1;
				while (book.containsKey(slot)) {
					slot++;
				}
			}
			if (book == null || slot < 1 || slot > SIMBOOK_SIZE) {
				return r("badparam");
			}
			book.put(slot, new String[] { arg(args, 1), arg(args, 2), arg(args, 3) });
			return r("success", String.valueOf(slot));
		} else if (cmd.equals("tel.deletesimbook")) {
			TreeMap<Integer, String[]> book = simbooks.get(arg(args, 1));
			if (book == null || book.remove(parseInt(a0)) == null) {
				return r("badparam");
			}
			return r("success");
		}
		// ---- GSM supplementary services
		if (cmd.equals("tel.getclip")) {
			return r("success", "provisioned");
		} else if (cmd.equals("tel.getclir")) {
			return r("success", clir);
		} else if (cmd.equals("tel.getcnap")) {
			return r("success", "notprovisioned");
		} else if (cmd.equals("tel.getcallforwarding") || cmd.equals("tel.getcallforwardingfromsim")) {
			String key = a0 + "/" + arg(args, 1);
			String number = forwarding.get(key);
			boolean active = number != null && Boolean.TRUE.equals(forwardingActive.get(key));
			return r("success", enabled(active), arg(args, 1), number);
		} else if (cmd.equals("tel.registercallforwarding")) {
			String key = arg(args, 1) + "/" + arg(args, 2);
			if (a0 == null || a0.isEmpty()) {
				forwarding.remove(key);
				forwardingActive.remove(key);
			} else {
				forwarding.put(key, a0);
				forwardingActive.put(key, Boolean.TRUE);
			}
			return r("success");
		} else if (cmd.equals("tel.setcallforwarding")) {
			String key = a0 + "/" + arg(args, 1);
			if (!forwarding.containsKey(key)) {
				return r("failure");
			}
			forwardingActive.put(key, "enable".equals(arg(args, 2)));
			return r("success");
		} else if (cmd.equals("tel.setcallwaiting")) {
			callWaiting = "enable".equals(arg(args, 1));
			return r("success");
		} else if (cmd.equals("tel.getcallwaiting")) {
			return r("success", enabled(callWaiting));
		} else if (cmd.equals("tel.setcallbarring")) {
			if (!barringPassword.equals(arg(args, 3))) {
				return r("authfailed");
			}
			barring.put(a0, "enable".equals(arg(args, 2)));
			return r("success");
		} else if (cmd.equals("tel.getcallbarring")) {
			return r("success", enabled(Boolean.TRUE.equals(barring.get(a0))));
		} else if (cmd.equals("tel.changebarringpassword")) {
			if (!barringPassword.equals(a0)) {
				return r("authfailed");
			}
			barringPassword = arg(args, 1);
			return r("success");
		} else if (cmd.equals("tel.sendussd")) {
			after.add(new Object[] { "tel.ussdnotification", "a", "Balance: 10.00 (code " + a0 + ")" });
			return r("success");
		}
		// ---- SMS (messaging router)
		if (cmd.equals("tel.sendsms")) {
			if (!radioOn) {
				return r("phoneoff", "0", "0", "0");
			}
			return r("success", String.valueOf(nextSmsId++));
		} else if (cmd.equals("tel.setsmsdelivery")) {
			flags.put("smsdelivery", "enable".equals(a0));
			return r("success");
		} else if (cmd.equals("tel.getsmsserviceoptions")) {
			return r("success", smsc, smsGateway);
		} else if (cmd.equals("tel.setsmsserviceoptions")) {
			smsc = a0;
			smsGateway = arg(args, 1);
			return r("success");
		} else if (cmd.equals("tel.transfersimsms")) {
			return r("success");
		}
		// ---- CDMA provisioning values, kept as given
		if (cmd.equals("tel.getactivationinfo")) {
			return r("success", activationInfo[0], activationInfo[1], activationInfo[2], activationInfo[3]);
		} else if (cmd.equals("tel.setactivationinfo")) {
			activationInfo = new String[] { a0, arg(args, 1), arg(args, 2), arg(args, 3) };
			return r("success");
		} else if (cmd.equals("tel.enterprogrammode") || cmd.equals("tel.exitprogrammode")) {
			return r("success");
		}
		// ---- GPS and cells (location service)
		if (cmd.equals("tel.gpsgetfix")) {
			// mode accuracy performance timeBetweenFixes host port
			if (!radioOn && !"standalone".equals(a0)) {
				return r("phoneoff");
			}
			stopGps();
			after.add(gpsFix());
			final int every = parseInt(arg(args, 3));
			if (every > 0) {
				gpsTimer = new java.util.Timer("til-gps", true);
				gpsTimer.schedule(new java.util.TimerTask() {
					public void run() {
						Object[] fix;
						synchronized (TilStandIn.this) {
							fix = gpsFix();
						}
						TilStandIn.this.notify(fix);
					}
				}, every * 1000L, every * 1000L);
			}
			return r("success");
		} else if (cmd.equals("tel.gpscancelfix")) {
			stopGps();
			return r("success");
		} else if (cmd.equals("tel.getcelllist")) {
			if (!radioOn) {
				return r("phoneoff");
			}
			// one token: "MCC:MNC:LAC:CID;RSSI;" per cell, space separated
			return r("success", "310:260:4660:10001;-71; 310:260:4660:10002;-85;");
		} else if (cmd.equals("tel.setlocationprivacy")) {
			locationPrivacy = a0;
			return r("success");
		} else if (cmd.equals("tel.getlocationprivacy")) {
			return r("success", locationPrivacy);
		} else if (cmd.equals("tel.gpsclearassistancedata") || cmd.equals("tel.gpslogging")
				|| cmd.equals("tel.gpsmtfixresponse")) {
			return r("success");
		}
		// ---- plain settings kept as enable/disable flags
		if (cmd.startsWith("tel.set") && ("enable".equals(a0) || "disable".equals(a0))) {
			flags.put(cmd.substring(7), "enable".equals(a0));
			return r("success");
		} else if (cmd.startsWith("tel.get") && flags.containsKey(cmd.substring(7))) {
			return r("success", enabled(flag(cmd.substring(7), false)));
		} else if (cmd.equals("tel.radiodebugmode")) {
			return r("success");
		}
		return r("notsupported");
	}

	/** A fix notification: the fixed position, or "privacylevel" while GPS is locked. */
	private Object[] gpsFix() {
		if (!"none".equals(locationPrivacy)) {
			return new Object[] { "tel.gpsfixnotification", "privacylevel", "0", "0", "0", "0", "0", "0", "0" };
		}
		Object[] n = new Object[GPS_FIX.length + 2];
		n[0] = "tel.gpsfixnotification";
		n[1] = "success";
		System.arraycopy(GPS_FIX, 0, n, 2, GPS_FIX.length);
		return n;
	}

	private void stopGps() {
		if (gpsTimer != null) {
			gpsTimer.cancel();
			gpsTimer = null;
		}
	}

	/** The arguments of the last cmd received, or null. */
	public synchronized String[] lastArgs(String cmd) {
		return lastArgs.get(cmd);
	}

	/** The entry lines of "tel.readsimbook <from> <to> <type>" (slots 1-based). */
	private List<Object[]> readSimbook(String[] args) {
		List<Object[]> lines = new ArrayList<Object[]>();
		TreeMap<Integer, String[]> book = simbooks.get(arg(args, 2));
		if (book != null) {
			for (Map.Entry<Integer, String[]> e : book.subMap(parseInt(arg(args, 0)), true, parseInt(arg(args, 1)), true).entrySet()) {
				String[] v = e.getValue();
				lines.add(new Object[] { "tel.readsimbook", "success", arg(args, 2), String.valueOf(e.getKey()), v[0], v[1], v[2] });
			}
		}
		return lines;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	// ---- control input

	/** Runs control commands from in until it ends; answers "ok" or an error on out. */
	public void control(InputStream in, OutputStream outStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String reply;
			try {
				reply = control(line);
			} catch (RuntimeException e) {
				reply = "error " + e;
			}
			out.write(reply + "\n");
			out.flush();
		}
	}

	/** One control command; see the comment at the top. */
	public String control(String line) {
		String[] t = line.split(" ", 3);
		String what = t[0];
		List<Object[]> out = new ArrayList<Object[]>();
		synchronized (this) {
			if (what.equals("incoming") && t.length > 1) {
				Call c = new Call(nextCallId++, "incoming", t[1]);
				calls.put(c.id, c);
				out.add(callStatus(c, "0"));
			} else if (what.equals("sms") && t.length > 2) {
				String stamp = new SimpleDateFormat("dd- M- yyyy HH:mm:ss").format(new Date());
				out.add(new Object[] { "tel.newsmsnotification", String.valueOf(nextSmsId++), t[1], "a", t[2], "", "[0, 0, 0]",
						"0", "0", "0", stamp });
			} else if (what.equals("signal") && t.length > 1) {
				out.add(new Object[] { "tel.signalstrengthnotification", t[1] });
			} else if (what.equals("network") && t.length > 1) {
				out.add(networkStatus(t[1]));
			} else if (what.equals("notify") && t.length > 1) {
				String[] rest = line.substring(7).trim().split(" ");
				out.add(rest);
			} else {
				return "error unknown control command: " + line;
			}
		}
		for (Object[] n : out) {
			notify(n);
		}
		return "ok";
	}

	// ---- bus presence

	/** Registers "com.palm.phone" on the hub stand-in and keeps the connection open. */
	public void registerOnHub(int hubPort) throws IOException {
		final Socket s = new Socket(InetAddress.getLoopbackAddress(), hubPort);
		OutputStream out = s.getOutputStream();
		out.write("{\"op\":\"register\",\"name\":\"com.palm.phone\"}\n".getBytes(StandardCharsets.UTF_8));
		out.flush();
		Thread t = new Thread("til-hub") {
			public void run() {
				try {
					InputStream in = s.getInputStream();
					while (in.read() >= 0) {
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
