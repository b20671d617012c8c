/*
 * Stand-in for the client side of the platform's send tool: a plain hub connection that sends
 * calls and collects their replies (used by LunaSend and by the job tests).
 */
package stubs.hub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HubClient implements Closeable {

  /** One call: its replies arrive in order. */
  public class Call {
    final long token;
    final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    Call(long token) {
      this.token = token;
    }

    /** The next reply's payload, or null when none came within ms. */
    public String next(long ms) throws InterruptedException {
      return replies.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** The next reply parsed, or null when none came within ms. */
    public JSONObject nextJSON(long ms) throws InterruptedException, JSONException {
      String s = next(ms);
      return (s == null) ? null : new JSONObject(s);
    }

    public void cancel() throws IOException {
      calls.remove(token);
      JSONObject o = new JSONObject();
      try {
        o.put("op", "cancel");
        o.put("token", token);
      } catch (JSONException e) {
        // put only fails on a null key
      }
      send(o);
    }
  }

  private final Socket socket;
  private final Writer out;
  private final Map<Long, Call> calls = new ConcurrentHashMap<Long, Call>();
  private long nextToken = 0;

  public HubClient(int port) throws IOException {
    socket = new Socket("127.0.0.1", port);
    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    Thread reader = new Thread("hub client reader") {
      public void run() {
        read();
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Calls uri with the JSON payload; appId may be null; publicCall sends from the public side. */
  public Call call(String uri, String json, String appId, boolean publicCall) throws IOException {
    Call c;
    JSONObject o = new JSONObject();
    synchronized (this) {
      c = new Call(++nextToken);
    }
    calls.put(c.token, c);
    try {
      o.put("op", "call");
      o.put("token", c.token);
      o.put("uri", uri);
      o.put("payload", json);
      o.put("appId", appId);
      o.put("public", publicCall);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    send(o);
    return c;
  }

  public Call call(String uri, String json) throws IOException {
    return call(uri, json, null, false);
  }

  private void send(JSONObject o) throws IOException {
    synchronized (out) {
      out.write(o.toString());
      out.write('\n');
      out.flush();
    }
  }

  private void read() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        try {
          JSONObject o = new JSONObject(line);
          Call c = calls.get(o.getLong("token"));
          if (c != null && "reply".equals(o.optString("op"))) {
            c.replies.add(o.optString("payload", "{}"));
          }
        } catch (JSONException e) {
          System.err.println("bad line from the hub: " + line);
        }
      }
    } catch (IOException e) {
      // closed
    }
  }

  public void close() throws IOException {
    socket.close();
  }
}
