package org.ksoap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** SOAP 1.1 over HTTP: /echo answers with the request itself, /fault with a SOAP fault (status 500). */
public class SoapRoundTripTest {

  static HttpServer server;
  static String base;

  @BeforeClass
  public static void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/echo", ex -> {
      byte[] body = ex.getRequestBody().readAllBytes();
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    });
    server.createContext("/fault", ex -> {
      byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
          + "<faultcode>s:Server</faultcode><faultstring>E42,Bad token</faultstring><detail><x/></detail>"
          + "</s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(500, body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  @Test
  public void envelopeComesBackAsObjectsAndPrimitives() throws Exception {
    SoapObject account = new SoapObject("urn:svc", "accountTokenInfo");
    PropertyInfo token = new PropertyInfo();
    token.namespace = "urn:dao";
    token.name = "token";
    account.addProperty(token, "a<b&c");
    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    envelope.bodyOut = new SoapObject("urn:svc", "op")
        .addProperty("account", account)
        .addProperty("count", 20L)
        .addProperty("empty", "")
        .addProperty("none", null)
        .addProperty("blank", new SoapObject("urn:svc", "blank"));
    HttpTransportSE ht = new HttpTransportSE(base + "/echo");
    ht.call(null, envelope);

    assertTrue(ht.requestDump, ht.requestDump.contains("Envelope") && ht.requestDump.equals(ht.responseDump));
    SoapObject back = (SoapObject) envelope.getResponse();   // the first child of the echoed "op"
    assertEquals("a<b&c", back.getProperty("token").toString());
    assertTrue(back.getProperty(0) instanceof SoapPrimitive);
    SoapObject op = (SoapObject) envelope.bodyIn;
    assertEquals("20", op.getProperty("count").toString());
    assertEquals("", op.getProperty("empty").toString());     // typed empty string stays a string
    assertNull(op.getProperty("none"));                       // xsi:nil
    assertEquals("anyType{}", op.getProperty("blank").toString());
    try {
      op.getProperty("missing");
      fail("a missing property reads as an error");
    } catch (RuntimeException e) {
      // expected
    }
  }

  @Test
  public void faultIsThrownByGetResponse() throws Exception {
    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    envelope.bodyOut = new SoapObject("urn:svc", "op");
    new HttpTransportSE(base + "/fault").call(null, envelope);
    try {
      envelope.getResponse();
      fail("fault expected");
    } catch (SoapFault f) {
      assertEquals("E42,Bad token", f.faultstring);
      assertEquals("s:Server", f.faultcode);
    }
  }
}
