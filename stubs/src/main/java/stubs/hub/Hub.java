/*
 * Stand-in for the platform's bus hub (the daemon that routes calls between services).
 * One program on a loopback TCP port (system property "hub.port", default 7470), one JSON object
 * per line. Client to hub:
 *   {"op":"register","name":N}                                   take the bus name N
 *   {"op":"call","token":T,"uri":U,"payload":P[,"appId":A][,"public":true]}
 *   {"op":"reply","id":K,"payload":P}                             answer the call K received
 *   {"op":"cancel","token":T}                                     end the call T sent
 *   {"op":"signal","uri":U,"payload":P}                           emit a signal
 * Hub to client:
 *   {"op":"call","id":K,"uri":U,"category":C,"method":M,"payload":P,"sender":S,"appId":A,"public":b}
 *   {"op":"reply","token":T,"payload":P,"sender":S}               (many for a subscription)
 *   {"op":"cancel","id":K}                                        the caller cancelled or left
 * A call is a subscription when its payload has "subscribe":true (or "true"); a plain call ends
 * with its first reply. When a connection closes, every call it made is cancelled.
 * The hub's own methods, under palm://com.belraria.bus/ and palm://com.belraria.lunabus/:
 *   /signal/addmatch {category,method,subscribe}    {"returnValue":true}, then each matching signal
 *   /signal/registerServerStatus {serviceName,subscribe}  {serviceName,connected} now and on change
 */
