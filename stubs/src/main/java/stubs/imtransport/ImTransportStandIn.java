/*
 * Stand-in for a native IM transport service, the per-account-type program on the bus that
 * carries an IM protocol for messaging (its bus name is the dbusAddress of the account type's IM
 * service). It joins the hub stand-in (hub.port) under the name imtransport.name (default
 * com.belraria.imtransport) and keeps a plain session per serviceName/username:
 *   login {serviceName,username,password,subscribe}  {returnValue,serviceName,username,
 *         connectionStatus:"online"}; a password of "wrong" is refused (returnValue false)
 *   logout {serviceName,username}                     {returnValue,serviceName,username}
 *   getBuddyList {serviceName,username,subscribe}     the full list: {fullBuddyList:true, buddies:[{buddyUsername,
 *         displayName, groupName, availability 0, customMessage, avatarLocation}]}; the buddies are
 *         imtransport.buddies (comma separated, default "friend")
 *   registerForIncomingMessages {subscribe}           no answer but the messages: each message sent
 *         to a buddy comes back from it: {returnValue,serviceName,username,usernameFrom,messageText}
 *   sendMessage {serviceName,username,usernameTo,messageText}    {returnValue:true}
 *   setMyAvailability {availability}, setMyCustomMessage {customMessage}  {returnValue,serviceName,username} with
 *         the availability / customMessage set
 *   deviceConnectionClosed                            {returnValue,serviceName,username}
 */
package stubs.imtransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImTransportStandIn {

  private final Socket socket;
  private final OutputStream out;
  private final String[] buddies = System.getProperty("imtransport.buddies", "friend").split(",");
  private final Set<String> online = new HashSet<String>();
  private final List<Long> incomingSubscriptions = new ArrayList<Long>();

  public ImTransportStandIn(int hubPort, String name) throws IOException {
    socket = new Socket(InetAddress.getLoopbackAddress(), hubPort);
    out = socket.getOutputStream();
    send(new JSONObject(), "register", "name", name);
    Thread t = new Thread("imtransport " + name) {
      public void run() {
        serve();
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException {
    socket.close();
  }

  private void serve() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        try {
          JSONObject o = new JSONObject(line);
          if (o.getString("op").equals("call")) {
            call(o.getLong("id"), o.getString("method"), new JSONObject(o.optString("payload", "{}")));
          } else if (o.getString("op").equals("cancel")) {
            synchronized (this) {
              incomingSubscriptions.remove(Long.valueOf(o.getLong("id")));
            }
          }
        } catch (JSONException e) {
          System.out.println("IM transport stand-in: bad line: " + line);
        }
      }
    } catch (IOException e) {
      // closed
    }
  }

  private synchronized void call(long id, String method, JSONObject p) throws JSONException, IOException {
    String service = p.optString("serviceName");
    String user = p.optString("username");
    JSONObject r = new JSONObject().put("returnValue", true).put("serviceName", service).put("username", user);
    if (method.equals("login")) {
      if (p.optString("password").equals("wrong")) {
        reply(id, r.put("returnValue", false).put("errorCode", "AcctMgr_Bad_Authentication")
            .put("errorText", "wrong password"));
        return;
      }
      online.add(service + "/" + user);
      reply(id, r.put("connectionStatus", "online").put("connectionType", p.optString("connectionType")));
    } else if (method.equals("logout")) {
      online.remove(service + "/" + user);
      reply(id, r);
    } else if (method.equals("getBuddyList")) {
      JSONArray list = new JSONArray();
      for (String buddy : buddies) {
        list.put(new JSONObject().put("buddyUsername", buddy).put("displayName", buddy).put("groupName", "Buddies")
            .put("availability", 0).put("customMessage", "").put("avatarLocation", ""));
      }
      reply(id, r.put("fullBuddyList", true).put("buddies", list));
    } else if (method.equals("registerForIncomingMessages")) {
      incomingSubscriptions.add(id); // answered only by the messages
    } else if (method.equals("sendMessage")) {
      reply(id, r);
      JSONObject echo = new JSONObject().put("returnValue", true).put("serviceName", service).put("username", user)
          .put("usernameFrom", p.optString("usernameTo")).put("messageText", p.optString("messageText"));
      for (Long sub : incomingSubscriptions) {
        reply(sub, echo);
      }
    } else if (method.equals("setMyAvailability")) {
      reply(id, r.put("availability", p.optInt("availability")));
    } else if (method.equals("setMyCustomMessage")) {
      reply(id, r.put("customMessage", p.optString("customMessage")));
    } else {
      reply(id, r);
    }
  }

  private void reply(long id, JSONObject payload) throws JSONException, IOException {
    send(new JSONObject().put("id", id), "reply", "payload", payload.toString());
  }

  private void send(JSONObject o, String op, String key, String value) throws IOException {
    try {
      o.put("op", op).put(key, value);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    synchronized (out) {
      out.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
  }

  public static void main(String[] args) throws Exception {
    new ImTransportStandIn(Integer.getInteger("hub.port", stubs.hub.Hub.DEFAULT_PORT), System.getProperty("imtransport.name", "com.belraria.imtransport"));
    System.out.println("IM transport stand-in on the bus");
    Thread.currentThread().join();
  }
}
