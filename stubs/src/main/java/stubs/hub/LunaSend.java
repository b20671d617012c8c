/*
 * Stand-in for the platform's command-line send tool.
 *   java -Dhub.port=7470 stubs.hub.LunaSend [-a appId] [-P] [-w ms] <uri> '<json>'
 * Prints each reply as one JSON line. Exits after the first reply, unless the payload subscribes
 * (then keeps printing until killed). -w ms: give up (exit 0) when no reply came within ms, for
 * calls that send none. -a sets the caller's appId, -P calls from the public side of the bus.
 */
package stubs.hub;

import org.json.JSONObject;

public class LunaSend {

  public static void main(String[] args) throws Exception {
    String appId = null;
    boolean publicCall = false;
    long wait = 0;
    int i = 0;
    for (; i < args.length && args[i].startsWith("-"); i++) {
      if (args[i].equals("-a")) {
        appId = args[++i];
      } else if (args[i].equals("-P")) {
        publicCall = true;
      } else if (args[i].equals("-w")) {
        wait = Long.parseLong(args[++i]);
      } else {
        usage();
      }
    }
    if (args.length - i != 2) {
      usage();
    }
    String uri = args[i];
    String json = args[i + 1];
    boolean subscribe = new JSONObject(json).optBoolean("subscribe");

    HubClient client = new HubClient(Integer.getInteger("hub.port", Hub.DEFAULT_PORT));
    HubClient.Call call = client.call(uri, json, appId, publicCall);
    do {
      String reply = call.next(wait > 0 ? wait : Long.MAX_VALUE);
      if (reply == null) {
        System.err.println("no reply within " + wait + " ms");
        break;
      }
      System.out.println(reply);
    } while (subscribe);
    client.close();
  }

  private static void usage() {
    System.err.println("usage: LunaSend [-a appId] [-P] [-w ms] <uri> '<json>'");
    System.exit(2);
  }
}
