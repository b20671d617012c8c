/*
 * Stand-in for the platform's keys service (com.belraria.keys: the headset button and the media
 * keys) and audio service (com.belraria.audio: calls taking the audio), as their status
 * subscriptions: one instance per bus name on the hub stand-in (hub.port) answers each status call
 * (/headset/status, /media/status) {"returnValue":true} and keeps the subscriptions. The control
 * port (keys.controlPort, default 5565; one command per line, answered "ok <subscriptions reached>")
 * sends them an event:
 *   headset <single_click|double_click|hold>       keys /headset: {"key":"headset_button","state":...}
 *   media <next|prev|play|pause|stop>              keys /media: {"key":...,"state":"down"}, then "up"
 *   audio <call:incoming|call:dialing|call:disconnected>     audio /media: {"event":...}
 */
package stubs.keys;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KeysStandIn extends LunaServiceThread {

  static final Map<String, KeysStandIn> BY_NAME = new ConcurrentHashMap<String, KeysStandIn>();

  @Override
  public void setServiceName(String name) {
    super.setServiceName(name);
    BY_NAME.put(name, this);
  }

  @Override
  protected void init() {
    super.init();
    registerCategory("/headset", this);
    registerCategory("/media", this);
  }

  public void status(ServiceMessage m) throws LSException {
    m.respondTrue();
  }

  /** One control command; see the comment at the top. */
  public static String control(String line) throws JSONException, LSException {
    String[] w = line.trim().split("\\s+");
    JSONObject e = new JSONObject();
    if (w.length == 2 && w[0].equals("headset")) {
      return "ok " + push("com.belraria.keys", "/headset", e.put("key", "headset_button").put("state", w[1]));
    } else if (w.length == 2 && w[0].equals("media")) {
      push("com.belraria.keys", "/media", e.put("key", w[1]).put("state", "down"));
      return "ok " + push("com.belraria.keys", "/media", e.put("state", "up"));
    } else if (w.length == 2 && w[0].equals("audio")) {
      return "ok " + push("com.belraria.audio", "/media", e.put("event", w[1]));
    }
    return "error unknown control command: " + line;
  }

  private static int push(String name, String category, JSONObject event) throws LSException {
    int n = 0;
    for (ServiceMessage m : BY_NAME.get(name).getSubscribedMessages()) {
      if (m.getCategory().equals(category)) {
        m.respond(event.toString());
        n++;
      }
    }
    return n;
  }

  public static void main(String[] args) throws Exception {
    for (String name : new String[] { "com.belraria.keys", "com.belraria.audio" }) {
      KeysStandIn s = new KeysStandIn();
      s.setServiceName(name);
      s.start();
    }
    ServerSocket server = new ServerSocket(Integer.getInteger("keys.controlPort", 5565), 50, InetAddress.getLoopbackAddress());
    System.out.println("keys and audio stand-in on the bus, control port " + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> {
        try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
          for (String line; (line = in.readLine()) != null;) {
            out.println(control(line));
          }
        } catch (Exception x) {
          System.out.println("keys stand-in control: " + x);
        }
      }).start();
    }
  }
}
