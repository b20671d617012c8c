package com.belraria.luna.service;

import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorMessage;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service on the bus.<br/>
 * When the thread runs it connects to the hub (127.0.0.1, port from the system property "hub.port"),
 * registers its service name and then runs the MessageThread loop. The link is one JSON object per
 * line (see stubs.hub.Hub): incoming calls become ServiceMessages on the queue (category = the uri
 * path without its last segment, method = the last segment), and replies to the calls this service
 * sends become ServiceMessages posted at the callback category/method.
 */
public abstract class LunaServiceThread extends MessageThread {

  /** Marks a handler that callers on the public side of the bus may call. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface PublicMethod {
  }

  /** Marks a handler only callers on the private side of the bus may call (the default). */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface PrivateMethod {
  }

  /**
   * Receives the replies of a sendMessageWithCallback call on a thread of its own (not the service
   * queue), so the sending thread may block until the reply came. By default the reply is posted
   * to the queue at callbackCategory/callbackMethod; subscription keeps it for further replies.
   */
  public class MethodCallback {
    protected String callbackCategory;
    protected String callbackMethod;
    protected boolean subscription;

    public MethodCallback(String callbackCategory, String callbackMethod, boolean subscription) {
      this.callbackCategory = callbackCategory;
      this.callbackMethod = callbackMethod;
      this.subscription = subscription;
    }

    public void executeCallback(Message<String> message) {
      if (callbackMethod != null) {
        message.setCategory(callbackCategory == null ? Message.CATEGORY_ROOT : callbackCategory);
        message.setMethod(callbackMethod);
        postMessage(message);
      }
    }
  }

  /**
   * Calls go to the hub on this loopback address; the port comes from the system property
   * "hub.port".
   */
  public static final String HUB_HOST = "127.0.0.1";
  public static final int HUB_DEFAULT_PORT = 7470;
  static final String BUS_SIGNAL_ADDMATCH = "palm://com.belraria.bus/signal/addmatch";

  /**
   * Static, so tokens are unique across every service in this VM. They start at 1, so 0 is never a
   * token.
   */
  private static final AtomicLong tokens = new AtomicLong();

  private String serviceName;

  /**
   * Guards socket, out, registered and serviceName. Every hub write runs under it, so lines from
   * different threads never mix.
   */
  private final Object hubLock = new Object();
  private Socket socket;
  private Writer out;
  private boolean registered;
  private ExecutorService callbackThread;

  /** A call this service sent that still expects replies. */
  private static class Pending {
    String category;
    String method;
    MethodCallback callback;
    boolean subscription;
  }

  /** Tells the service queue that a caller cancelled (or went away). */
  private static class CancelNotice extends SimpleMessage<ServiceMessage> {
  }

  /** Sent calls, by token. */
  private final Map<Long, Pending> pending = new ConcurrentHashMap<Long, Pending>();
  /** Received calls not answered yet, and subscriptions not cancelled yet, by hub call id. */
  private final Map<Long, ServiceMessage> live = new ConcurrentHashMap<Long, ServiceMessage>();
  private final List<ServiceMessage> subscribed = new CopyOnWriteArrayList<ServiceMessage>();

  public LunaServiceThread() {
    super();
  }

  public LunaServiceThread(String serviceName) {
    super();
    this.serviceName = serviceName;
  }

  /** Sets the bus name; registered with the hub when the thread runs (or at once if linked). */
  public void setServiceName(String serviceName) {
    synchronized (hubLock) {
      this.serviceName = serviceName;
      // Hub registration belongs to a name and a link, so a new name has to be registered again.
      registered = false;
      // Without a link, run() registers the name later. With one, the new name goes out at once.
      if (out != null) {
        connect();
      }
    }
  }

  @Override
  public void run() {
    synchronized (hubLock) {
      // Connects before the queue loop starts, so the name is registered before any handler runs.
      // A failure is only warned; every send tries to connect again.
      connect();
    }
    super.run();
  }