package stubs.hub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class Hub {

  public static final int DEFAULT_PORT = 7470;

  /**
   * Plain answers for platform services that are not in this repo. Add one per service as jobs
   * need it: STAND_INS.put("com.belraria.power", (category, method, payload) -> "{...}").
   * A service registered by a real client takes precedence; a stand-in counts as connected.
   */
  public interface StandIn {
    /** The reply to category/method, or null for none. */
    String answer(String category, String method, JSONObject payload) throws JSONException;

    /** Answers now or later (from any thread) through reply; by default answer()'s reply. */
    default void answer(String category, String method, JSONObject payload, Consumer<String> reply) throws JSONException {
      String answer = answer(category, method, payload);
      if (answer != null) {
        reply.accept(answer);
      }
    }
  }

  public static final Map<String, StandIn> STAND_INS = new HashMap<String, StandIn>();

  static {
    STAND_INS.put("com.belraria.power", new PowerStandIn());
    STAND_INS.put("com.belraria.systemservice", new SystemServiceStandIn());
    STAND_INS.put("com.belraria.connectionmanager", new ConnectionManagerStandIn());
    STAND_INS.put("com.belraria.wifi", new WifiStandIn());
    STAND_INS.put("location.locationadapter.palm", new LocationAdapterStandIn());
    STAND_INS.put("com.belraria.systemmanager", new SystemManagerStandIn());
    STAND_INS.put("com.belraria.applicationManager", new ApplicationManagerStandIn());
    STAND_INS.put("com.belraria.wan", new WanStandIn());
    STAND_INS.put("com.belraria.image", new ImageStandIn());
    STAND_INS.put("com.belraria.storage", new StorageStandIn());
    STAND_INS.put("com.belraria.preferences", new PreferencesStandIn());
    STAND_INS.put("com.belraria.pubsubservice", new PubsubStandIn());
    // registerServerStatus is asked with the older "com.palm." prefix by calendar, contacts, dataimport, devicewipe
    STAND_INS.put("com.palm.applicationManager", STAND_INS.get("com.belraria.applicationManager"));
    STAND_INS.put("com.palm.systemservice", STAND_INS.get("com.belraria.systemservice"));
    STAND_INS.put("com.palm.pubsubservice", STAND_INS.get("com.belraria.pubsubservice"));
  }

  /** A client connection. */
  class Conn {
    final Socket socket;
    final Writer out;
    final String anonymousName;
    String name;

    Conn(Socket socket, int n) throws IOException {
      this.socket = socket;
      this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
      this.anonymousName = "#" + n;
    }

    String senderName() {
      return (name != null) ? name : anonymousName;
    }

    void send(JSONObject o) {
      synchronized (out) {
        try {
          out.write(o.toString());
          out.write('\n');
          out.flush();
        } catch (IOException e) {
          // the reader sees the close
        }
      }
    }
  }

  /** A call in progress: callee is a client, or null for the hub's own methods. */
  class Call {
    long id;
    Conn caller;
    long token;
    Conn callee;
    boolean subscription;
    String kind;            // "addmatch", "status" or null
    String category;
    String method;
    String serviceName;
  }

  private final ServerSocket server;
  private final List<Conn> conns = new ArrayList<Conn>();
  private final Map<String, Conn> names = new HashMap<String, Conn>();
  private final Map<Long, Call> calls = new HashMap<Long, Call>();
  private long nextId = 0;
  private int nextConn = 0;

  public Hub(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Accepts clients on a daemon thread. */
  public Hub start() {
    Thread t = new Thread("hub accept") {
      public void run() {
        try {
          while (true) {
            final Socket s = server.accept();
            final Conn c;
            synchronized (Hub.this) {
              c = new Conn(s, ++nextConn);
              conns.add(c);
            }
            Thread r = new Thread("hub " + c.anonymousName) {
              public void run() {
                serve(c);
              }
            };
            r.setDaemon(true);
            r.start();
          }
        } catch (IOException e) {
          // closed
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return this;
  }

  public void close() throws IOException {
    server.close();
  }

  private void serve(Conn c) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        try {
          handle(c, new JSONObject(line));
        } catch (JSONException e) {
          System.err.println("hub: bad line from " + c.senderName() + ": " + line);
        }
      }
    } catch (IOException e) {
      // closed
    }
    disconnect(c);
  }

  private synchronized void handle(Conn c, JSONObject o) throws JSONException {
    String op = o.getString("op");
    if (op.equals("register")) {
      String name = o.getString("name");
      if (names.get(name) != c) {
        if (c.name != null && names.get(c.name) == c) {
          names.remove(c.name);
          serverStatus(c.name, false);
        }
        c.name = name;
        names.put(name, c);
        serverStatus(name, true);
      }
    } else if (op.equals("call")) {
      call(c, o);
    } else if (op.equals("reply")) {
      Call call = calls.get(o.getLong("id"));
      if (call != null) {
        reply(call, o.optString("payload", "{}"));
      }
    } else if (op.equals("cancel")) {
      long token = o.getLong("token");
      for (Call call : new ArrayList<Call>(calls.values())) {
        if (call.caller == c && call.token == token) {
          cancel(call);
        }
      }
    } else if (op.equals("signal")) {
      String[] t = parseUri(o.getString("uri"));
      for (Call call : new ArrayList<Call>(calls.values())) {
        if ("addmatch".equals(call.kind) && t[1].equals(call.category) &&
            (call.method == null || call.method.length() == 0 || call.method.equals(t[2]))) {
          reply(call, o.optString("payload", "{}"));
        }
      }
    }
  }

  private void call(Conn c, JSONObject o) throws JSONException {
    String uri = o.getString("uri");
    String payload = o.optString("payload", "{}");
    String[] t = parseUri(uri);
    Call call = new Call();
    call.id = ++nextId;
    call.caller = c;
    call.token = o.getLong("token");
    JSONObject p;
    try {
      p = new JSONObject(payload);
    } catch (JSONException e) {
      p = new JSONObject();
    }
    call.subscription = p.optBoolean("subscribe");
    calls.put(call.id, call);

    if (t[0].equals("com.belraria.bus") || t[0].equals("com.belraria.lunabus")) {
      busMethod(call, t[1], t[2], p);
      return;
    }
    Conn callee = names.get(t[0]);
    if (callee != null) {
      call.callee = callee;
      JSONObject m = new JSONObject();
      m.put("op", "call");
      m.put("id", call.id);
      m.put("uri", uri);
      m.put("category", t[1]);
      m.put("method", t[2]);
      m.put("payload", payload);
      m.put("sender", c.senderName());
      m.put("appId", o.opt("appId"));
      m.put("public", o.optBoolean("public"));
      callee.send(m);
      return;
    }
    StandIn standIn = STAND_INS.get(t[0]);
    if (standIn != null) {
      standIn.answer(t[1], t[2], p, answer -> replyLater(call, answer));
      return;
    }
    reply(call, error("ErrorGenericServiceNotFound", "Service Not Found: " + t[0]));
  }

  /** The hub's own methods. */
  private void busMethod(Call call, String category, String method, JSONObject p) throws JSONException {
    if (category.equals("/signal") && method.equals("addmatch")) {
      call.kind = "addmatch";
      call.category = p.optString("category", "");
      call.method = p.optString("method", "");
      reply(call, "{\"returnValue\":true}");
    } else if (category.equals("/signal") && method.equals("registerServerStatus")) {
      call.kind = "status";
      call.serviceName = p.optString("serviceName", "");
      reply(call, status(call.serviceName, isConnected(call.serviceName)));
    } else {
      reply(call, error("ErrorGenericUnknownMethod", "Unknown Method: " + category + "/" + method));
    }
  }

  private boolean isConnected(String name) {
    return names.containsKey(name) || STAND_INS.containsKey(name);
  }

  private void serverStatus(String name, boolean connected) {
    for (Call call : new ArrayList<Call>(calls.values())) {
      if ("status".equals(call.kind) && name.equals(call.serviceName)) {
        reply(call, status(name, connected));
      }
    }
  }

  private static String status(String name, boolean connected) {
    JSONObject o = new JSONObject();
    try {
      o.put("serviceName", name);
      o.put("connected", connected);
      o.put("returnValue", true);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    return o.toString();
  }

  private static String error(String code, String text) {
    JSONObject o = new JSONObject();
    try {
      o.put("returnValue", false);
      o.put("errorCode", code);
      o.put("errorText", text);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    return o.toString();
  }

  private void reply(Call call, String payload) {
    JSONObject m = new JSONObject();
    try {
      m.put("op", "reply");
      m.put("token", call.token);
      m.put("payload", payload);
      m.put("sender", call.callee != null ? call.callee.senderName() : "com.belraria.bus");
    } catch (JSONException e) {
      // put only fails on a null key
    }
    call.caller.send(m);
    if (!call.subscription) {
      calls.remove(call.id);
    }
  }

  /** A stand-in's reply, unless the call has ended meanwhile. */
  private synchronized void replyLater(Call call, String payload) {
    if (calls.containsKey(call.id)) {
      reply(call, payload);
    }
  }

  /** Ends a call; the callee (if a client) is told. */
  private void cancel(Call call) {
    calls.remove(call.id);
    if (call.callee != null) {
      JSONObject m = new JSONObject();
      try {
        m.put("op", "cancel");
        m.put("id", call.id);
      } catch (JSONException e) {
        // put only fails on a null key
      }
      call.callee.send(m);
    }
  }

  private synchronized void disconnect(Conn c) {
    conns.remove(c);
    for (Call call : new ArrayList<Call>(calls.values())) {
      if (call.caller == c) {
        cancel(call);
      } else if (call.callee == c) {
        calls.remove(call.id);
      }
    }
    if (c.name != null && names.get(c.name) == c) {
      names.remove(c.name);
      serverStatus(c.name, false);
    }
    try {
      c.socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /**
   * "palm://svc/a/b/m" or "luna://svc/a/b/m" gives {svc, "/a/b", "m"}; "palm://svc/m" gives
   * {svc, "/", "m"}.
   */
  static String[] parseUri(String uri) {
    int scheme = uri.indexOf("://");
    String rest = (scheme < 0) ? uri : uri.substring(scheme + 3);
    int slash = rest.indexOf('/');
    if (slash < 0) {
      return new String[] {rest, "/", ""};
    }
    String service = rest.substring(0, slash);
    String path = rest.substring(slash);
    int last = path.lastIndexOf('/');
    String category = (last == 0) ? "/" : path.substring(0, last);
    return new String[] {service, category, path.substring(last + 1)};
  }

  public static void main(String[] args) throws Exception {
    Hub hub = new Hub(Integer.getInteger("hub.port", DEFAULT_PORT)).start();
    System.out.println("hub listening on 127.0.0.1:" + hub.getPort());
    Thread.currentThread().join();
  }
}
