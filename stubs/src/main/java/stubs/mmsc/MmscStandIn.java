/*
 * Stand-in for a carrier's MMSC and its WAP gateway (the MMS proxy), as the messaging MMS
 * transport talks to them: HTTP/1.1 on a loopback port (system property mmsc.port, default 7493).
 * Proxy-form requests ("GET http://any.host/path") are served like direct ones, so the carrier
 * setting that names this port as the MMS proxy sends every MMS request here, whatever host the
 * URL names.
 *   POST application/vnd.wap.mms-message, an M-Send.req: the message is kept and made
 *        retrievable as an M-Retrieve.conf at /mms/<n> (Message-Type 132, a Message-ID added, the
 *        From set by the MMSC: the sender's address, the device number for an insert-address,
 *        written as address-present token and text); the answer is an M-Send.conf
 *        (Response-Status Ok). When a To address is the device's own number (mmsc.msisdn, default
 *        5550001234, the TIL stand-in's SIM), an M-Notification.ind for it goes to the device as
 *        a WAP push: a tel.wapnotification of the TIL stand-in, written to its control port
 *        (mmsc.tilControlPort, default 5562) as "notify tel.wapnotification ...".
 *   POST of an M-NotifyResp.ind or M-Acknowledge.ind: kept in the log, answered 200.
 *   GET <path>: the PDU kept at that path, or 404.
 * Every POSTed PDU is printed (message type and size) and kept (received()).
 */
