package com.belraria.luna.textipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import stubs.til.IpcTestServers;

/**
 * The calls of 001_com's tests.TextIpcClientTest through TextIpcClient's text link to the IPC
 * test servers stand-in, on the serverstring port of palmipcinterfaces.conf.
 */
public class TextIpcClientTest {

  @Test
  public void serverstringAnswersFromWhatWasSent() throws Exception {
    new IpcTestServers().start(0);
    final List<String> responses = new CopyOnWriteArrayList<String>();
    TextIpcClient server = new TextIpcClient();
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
    while (responses.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals("[string.string [Hi]]", responses.toString());
    assertArrayEquals(new String[] { "string.string", "hey there!" }, server.sendSync("string.string", new String[] { "hey there!" }));
    assertArrayEquals(new String[] { "string.stringintstring", "hey there!", "10", "HEY THERE!" },
        server.sendSync("string.stringintstring", new String[] { "hey there!" }));
  }
}