  //----------------------------------------------------------------------------
  // Being called
  //----------------------------------------------------------------------------

  @Override
  protected boolean handleMessage(Message<?> message) {
    if (message instanceof CancelNotice) {
      cancelMessage(((CancelNotice) message).getPayload());
      return true;
    }
    if (message instanceof ServiceMessage) {
      ServiceMessage m = (ServiceMessage) message;
      // Only calls that came through this service and are still live are kept. A call cancelled
      // before it was handled is no longer in live, so it is never added. Equality is identity, so
      // contains() only skips the same message object.
      if (m.subscription && m.route == this && live.containsKey(m.callId) && !subscribed.contains(m)) {
        subscribed.add(m);
      }
    }
    return super.handleMessage(message);
  }

  /**
   * Called on the service thread when a caller cancels a call or disconnects; overrides clean up
   * and then call super, which drops the message from getSubscribedMessages().
   */
  protected void cancelMessage(ServiceMessage message) {
    subscribed.remove(message);
    // Harmless when a hub cancel already removed it.
    live.remove(message.callId);
  }

  /** The subscription calls this service holds (a copy). */
  public ArrayList<ServiceMessage> getSubscribedMessages() {
    return new ArrayList<ServiceMessage>(subscribed);
  }

  /** True when the payload has "subscribe":true (or "true"). */
  public Boolean isSubscription(ServiceMessage message) {
    try {
      // optBoolean accepts true or the string "true". A payload that is not valid JSON counts as
      // no subscription.
      return Boolean.valueOf(message.getJSONPayload().optBoolean("subscribe"));
    } catch (JSONException e) {
      return Boolean.FALSE;
    }
  }

  /** Only @PublicMethod handlers are public. */
  @Override
  protected boolean checkAccessPrivileges(Method method) {
    return method.isAnnotationPresent(PublicMethod.class);
  }

  /** A call from the public side of the bus may reach public handlers only. */
  @Override
  protected ErrorMessage checkSecurityPolicy(Message<?> message, ServiceMethod method) {
    if ((message instanceof ServiceMessage) && ((ServiceMessage) message).publicCall &&
        (method != null) && !method.isPublicMethod()) {
      return ErrorMessage.permissionDenied;
    }
    return null;
  }

  /** Sends a reply to a call this service received; a plain call takes one reply. */
  boolean reply(ServiceMessage message, String json) throws LSException {
    if (!message.subscription) {
      // A plain call is dropped from live before its reply, so a later hub cancel finds nothing
      // and posts no CancelNotice. A subscription stays live until it is cancelled.
      live.remove(message.callId);
    }
    JSONObject o = new JSONObject();
    try {
      o.put("op", "reply");
      o.put("id", message.callId);
      // The payload travels as a JSON string, not as a nested object. A null payload is sent as
      // "{}".
      o.put("payload", json == null ? "{}" : json);
    } catch (JSONException e) {
      throw new LSException("bad reply", e);
    }
    // send() reconnects first if the link was lost.
    if (!send(o)) {
      throw new LSException("no hub link: reply to " + message.getMethod() + " not sent");
    }
    return true;
  }

  //----------------------------------------------------------------------------
  // Calling others
  //----------------------------------------------------------------------------

  /** Calls uri; replies come to callbackMethod in category "/". A null or empty method: no replies. */
  public MessageReceipt sendMessage(String uri, String json, String callbackMethod) {
    return sendMessage(uri, json, Message.CATEGORY_ROOT, callbackMethod);
  }

  public MessageReceipt sendMessage(String uri, String json, String callbackCategory, String callbackMethod) {
    Pending p = null;
    // Without a callback method no Pending is kept, so fromHub drops any reply to this call.
    if ((callbackMethod != null) && (callbackMethod.length() > 0)) {
      p = new Pending();
      p.category = (callbackCategory == null) ? Message.CATEGORY_ROOT : callbackCategory;
      p.method = callbackMethod;
      // A subscribing call keeps its Pending for every reply until the receipt is cancelled.
      p.subscription = subscribes(json);
    }
    return call(uri, json, p);
  }

