/*
 * Checks the text IPC link end to end against the test servers started once for the class.
 * Commands go out through TextIpcClient or through a proxy from ServerProxyFactory, and each test
 * checks which commands get answered and what the replies hold. Async replies come back through a
 * listener or MessageThread, so they are collected in a thread-safe list that the test polls for
 * up to 10 s in 50 ms steps. Sync calls return the reply directly: TextIpcClient's reply starts
 * with the command name and then the returned values, while the proxy's reply holds only the
 * values.
 */
package com.belraria.luna.textipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.luna.message.Message;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.palmipc.ServerProxyFactory;

import stubs.til.IpcTestServers;

/**
 * The calls of 001_com's tests.TextIpcClientTest through TextIpcClient's text link to the IPC
 * test servers stand-in, on the serverstring port of palmipcinterfaces.conf; and those of
 * tests.PalmIpcServerTest through ServerProxyFactory, which gives a text-link proxy without the
 * D-Bus switch.
 */
public class TextIpcClientTest {

  /**
   * Runs once before the first test, so every test talks to the same running servers.
   */
  @BeforeClass
  public static void servers() throws Exception {
    new IpcTestServers().start(0);
  }

  @Test
  public void serverstringAnswersFromWhatWasSent() throws Exception {
    // The listener writes to this list while the test thread polls it, so it has to be
    // thread-safe.
    final List<String> responses = new CopyOnWriteArrayList<String>();
    TextIpcClient server = new TextIpcClient();
    // connectService must report success before anything is sent; the notification callback is
    // empty because only responses are checked.
    assertTrue(server.connectService("serverstring", new TextIpcListener() {
      public void TextNotification(String command, String[] args) {
      }

      public void TextResponse(String command, String[] args) {
        responses.add(command + " " + Arrays.asList(args));
      }
    }));
    server.sendAsync("null");
    server.sendAsync("string", "Hi");
    server.sendAsync("stringstring", "Hi", "Hello");
    server.sendAsync("string.string", "Hi");
    // replies come in order: only string.string's comes, the others take no reply
    long end = System.currentTimeMillis() + 10000;
    // The loop stops at the first reply. Replies come in order, so any reply to the first three
    // commands would arrive before string.string's and would show up in the list checked below.
    while (responses.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // Each entry is the command name followed by its args as a list, e.g. string.string with "Hi"
    // becomes "string.string [Hi]".
    assertEquals("[string.string [Hi]]", responses.toString());
    assertArrayEquals(new String[] { "string.string", "hey there!" }, server.sendSync("string.string", new String[] { "hey there!" }));
    // string.stringintstring answers with the command name, the argument, "10" and the argument
    // upper-cased, so "hey there!" gives "HEY THERE!".
    assertArrayEquals(new String[] { "string.stringintstring", "hey there!", "10", "HEY THERE!" },
        server.sendSync("string.stringintstring", new String[] { "hey there!" }));
  }

  @Test
  public void serverProxyFactoryGivesATextLinkProxy() throws Exception {
    // The proxy reaches the same serverstring service over the text link.
    PalmIpcServerProxy server = ServerProxyFactory.getProxyInstance("com.belraria.serverstring");
    final List<String> posted = new CopyOnWriteArrayList<String>();
    MessageThread handler = new MessageThread() {
      public void postMessage(Message<?> m) {
        // Every posted message is cast to TextIpcMessage; a message of any other type would throw
        // ClassCastException here.
        TextIpcMessage t = (TextIpcMessage) m;
        posted.add(t.getCategory() + " " + t.getMethod() + " " + Arrays.asList(t.getMessageArgs()));
      }
    };
    // This call has no handler, so any reply to it has nowhere to be posted; only the next call's
    // reply can reach posted.
    server.sendAsync(null, "/", "method", "stringstring", "Hi", "Hello");
    server.sendAsync(handler, "/", "method", "string.string", "Hi");
    long end = System.currentTimeMillis() + 10000;
    while (posted.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // The posted message has "/" as its category and "method" as its method; its args are the
    // command name followed by that command's arguments.
    assertEquals("[/ method [string.string, Hi]]", posted.toString());
    // Unlike TextIpcClient.sendSync, the proxy's reply leaves out the command name.
    assertArrayEquals(new Object[] { "hey there!", "10", "HEY THERE!" }, server.sendSync("string.stringintstring", 5000, "hey there!"));
  }

  /** A sync call that the service never answers fails after its timeout, and the link takes the next call. */
  @Test(timeout = 20000)
  public void unansweredSyncCallTimesOut() throws Exception {
    TextIpcClient server = new TextIpcClient();
    assertTrue(server.connectService("serverstring", new TextIpcListener() {
      public void TextNotification(String command, String[] args) {
      }

      public void TextResponse(String command, String[] args) {
      }
    }));
    try {
      // stringstring gets no reply, so this call must end after its 1000 ms limit with an
      // IOException; the test's own 20 s limit catches a call that never returns.
      server.sendSync(1000, "stringstring", "Hi", "Hello");
      fail("no reply came, yet sendSync returned");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no reply"));
    }
    // A later call on the same client still gets its own reply, so the timed-out call left the
    // link usable and was not matched to this reply.
    assertArrayEquals(new String[] { "string.string", "Hi" }, server.sendSync("string.string", "Hi"));
  }

  /** Backslashes, text beyond Latin-1 and a reply longer than the 4096-byte read buffer come back whole. */
  @Test
  public void argumentsComeBackUnchanged() throws Exception {
    TextIpcClient server = new TextIpcClient();
    assertTrue(server.connectService("serverstring", new TextIpcListener() {
      public void TextNotification(String command, String[] args) {
      }

      public void TextResponse(String command, String[] args) {
      }
    }));
    char[] fill = new char[5000];
    Arrays.fill(fill, 'x');
    // The list holds a path with backslashes, a string of non-Latin-1 characters and 5000 'x'
    // characters.
    String[] args = { "C:\\dir\\file", "\u041f\u0440\u0438\u0432\u0435\u0442", new String(fill) };
    // Each argument goes through string.string on its own, which echoes it back after the command
    // name.
    for (String a : args) {
      assertArrayEquals(new String[] { "string.string", a }, server.sendSync("string.string", a));
    }
  }
}
