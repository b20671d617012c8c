/*
 * Starts KeysStandIn under both the keys and audio service names, then starts MediaEventsService,
 * and drives it over the bus. KeysStandIn.control injects key and audio events, and the subscriber
 * calls receive what the service forwards. Other tests cover playlist parsing from temp files and
 * the stored music store, YouTube account and video settings. Waits use short sleeps and next
 * timeouts, so a null from next means nothing arrived within that time.
 */
package com.belraria.mediaevents.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.keys.KeysStandIn;

public class MediaEventsServiceTest {

  static final String MEDIA = "palm://com.belraria.mediaevents/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.keys", KeysStandIn.class.getName());
    BusFixture.launch("com.belraria.audio", KeysStandIn.class.getName());
    BusFixture.launch("com.belraria.mediaevents", MediaEventsService.class.getName());
  }

  @Test
  public void keyPressesAndPlayingStatusReachSubscribers() throws Exception {
    HubClient client = BusFixture.client();
    // Both subscriptions come from app com.a. That matters for the status echo check further down.
    HubClient.Call events = client.call(MEDIA + "mediaEvents", "{\"subscribe\":true,\"appName\":\"com.a\"}");
    HubClient.Call status = client.call(MEDIA + "playingStatus", "{\"subscribe\":true,\"appName\":\"com.a\"}");
    // the service subscribes to the keys and audio services when its first subscriber comes
    for (int i = 0; i < 50 && KeysStandIn.control("audio call:disconnected").equals("ok 0"); i++) {
      Thread.sleep(100);
    }
    for (int i = 0; i < 50 && KeysStandIn.control("headset double_click").equals("ok 0"); i++) {
      Thread.sleep(100);
    }
    // A headset double click arrives as the key "nextAndPlay".
    assertEquals("nextAndPlay", events.nextJSON(BusFixture.WAIT).getString("key"));
    // muted during a call
    KeysStandIn.control("audio call:incoming");
    // The sleep lets the service take in the call state before the key is sent. The key is then
    // expected to produce nothing within 500 ms.
    Thread.sleep(300);
    KeysStandIn.control("media next");
    assertNull(events.next(500));
    KeysStandIn.control("audio call:disconnected");
    Thread.sleep(300);
    KeysStandIn.control("media next");
    // Once the call has ended, the same key arrives as "next".
    assertEquals("next", events.nextJSON(BusFixture.WAIT).getString("key"));

    client.call(MEDIA + "notifyPlayingStatusChange", "{\"appName\":\"com.b\",\"state\":\"playing\"}");
    // A status change sent by com.b reaches the com.a subscriber.
    assertEquals("playing", status.nextJSON(BusFixture.WAIT).getString("state"));
    client.call(MEDIA + "notifyPlayingStatusChange", "{\"appName\":\"com.a\",\"state\":\"paused\"}");
    assertNull(status.next(500)); // not sent back to the app that sent it
    events.cancel();
    status.cancel();
  }

  @Test
  public void parsesPlsAndM3uPlaylists() throws Exception {
    // Temp files are passed by file URI, and the mime value chooses the pls or m3u parser.
    File pls = File.createTempFile("list", ".pls");
    Files.writeString(pls.toPath(), "[playlist]\nFile1=http://radio.example/a.mp3\nTitle1=Say \"hi\"\nNumberOfEntries=1\n");
    File m3u = File.createTempFile("list", ".m3u");
    Files.writeString(m3u.toPath(), "#EXTM3U\n#EXTINF:123,Artist - Song\n/media/song.mp3\n");

    JSONObject p = BusFixture.call(MEDIA + "parsePlaylist",
        new JSONObject().put("filename", pls.toURI().toString()).put("mime", "audio/x-scpls").toString());
    assertEquals("http://radio.example/a.mp3", p.getString("File1"));
    // A title holding quotes comes back unchanged through the JSON reply.
    assertEquals("Say \"hi\"", p.getString("Title1"));
    JSONObject m = BusFixture.call(MEDIA + "parsePlaylist",
        new JSONObject().put("filename", m3u.toURI().toString()).put("mime", "audio/x-mpegurl").toString());
    assertEquals("123", m.getString("Length1"));
    assertEquals("/media/song.mp3", m.getString("File1"));

    // A file that does not exist gives BadParam.
    assertEquals("BadParam", BusFixture.call(MEDIA + "parsePlaylist",
        "{\"filename\":\"file:///nowhere.pls\",\"mime\":\"audio/x-scpls\"}").getString("errorCode"));
    pls.delete();
    m3u.delete();
  }

  @Test
  public void storesMusicStoreYouTubeAccountAndVideoProperties() throws Exception {
    assertTrue(BusFixture.call(MEDIA + "setDefault",
        "{\"musicStoreAppName\":\"Tunes\",\"musicStoreAppId\":\"com.tunes\"}").getBoolean("returnValue"));
    JSONObject store = BusFixture.call(MEDIA + "getCurrentMusicStore", "{}");
    // The values stored under musicStoreAppName and musicStoreAppId come back as name and id.
    assertEquals("Tunes", store.getString("name"));
    assertEquals("com.tunes", store.getString("id"));

    BusFixture.call(MEDIA + "setYouTubeAccount", "{\"login\":\"me\",\"password\":\"pw\"}");
    assertEquals("me", BusFixture.call(MEDIA + "getYouTubeAccount", "{}").getString("login"));
    // Checks the stored YouTubeAccount record itself rather than the bus reply.
    assertEquals("pw", ActiveRecord.findFirst(YouTubeAccount.class).getPassword());
    BusFixture.call(MEDIA + "deleteYouTubeAccount", "{}");
    assertEquals("NoAccount", BusFixture.call(MEDIA + "getYouTubeAccount", "{}").getString("errorCode"));

    BusFixture.call(MEDIA + "setVideoProperties", "{\"path\":\"/media/v.mp4\",\"ytUrl\":\"yt1\",\"fbUrl\":\"fb1\"}");
    // A second set naming only ytUrl replaces that field and leaves fbUrl as before, so the values
    // are merged per path rather than replaced.
    BusFixture.call(MEDIA + "setVideoProperties", "{\"path\":\"/media/v.mp4\",\"ytUrl\":\"yt2\"}");
    JSONObject video = BusFixture.call(MEDIA + "getVideoProperties", "{\"path\":\"/media/v.mp4\"}");
    assertEquals("yt2", video.getString("ytUrl"));
    assertEquals("fb1", video.getString("fbUrl"));
    BusFixture.call(MEDIA + "deleteVideoProperties", "{\"path\":\"/media/v.mp4\"}");
    // After the delete, the path has no ytUrl. A request with no path at all gives NoPath.
    assertFalse(BusFixture.call(MEDIA + "getVideoProperties", "{\"path\":\"/media/v.mp4\"}").has("ytUrl"));
    assertEquals("NoPath", BusFixture.call(MEDIA + "getVideoProperties", "{}").getString("errorCode"));
  }
}