  /** Calls uri; each reply goes to callback.executeCallback on the callback thread. */
  public MessageReceipt sendMessageWithCallback(String uri, String json, MethodCallback callback) {
    Pending p = new Pending();
    p.callback = callback;
    p.subscription = callback.subscription || subscribes(json);
    return call(uri, json, p);
  }

  /** Subscribes to a signal (hub addmatch); each signal comes to cbCategory/cbMethod. */
  public MessageReceipt registerForSignal(String category, String method, String cbCategory, String cbMethod) {
    JSONObject o = new JSONObject();
    try {
      o.put("category", category);
      o.put("method", method);
      // Marks the addmatch as a subscription, so its Pending stays for every signal and is not
      // dropped after the first one.
      o.put("subscribe", true);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    return sendMessage(BUS_SIGNAL_ADDMATCH, o.toString(), cbCategory, cbMethod);
  }

  /** Emits a signal: uri path without the last segment is its category, the last segment its method. */
  public void sendSignal(String uri, String json) throws LSException {
    JSONObject o = new JSONObject();
    try {
      o.put("op", "signal");
      o.put("uri", uri);
      o.put("payload", json == null ? "{}" : json);
    } catch (JSONException e) {
      throw new LSException("bad signal", e);
    }
    if (!send(o)) {
      throw new LSException("no hub link: signal " + uri + " not sent");
    }
  }

  private MessageReceipt call(String uri, String json, Pending p) {
    // Stored before the call is written, because the reader thread may get the reply before send()
    // returns.
    long token = tokens.incrementAndGet();
    if (p != null) {
      pending.put(token, p);
    }
    JSONObject o = new JSONObject();
    try {
      o.put("op", "call");
      o.put("token", token);
      o.put("uri", uri);
      o.put("payload", json == null ? "{}" : json);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    if (!send(o)) {
      // A failed send leaves no Pending behind. The receipt is still returned, and cancelling it
      // only tries to send a cancel.
      pending.remove(token);
      warn("no hub link: call to " + uri + " not sent");
    }
    return new MessageReceipt(this, token);
  }

  void cancelCall(long token) {
    // Removed before the cancel goes out, so replies already in flight are dropped.
    pending.remove(token);
    JSONObject o = new JSONObject();
    try {
      o.put("op", "cancel");
      o.put("token", token);
    } catch (JSONException e) {
      // put only fails on a null key
    }
    // When there is no link the cancel is lost, but local replies already stop.
    send(o);
  }

  private static boolean subscribes(String json) {
    try {
      return (json != null) && new JSONObject(json).optBoolean("subscribe");
    } catch (JSONException e) {
      return false;
    }
  }

  //----------------------------------------------------------------------------
  // The hub link
  //----------------------------------------------------------------------------

  /** Opens the link if needed and registers the name; call with hubLock held. */
  private boolean connect() {
    if (out == null) {
      try {
        // Integer.getInteger falls back to 7470 when the property is missing or not a number.
        final Socket s = new Socket(HUB_HOST, Integer.getInteger("hub.port", HUB_DEFAULT_PORT));
        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        socket = s;
        registered = false;
        // The reader holds its own socket rather than the field. That way it closes only its own
        // link later, never a newer one.
        Thread reader = new Thread(getName() + " hub reader") {
          public void run() {
            readHub(s);
          }
        };
        // Daemon, so a waiting reader never keeps the VM alive.
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        warn("cannot reach the hub at " + HUB_HOST + ":" + Integer.getInteger("hub.port", HUB_DEFAULT_PORT) + ": " + e);
        return false;
      }
    }
    if (!registered && (serviceName != null)) {
      JSONObject o = new JSONObject();
      try {
        o.put("op", "register");
        o.put("name", serviceName);
      } catch (JSONException e) {
        // put only fails on a null key
      }
      // Counts as registered only when the write succeeded. A failed write closes the link, and
      // the next send tries again.
      registered = write(o);
    }
    // out is null here when the register write failed, because write() closes the link.
    return out != null;
  }

  private boolean send(JSONObject o) {
    synchronized (hubLock) {
      return connect() && write(o);
    }
  }

  /** Writes one line; call with hubLock held. */
  private boolean write(JSONObject o) {
    try {
      out.write(o.toString());
      out.write('\n');
      // The hub reads one object per line. Flushing makes each line go out at once.
      out.flush();
      return true;
    } catch (IOException e) {
      warn("hub link lost: " + e);
      // closeLink takes hubLock again. That is fine because the caller already holds it and the
      // lock is reentrant.
      closeLink(socket);
      return false;
    }
  }

  private void closeLink(Socket s) {
    synchronized (hubLock) {
      // A reader of an old socket must not clear a newer link that has replaced it.
      if (socket == s) {
        out = null;
        socket = null;
        registered = false;
      }
    }
    try {
      s.close();
    } catch (IOException e) {
      // already closed
    }
  }

  private void readHub(Socket s) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        try {
          // A bad line is warned and skipped, and reading goes on. This includes lines that lack a
          // required field.
          fromHub(new JSONObject(line));
        } catch (JSONException e) {
          warn("bad line from the hub: " + line);
        }
      }
    } catch (IOException e) {
      // link closed
    }
    // Once the stream ends, the link is dropped. The next send opens a new one.
    closeLink(s);
  }

  private void fromHub(JSONObject o) throws JSONException {
    String op = o.getString("op");
    if (op.equals("call")) {
      ServiceMessage m = new ServiceMessage();
      m.callId = o.getLong("id");
      m.setId(String.valueOf(m.callId));
      m.setCategory(o.getString("category"));
      m.setMethod(o.getString("method"));
      m.setPayload(o.optString("payload", "{}"));
      m.senderName = o.optString("sender", null);
      m.applicationID = o.optString("appId", null);
      m.publicCall = o.optBoolean("public");
      m.route = this;
      m.subscription = isSubscription(m).booleanValue();
      // Put into live before posting, so a cancel that arrives right away still finds the call.
      live.put(m.callId, m);
      postMessage(m);
    } else if (op.equals("reply")) {
      long token = o.getLong("token");
      final Pending p = pending.get(token);
      // Unknown tokens belong to cancelled calls or calls without a callback, and are dropped.
      if (p == null) {
        return;
      }
      if (!p.subscription) {
        // A plain call takes one reply. Later replies with this token are dropped.
        pending.remove(token);
      }
      final ServiceMessage r = new ServiceMessage();
      r.setPayload(o.optString("payload", "{}"));
      r.responseToken = token;
      r.senderName = o.optString("sender", null);
      if (p.callback != null) {
        // The reader thread never waits on a callback, so the service thread can block for a
        // reply. One thread keeps the replies in arrival order.
        callbackThread().execute(new Runnable() {
          public void run() {
            p.callback.executeCallback(r);
          }
        });
      } else {
        r.setCategory(p.category);
        r.setMethod(p.method);
        postMessage(r);
      }
    } else if (op.equals("cancel")) {
      // Removing the call means a second cancel for the same id posts nothing.
      ServiceMessage m = live.remove(o.getLong("id"));
      if (m != null) {
        CancelNotice n = new CancelNotice();
        n.setPayload(m);
        postMessage(n);
      }
    }
  }

  /**
   * Synchronized, so only one executor is ever created. It runs callbacks for every call this
   * service makes.
   */
  private synchronized ExecutorService callbackThread() {
    if (callbackThread == null) {
      callbackThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, getName() + " callbacks");
        t.setDaemon(true);
        return t;
      });
    }
    return callbackThread;
  }

  private void warn(String s) {
    if (logger != null) {
      logger.warning(s);
    } else {
      System.err.println(getName() + ": " + s);
    }
  }
}
