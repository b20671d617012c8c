/*
 * Stand-in for the app catalog (app discovery) SOAP server that 017_findapps talks to. One plain
 * HTTP server on loopback (system property "appcatalog.port", default 7480) speaking SOAP 1.1:
 * any POST is a call; the operation is the first element of the Body. It answers
 *   getMyEndpoint                      the URL of this server's endpoint
 *   getAppList(tagName, searchString, startPosition, count, filterCriterion, sortCriterion, <locale>)
 *                                      {totalCount, appSummaries[{id,title,summary,appIcon,lastModifiedTime,averageRating}]}
 *   getAppDetail(accountTokenInfo{deviceId,email,token,carrier}, appEntryId, <locale>)
 *                                      the app's details; nil for an unknown id; a fault for an empty token
 *   getUserComments(appEntryId, startPosition, count)   the app's ratings (count -1: all)
 * from a small fixed catalog. Faults are SOAP 1.1 Faults with status 500 and faultstring "code,message".
 * Point FindAppsService at it with -Dfindapps.webservice.url=http://127.0.0.1:7480/appdiscoveryws/services/ws
 */
package stubs.appcatalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AppCatalogServer {

  public static final int DEFAULT_PORT = 7480;
  static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  static final String PRIMA_NS = "http://webservice.appdiscovery.prima.belraria.com";
  static final String ENDPOINT_PATH = "/appdiscoveryws/services/AppDiscoveryEndpoint";

  /** One catalog entry: its fields in the order they are sent. */
  static class App {
    final Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
    final List<Map<String, String>> ratings = new ArrayList<Map<String, String>>();

    App(String id, String title, String summary, String description, String creator, String tags,
        String lastModified, String averageRating) {
      fields.put("id", id);
      fields.put("title", title);
      fields.put("summary", summary);
      fields.put("description", description);
      fields.put("creator", creator);
      fields.put("appLocation", "http://127.0.0.1/apps/" + id + ".ipk");
      fields.put("averageRating", averageRating);
      fields.put("userRating", "0");
      fields.put("creationTime", "2009-01-15T09:00:00Z");
      fields.put("lastModifiedTime", lastModified);
      fields.put("cntRating", "0");
      fields.put("cntComments", "0");
      fields.put("tagString", tags);
      fields.put("cntDownloads", "120");
      fields.put("locale", "en_US");
      fields.put("appIcon", Base64.getEncoder().encodeToString(("icon-" + id).getBytes()));
      fields.put("homeURL", "http://127.0.0.1/apps/" + id);
      fields.put("version", "1.0.0");
      fields.put("appSize", "20480");
    }

    App rating(String id, String creator, String score, String comment, String time) {
      Map<String, String> r = new java.util.LinkedHashMap<String, String>();
      r.put("creationtime", time);
      r.put("creator", creator);
      r.put("score", score);
      r.put("comment", comment);
      r.put("id", id);
      r.put("accountId", "acct-" + creator);
      r.put("locale", "en_US");
      r.put("isAnonymous", "false");
      r.put("isInappropriate", "false");
      ratings.add(r);
      fields.put("cntRating", String.valueOf(ratings.size()));
      fields.put("cntComments", String.valueOf(ratings.size()));
      return this;
    }
  }

  final List<App> catalog = new ArrayList<App>();
  private final HttpServer server;

  public AppCatalogServer(int port) throws IOException {
    catalog.add(new App("1001", "Weather Now", "Forecasts for your city", "Hourly and five-day forecasts.",
        "Belraria", "weather,news", "2009-06-01T10:00:00Z", "4.5")
        .rating("r1", "ann", "5", "Accurate & quick", "2009-06-02T08:30:00.250Z")
        .rating("r2", "bob", "4", "Nice widgets", "2009-06-03T12:00:00-07:00"));
    catalog.add(new App("1002", "Tip Calculator", "Split the bill", "Tips and shares for any group.",
        "Numbers Inc", "utilities", "2009-05-20T16:45:00Z", "3.0")
        .rating("r3", "cy", "3", "Does the job", "2009-05-21T10:00:00Z"));
    catalog.add(new App("1003", "Sudoku Classic", "Number puzzles", "Hundreds of puzzles in four levels.",
        "Puzzle Works", "games", "2009-07-04T20:00:00Z", "4.0"));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public AppCatalogServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The published locator URL (what FindAppsService is pointed at). */
  public String getUrl() {
    return "http://127.0.0.1:" + getPort() + "/appdiscoveryws/services/ws";
  }

  private void handle(HttpExchange ex) throws IOException {
    int status = 200;
    byte[] answer;
    try {
      Map<String, Object> args = new HashMap<String, Object>();
      String op = readRequest(ex.getRequestBody(), args);
      answer = answer(op, args);
    } catch (Fault f) {
      status = 500;
      answer = fault(f.code, f.getMessage());
    } catch (XmlPullParserException e) {
      status = 500;
      answer = fault("Client", "bad request: " + e.getMessage());
    }
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    ex.sendResponseHeaders(status, answer.length);
    OutputStream os = ex.getResponseBody();
    os.write(answer);
    os.close();
  }

  static class Fault extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;

    Fault(String code, String faultString) {
      super(faultString);
      this.code = code;
    }
  }

  /** Reads the operation name and its arguments (text, or a map for a complex argument). */
  static String readRequest(InputStream in, Map<String, Object> args) throws IOException, XmlPullParserException {
    XmlPullParser p = new KXmlParser();
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    p.setInput(in, null);
    while (p.next() != XmlPullParser.END_DOCUMENT) {
      if (p.getEventType() == XmlPullParser.START_TAG && ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
        p.nextTag();
        String op = p.getName();
        readChildren(p, args);
        return op;
      }
    }
    throw new XmlPullParserException("no SOAP Body");
  }

  private static void readChildren(XmlPullParser p, Map<String, Object> into) throws IOException, XmlPullParserException {
    while (p.nextTag() == XmlPullParser.START_TAG) {
      String name = p.getName();
      boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
      StringBuilder text = new StringBuilder();
      Map<String, Object> complex = null;
      int event;
      while ((event = p.next()) != XmlPullParser.END_TAG) {
        if (event == XmlPullParser.TEXT) {
          text.append(p.getText());
        } else if (event == XmlPullParser.START_TAG) {
          if (complex == null) {
            complex = new HashMap<String, Object>();
          }
          String child = p.getName();
          complex.put(child, p.nextText());
        }
      }
      into.put(name, nil ? null : (complex != null ? complex : text.toString()));
    }
  }

  private byte[] answer(String op, Map<String, Object> args) throws IOException, Fault {
    if (op.equals("getMyEndpoint")) {
      return response(op, w -> text(w, "getMyEndpointReturn", "http://127.0.0.1:" + getPort() + ENDPOINT_PATH));
    } else if (op.equals("getAppList")) {
      String tag = str(args, "tagName").toLowerCase(Locale.US);
      String search = str(args, "searchString").toLowerCase(Locale.US);
      List<App> found = new ArrayList<App>();
      for (App app : catalog) {
        if ((tag.length() == 0 || app.fields.get("tagString").contains(tag)) && (search.length() == 0
            || app.fields.get("title").toLowerCase(Locale.US).contains(search)
            || app.fields.get("summary").toLowerCase(Locale.US).contains(search))) {
          found.add(app);
        }
      }
      if ("DATE_DESC".equals(args.get("sortCriterion"))) {
        Collections.sort(found, (a, b) -> b.fields.get("lastModifiedTime").compareTo(a.fields.get("lastModifiedTime")));
      }
      final List<App> page = window(found, num(args, "startPosition"), num(args, "count"));
      final int total = found.size();
      return response(op, w -> {
        w.startTag("", "getAppListReturn");
        text(w, "totalCount", String.valueOf(total));
        w.startTag("", "appSummaries");
        for (App app : page) {
          w.startTag("", "item");
          for (String f : new String[] {"id", "title", "summary", "appIcon", "lastModifiedTime", "averageRating"}) {
            text(w, f, app.fields.get(f));
          }
          w.endTag("", "item");
        }
        w.endTag("", "appSummaries");
        w.endTag("", "getAppListReturn");
      });
    } else if (op.equals("getAppDetail")) {
      Object account = args.get("accountTokenInfo");
      if (!(account instanceof Map) || str((Map<?, ?>) account, "token").length() == 0) {
        throw new Fault("Server", "DISC0050,No valid account token");
      }
      final App app = find(str(args, "appEntryId"));
      return response(op, w -> {
        w.startTag("", "getAppDetailReturn");
        if (app == null) {
          w.attribute(XSI, "nil", "true");
        } else {
          for (Map.Entry<String, String> f : app.fields.entrySet()) {
            if (f.getKey().equals("appIcon")) {
              for (String image : new String[] {"appScaledImage1", "appScaledImage2", "appScaledImage3", "appImage"}) {
                text(w, image, f.getValue());
              }
            } else {
              text(w, f.getKey(), f.getValue());
            }
          }
        }
        w.endTag("", "getAppDetailReturn");
      });
    } else if (op.equals("getUserComments")) {
      App app = find(str(args, "appEntryId"));
      if (app == null) {
        throw new Fault("Server", "DISC0040,No such application: " + str(args, "appEntryId"));
      }
      final List<Map<String, String>> page = window(app.ratings, num(args, "startPosition"), num(args, "count"));
      return response(op, w -> {
        w.startTag("", "getUserCommentsReturn");
        for (Map<String, String> r : page) {
          w.startTag("", "item");
          for (Map.Entry<String, String> f : r.entrySet()) {
            text(w, f.getKey(), f.getValue());
          }
          w.endTag("", "item");
        }
        w.endTag("", "getUserCommentsReturn");
      });
    }
    throw new Fault("Client", "DISC0001,Unknown operation: " + op);
  }

  private App find(String id) {
    for (App app : catalog) {
      if (app.fields.get("id").equals(id)) {
        return app;
      }
    }
    return null;
  }

  /** Items from start on, count of them (all for a count below 1). */
  private static <T> List<T> window(List<T> all, long start, long count) {
    int from = (int) Math.min(Math.max(start, 0), all.size());
    int to = (count < 1) ? all.size() : (int) Math.min(all.size(), from + count);
    return new ArrayList<T>(all.subList(from, to));
  }

  private static String str(Map<?, ?> args, String name) {
    Object v = args.get(name);
    return (v instanceof String) ? ((String) v).trim() : "";
  }

  private static long num(Map<?, ?> args, String name) {
    try {
      return Long.parseLong(str(args, name));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  interface Body {
    void write(XmlSerializer w) throws IOException;
  }

  private static void text(XmlSerializer w, String name, String value) throws IOException {
    w.startTag("", name);
    w.text(value);
    w.endTag("", name);
  }

  private static byte[] response(String op, Body body) throws IOException {
    return envelope(w -> {
      w.setPrefix("ns1", PRIMA_NS);
      w.startTag(PRIMA_NS, op + "Response");
      body.write(w);
      w.endTag(PRIMA_NS, op + "Response");
    });
  }

  static byte[] fault(String code, String faultString) {
    try {
      return envelope(w -> {
        w.startTag(ENV, "Fault");
        text(w, "faultcode", "soapenv:" + code);
        text(w, "faultstring", faultString);
        w.endTag(ENV, "Fault");
      });
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] envelope(Body body) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XmlSerializer w = new KXmlSerializer();
    w.setOutput(bos, "UTF-8");
    w.startDocument("UTF-8", null);
    w.setPrefix("soapenv", ENV);
    w.setPrefix("xsi", XSI);
    w.startTag(ENV, "Envelope");
    w.startTag(ENV, "Body");
    body.write(w);
    w.endTag(ENV, "Body");
    w.endTag(ENV, "Envelope");
    w.endDocument();
    return bos.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    AppCatalogServer s = new AppCatalogServer(Integer.getInteger("appcatalog.port", DEFAULT_PORT)).start();
    System.out.println("app catalog listening on " + s.getUrl());
  }
}