package stubs.mmsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MmscStandIn {

  public static final int DEFAULT_PORT = 7493;
  static final String MMS_TYPE = "application/vnd.wap.mms-message";

  // MMS header field codes (with the high bit set, as they appear in a PDU)
  static final int CONTENT_LOCATION = 0x83, CONTENT_TYPE = 0x84, EXPIRY = 0x88, FROM = 0x89,
      MESSAGE_CLASS = 0x8A, MESSAGE_ID = 0x8B, MESSAGE_TYPE = 0x8C, MMS_VERSION = 0x8D, MESSAGE_SIZE = 0x8E,
      RESPONSE_STATUS = 0x92, SENDER_VISIBILITY = 0x94, SUBJECT = 0x96, TO = 0x97, TRANSACTION_ID = 0x98;
  static final int SEND_REQ = 0x80, SEND_CONF = 0x81, NOTIFICATION_IND = 0x82, RETRIEVE_CONF = 0x84;

  private final HttpServer server;
  private final Map<String, byte[]> pdus = new HashMap<String, byte[]>();
  private final List<byte[]> received = new ArrayList<byte[]>();
  private int nextId = 1;
  private String msisdn = System.getProperty("mmsc.msisdn", "5550001234");
  private Consumer<String[]> pusher;

  public MmscStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.createContext("/", this::handle);
  }

  public MmscStandIn start() {
    server.start();
    return this;
  }

  public void close() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Where WAP pushes for the device go: the tokens of one TIL tel.wapnotification line. */
  public void setPusher(Consumer<String[]> pusher) {
    this.pusher = pusher;
  }

  /** The PDUs POSTed so far, oldest first. */
  public synchronized List<byte[]> received() {
    return new ArrayList<byte[]>(received);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      byte[] body = readAll(ex.getRequestBody());
      String path = ex.getRequestURI().getPath();
      if (ex.getRequestMethod().equals("POST") && body.length > 0) {
        List<Header> headers = new ArrayList<Header>();
        parseHeaders(body, headers);
        int type = headers.isEmpty() || headers.get(0).code != MESSAGE_TYPE ? -1 : headers.get(0).value[0] & 0xff;
        System.out.println("MMSC stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": message type " + type + ", "
            + body.length + " bytes");
        synchronized (this) {
          received.add(body);
        }
        if (type == SEND_REQ) {
          answer(ex, 200, sendReq(body, headers, ex.getRequestHeaders().getFirst("Host")));
        } else {
          answer(ex, 200, new byte[0]);
        }
        return;
      }
      byte[] pdu;
      synchronized (this) {
        pdu = pdus.get(path);
      }
      System.out.println("MMSC stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + (pdu == null ? ": none" : ""));
      answer(ex, pdu == null ? 404 : 200, pdu == null ? new byte[0] : pdu);
    } catch (RuntimeException e) {
      e.printStackTrace();
      answer(ex, 400, new byte[0]);
    }
  }

  private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", MMS_TYPE);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Keeps an M-Send.req as an M-Retrieve.conf, pushes it to the device if it is a recipient; the M-Send.conf. */
  private byte[] sendReq(byte[] body, List<Header> headers, String host) throws IOException {
    int id;
    synchronized (this) {
      id = nextId++;
    }
    String path = "/mms/" + id;
    String messageId = "standin-" + id;
    byte[] tid = valueOf(headers, TRANSACTION_ID);
    int bodyStart = 0;
    boolean toDevice = false;
    byte[] from = valueOf(headers, FROM);
    if (from != null) {
      from = address(from.length == 2 && (from[1] & 0xff) == 0x81 ? "+1" + msisdn + "/TYPE=PLMN" : addressText(from));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(MESSAGE_TYPE);
    out.write(RETRIEVE_CONF);
    for (Header h : headers) {
      if (h.code == MESSAGE_TYPE || h.code == SENDER_VISIBILITY) {
        continue;
      }
      if (h.code == CONTENT_TYPE) {
        out.write(MESSAGE_ID);
        out.write(text(messageId));
        bodyStart = h.end;
      }
      if (h.code == TO && digits(h.value).endsWith(msisdn)) {
        toDevice = true;
      }
      out.write(h.code);
      out.write(h.code == FROM ? from : h.value);
    }
    out.write(body, bodyStart, body.length - bodyStart);
    byte[] retrieveConf = out.toByteArray();
    // Kept PDUs are never removed, so a message can still be fetched after the seven-day expiry
    // the notification announces. An MMSC would discard it then.
    synchronized (this) {
      pdus.put(path, retrieveConf);
    }

    if (toDevice) {
      push(id, notificationInd(id, headers, from, retrieveConf.length, "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + path));
    }

    ByteArrayOutputStream sendConf = new ByteArrayOutputStream();
    sendConf.write(MESSAGE_TYPE);
    sendConf.write(SEND_CONF);
    if (tid != null) {
      sendConf.write(TRANSACTION_ID);
      sendConf.write(tid);
    }
    sendConf.write(MMS_VERSION);
    sendConf.write(0x90);
    // The status is always Ok (0x80), whatever the request holds. An MMSC answers a send it cannot
    // take, such as one with no valid recipient, with an error status.
    sendConf.write(RESPONSE_STATUS);
    sendConf.write(0x80);
    sendConf.write(MESSAGE_ID);
    sendConf.write(text(messageId));
    return sendConf.toByteArray();
  }

  /** The M-Notification.ind telling the device that message id waits at location. */
  private static byte[] notificationInd(int id, List<Header> headers, byte[] from, int size, String location) throws IOException {
    ByteArrayOutputStream n = new ByteArrayOutputStream();
    n.write(MESSAGE_TYPE);
    n.write(NOTIFICATION_IND);
    n.write(TRANSACTION_ID);
    n.write(text("standin-notify-" + id));
    n.write(MMS_VERSION);
    n.write(0x90);
    if (from != null) {
      n.write(FROM);
      n.write(from);
    }
    byte[] subject = valueOf(headers, SUBJECT);
    if (subject != null) {
      n.write(SUBJECT);
      n.write(subject);
    }
    n.write(MESSAGE_CLASS);
    n.write(0x80); // personal
    n.write(MESSAGE_SIZE);
    n.write(longInteger(size));
    n.write(EXPIRY); // relative: 7 days
    byte[] week = longInteger(7 * 24 * 3600);
    n.write(week.length + 1);
    n.write(0x81);
    n.write(week);
    n.write(CONTENT_LOCATION);
    n.write(text(location));
    return n.toByteArray();
  }

  /** Wraps a notification into a WAP push (WSP push PDU, SMS port UDH) and hands it to the pusher. */
  private void push(int id, byte[] notification) {
    byte[] udh = { 0x05, 0x04, 0x0b, (byte) 0x84, 0x23, (byte) 0xf0, 0x00, 0x03, (byte) (id & 0x7f), 0x01, 0x01 };
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(id & 0x7f); // transaction id
    pdu.write(0x06); // push
    pdu.write(3); // headers length
    pdu.write(0xbe); // content type application/vnd.wap.mms-message
    pdu.write(0xaf); // X-Wap-Application-Id
    pdu.write(0x84); // 4: the MMS user agent
    pdu.write(notification, 0, notification.length);
    String[] tokens = { "tel.wapnotification", "0", Base64.getEncoder().encodeToString(udh),
        Base64.getEncoder().encodeToString(pdu.toByteArray()), "0", "now" };
    Consumer<String[]> p = pusher;
    if (p != null) {
      p.accept(tokens);
    }
  }

  /** A pusher that writes the line to the TIL stand-in's control port. */
  static Consumer<String[]> tilControl(final int port) {
    return tokens -> {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
        OutputStream out = s.getOutputStream();
        out.write(("notify " + String.join(" ", tokens) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        s.shutdownOutput();
        System.out.println("MMSC stand-in: WAP push to the TIL stand-in: " + new String(readAll(s.getInputStream()), StandardCharsets.UTF_8).trim());
      } catch (IOException e) {
        System.out.println("MMSC stand-in: WAP push failed: " + e.getMessage());
      }
    };
  }

  // ---- PDU headers

  static class Header {
    int code;
    byte[] value;
    int end;
  }

  /** Splits the headers of a PDU, up to and including Content-Type, after which the body starts. */
  static void parseHeaders(byte[] pdu, List<Header> headers) {
    int p = 0;
    while (p < pdu.length) {
      Header h = new Header();
      h.code = pdu[p++] & 0xff;
      int start = p;
      int b = pdu[p] & 0xff;
      if (b <= 30) {
        p += 1 + b;
      } else if (b == 31) {
        p++;
        long len = 0;
        int c;
        do {
          c = pdu[p++] & 0xff;
          len = (len << 7) | (c & 0x7f);
        } while ((c & 0x80) != 0);
        p += (int) len;
      } else if (b < 128) {
        while (pdu[p] != 0) {
          p++;
        }
        p++;
      } else {
        p++;
      }
      h.value = java.util.Arrays.copyOfRange(pdu, start, p);
      h.end = p;
      headers.add(h);
      if (h.code == CONTENT_TYPE) {
        return;
      }
    }
  }

  static byte[] valueOf(List<Header> headers, int code) {
    for (Header h : headers) {
      if (h.code == code) {
        return h.value;
      }
    }
    return null;
  }

  private static String digits(byte[] value) {
    StringBuilder sb = new StringBuilder();
    for (byte b : value) {
      if (b >= '0' && b <= '9') {
        sb.append((char) b);
      } else if (b == '/') {
        break;
      }
    }
    return sb.toString();
  }

  private static byte[] text(String s) {
    byte[] t = s.getBytes(StandardCharsets.UTF_8);
    byte[] v = new byte[t.length + 1];
    System.arraycopy(t, 0, v, 0, t.length);
    return v;
  }

  /** The address text that ends a From value (after its lengths, token and charset). */
  private static String addressText(byte[] value) {
    int start = value.length - 1;
    while (start > 0 && value[start - 1] >= 0x20) {
      start--;
    }
    return new String(value, start, value.length - 1 - start, StandardCharsets.UTF_8);
  }

  /** An address-present From value. */
  private static byte[] address(String s) {
    byte[] t = text(s);
    byte[] v = new byte[t.length + 2];
    v[0] = (byte) (t.length + 1);
    v[1] = (byte) 0x80;
    System.arraycopy(t, 0, v, 2, t.length);
    return v;
  }

  private static byte[] longInteger(long n) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int shift = 56; shift >= 0; shift -= 8) {
      int octet = (int) (n >>> shift) & 0xff;
      if (octet != 0 || b.size() > 0 || shift == 0) {
        b.write(octet);
      }
    }
    byte[] octets = b.toByteArray();
    byte[] v = new byte[octets.length + 1];
    v[0] = (byte) octets.length;
    System.arraycopy(octets, 0, v, 1, octets.length);
    return v;
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) {
      b.write(buf, 0, n);
    }
    return b.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    MmscStandIn mmsc = new MmscStandIn(Integer.getInteger("mmsc.port", DEFAULT_PORT)).start();
    mmsc.setPusher(tilControl(Integer.getInteger("mmsc.tilControlPort", 5562)));
    System.out.println("MMSC stand-in listening on 127.0.0.1:" + mmsc.getPort());
    Thread.currentThread().join();
  }
}
