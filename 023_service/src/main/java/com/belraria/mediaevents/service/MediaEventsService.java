/*
 * Runs as a bus service thread that relays hardware media keys, headset clicks and audio state to
 * subscribers, and stores small media records. The first call to keys, playingStatus or
 * mediaEvents subscribes once to three system status feeds. Their callbacks turn headset clicks
 * and media key releases into mediaEvents notifications, gated by mediaActive, which the audio
 * feed clears during calls. When the last subscriber cancels, or a feed reports an error, all
 * three feeds are cancelled so the next subscription registers again. Other handlers parse PLS/M3U
 * playlists and read or write carrier settings, a video account and per-path video properties
 * through ActiveRecord, replying with hand-built JSON.
 */
package com.belraria.mediaevents.service;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mediaevents.playlist.M3uPlaylist;
import com.belraria.mediaevents.playlist.PlsPlaylist;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEventsService extends LunaServiceThread {
	/**
	 * Subscription method name that key events go to; sendNotification answers only subscriptions
	 * whose method equals it.
	 */
	private final String EVENT_METHOD_NAME = "mediaEvents";
	private final String PLAYING_STATUS_METHOD_NAME = "playingStatus";

	/**
	 * debugEnableMediaLogging writes a maximum-log-level config into the directory of each of
	 * these apps under debugAppPath.
	 */
	private String[] debugAppNames = {"com.belraria.app.musicplayer" , 
						"com.belraria.app.streamingmusicplayer", 
						"com.belraria.app.videoplayer", 
						"com.belraria.app.videoplayer.launcher"};
	private String debugAppPath = "/usr/palm/applications";
	/**
	 * Receipts of the three system subscriptions, kept so unregisterForSystemKeyEvents can cancel
	 * them.
	 */
	private MessageReceipt headsetStatus;
	private MessageReceipt mediaKeysStatus;
	private MessageReceipt apmStatus;
	/**
	 * Cleared by apmStatusChange while a call is under way or audio is reported inactive; while it
	 * is false, key and headset events are dropped rather than forwarded.
	 */
	public boolean mediaActive = true;
	
	/**
	 * Lets registerForSystemKeyEvents open the system feeds only once, however many subscriptions
	 * arrive.
	 */
	private boolean listeningForSystemEvents = false;
	
	private MediaCarrierSettings settings;
	
	@Override
	public void init() {
		super.init();
		// A failure is only logged, and settings then stays null, so the music store handlers rely
		// on this load succeeding.
		try {
			settings = fetchCarrierSettings();
		} catch (ActiveRecordException e) {
			System.err.println("Failed retrieving media carrier settings");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first stored settings row, or creates and saves a default one on first run, so
	 * later handlers have a persisted record to update.
	 */
	private MediaCarrierSettings fetchCarrierSettings() throws ActiveRecordException {
		MediaCarrierSettings settings = ActiveRecord.findFirst(MediaCarrierSettings.class);
		
		// create and store default settings if none exist yet
		if (settings == null) {
			settings = new MediaCarrierSettings();
			if (settings != null) {
				settings.save();
			}
		}
		return settings;
	}
	
	private void registerForSystemKeyEvents() {
		// already registered?
		if (listeningForSystemEvents) {
			return;
		}

		// Each callback name is the method on this class that the bus invokes for every status
		// update on that subscription.
		headsetStatus = sendMessage(
				"luna://com.belraria.keys/headset/status",
				"{\"subscribe\":true}",
				"headsetStatusChange"
		);
		
		mediaKeysStatus = sendMessage(
				"luna://com.belraria.keys/media/status",
				"{\"subscribe\":true}",
				"mediaKeysStatusChange"
		);
		
		apmStatus = sendMessage(
				"luna://com.belraria.audio/media/status",
				"{\"subscribe\":true}",
				"apmStatusChange"
		);
		// The flag is set only after all three requests have been sent.
		listeningForSystemEvents = true;
	}
	
	/**
	 * Cancels whichever receipts exist and resets the flag, so a later subscription registers
	 * again.
	 */
	private void unregisterForSystemKeyEvents() {
		if (headsetStatus != null) {
			headsetStatus.cancel();
		}
		if (mediaKeysStatus != null) {
			mediaKeysStatus.cancel();
		}
		if (apmStatus != null) {
			apmStatus.cancel();
		}
		listeningForSystemEvents = false;
	}
	
	/**
	 * A single click sends togglePausePlay and a double click sends nextAndPlay; a hold sends
	 * nothing. A payload that has serviceName and errorCode instead of key is taken as a failed
	 * subscription, and all three system feeds are dropped.
	 */
	public void headsetStatusChange(ServiceMessage message) throws JSONException {
		JSONObject msgParams = message.getJSONPayload();
		
		if (msgParams.has("key")) {
			String key = msgParams.getString("key");
			
			if (mediaActive && key.equals("headset_button")) {
				String state = msgParams.getString("state");
	
				if (state.equals("single_click")) {
					sendKeyEvent("togglePausePlay");
				} else if (state.equals("double_click")) {
					sendKeyEvent("nextAndPlay");
				}
	
				if (state.equals("hold")) {
					// no action for hold
				}
			}
		} else if (msgParams.has("serviceName") && msgParams.has("errorCode")) {
			unregisterForSystemKeyEvents();
		}
	}
	
	/**
	 * Broadcasts {"key": eventName} to mediaEvents subscribers. Passing null as appToExclude skips
	 * no one, because optString never returns null.
	 */
	private void sendKeyEvent(String eventName) {
		sendNotification(EVENT_METHOD_NAME, 
				"{\"key\": \"" + eventName + "\"" + "}", null);
	}
	
	/**
	 * Forwards only key releases (state "up") for next, prev, pause, play and stop, each under its
	 * own name; presses and other keys are ignored. Error payloads tear down the feeds, as in
	 * headsetStatusChange.
	 */
	public void mediaKeysStatusChange(ServiceMessage message) throws JSONException {
		JSONObject msgParams = message.getJSONPayload();

		if (msgParams.has("state")) {
			String state = msgParams.getString("state");

			if (mediaActive && state.equals("up")) {
				String key = msgParams.getString("key");

                if (key.equals("next")) {
					sendKeyEvent("next");
				} else if (key.equals("prev")) {
                    sendKeyEvent("prev");
				} else if (key.equals("pause")) {
					sendKeyEvent("pause");
				} else if (key.equals("play")) {
                    sendKeyEvent("play");
				} else if (key.equals("stop")) {
					sendKeyEvent("stop");
				}
            }
		} else if (msgParams.has("serviceName") && msgParams.has("errorCode")) {
			unregisterForSystemKeyEvents();
		}
	}
	
	/**
	 * Missing fields default to empty strings. For example, {active:"true"} with no event sets
	 * mediaActive to true, and {event:"call:incoming"} sets it to false. {active:"true",
	 * event:"call:dialing"} also sets it to false, because the first branch needs an empty event.
	 * Any other combination leaves the flag unchanged.
	 */
	public void apmStatusChange(ServiceMessage message) throws JSONException {
		JSONObject msgParams = message.getJSONPayload();
		String active = "";
		if (msgParams.has("active")) {
			active = msgParams.getString("active");
		}

		String event = "";
		if (msgParams.has("event")) {
			event = msgParams.getString("event");
		}
	
		if ((event.length() == 0 && active.equals("true"))
				|| event.equals("call:disconnected")) {
			mediaActive = true;
		} else if (active.equals("false")
				|| event.equals("call:incoming")
				|| event.equals("call:dialing")) {
			mediaActive = false;
		}
	}
	
	/**
	 * filename and mime are both required, because getString throws when a key is absent. The
	 * mime, compared case-insensitively, selects the parser. A load failure or an unknown mime is
	 * answered with a BadParam error and the method returns. If the parser yields null props, no
	 * response is sent.
	 */
	public void parsePlaylist(ServiceMessage message) throws JSONException, LSException {
		JSONObject msgParams = message.getJSONPayload();
		String url = msgParams.getString("filename");
		String mime = msgParams.getString("mime"); 
		Hashtable<String, String> props = null;
		
		// Determine which parser to use
		if (mime.equalsIgnoreCase("audio/x-scpls")) {
			PlsPlaylist playlist = new PlsPlaylist();
			
			try {
				playlist.Load(url);
			} catch (IOException e) {
				message.respondError("BadParam", "Unable to load pls file");
				return;
			}
			
			props = playlist.getProps();
		} else if (mime.equalsIgnoreCase("audio/x-mpegurl")) {
			M3uPlaylist playlist = new M3uPlaylist();
			
			try {
				playlist.Load(url);
			} catch (IOException e) {
				message.respondError("BadParam", "Unable to load m3u file");
				return;
			}
			
			props = playlist.getProps();
		} else {
			message.respondError("BadParam", "Unknown mime: " + mime + ", only accept pls and m3u");
			return;
		}
			
		if (props != null) {
			String payload = propsHashToJSON(props);
			message.respond(payload);
		}
	}

	/**
	 * Quotes each key and value, then removes the trailing comma. For example, {a=1,b=2} gives
	 * {"a": "1","b": "2"} in hash order. An empty table gives {}, because the length check skips
	 * the trim when only the brace has been written.
	 */
	private String propsHashToJSON(Hashtable<String, String> props) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append('{');
		
		for (String key : props.keySet()) {
			String value = props.get(key);
			sb.append(JSONObject.quote(key));
			sb.append(": ");
			sb.append(JSONObject.quote(value));
			sb.append(",");
		}
		
		if (sb.length() > 1) {
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append('}');
		
		return sb.toString();
	}
	
	
	/**
	 * Overwrites the stored music store name and id; both payload fields are required.
	 */
	public void setDefault(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();

		String name = msgParams.getString("musicStoreAppName");
		String id = msgParams.getString("musicStoreAppId");

		settings.setMusicAppName(name);
		settings.setMusicAppId(id);
		settings.save();
		
		message.respondTrue();
	}
	
	/**
	 * Responds with name and id only when both are set; otherwise it responds with an empty object
	 * {}.
	 */
	public void getCurrentMusicStore(ServiceMessage message) throws LSException {
		StringBuffer sb = new StringBuffer(512);
		sb.append('{');
		
		if (settings.getMusicAppName() != null && settings.getMusicAppId() != null) {
			sb.append("\"name\": ");
			sb.append(JSONObject.quote(settings.getMusicAppName()));
			sb.append(", ");
			sb.append("\"id\": ");
			sb.append(JSONObject.quote(settings.getMusicAppId()));
		}
		
		sb.append('}');
		
		message.respond(sb.toString());
	}
	
	/**
	 * The three subscription entry points differ only in their method name, which sendNotification
	 * matches against.
	 */
	public void keys(ServiceMessage message) throws JSONException, LSException {
		registerForEvents(message);
	}

	@PublicMethod
	public void playingStatus(ServiceMessage message) throws JSONException, LSException {
		registerForEvents(message);
	}
	
	public void mediaEvents(ServiceMessage message) throws JSONException, LSException {
		registerForEvents(message);
	}
	
	@PublicMethod
	public void notifyPlayingStatusChange(ServiceMessage message) throws JSONException, LSException {
		String appName = message.getJSONPayload().optString("appName");
		sendNotification(PLAYING_STATUS_METHOD_NAME, message.getPayload(), appName);
	}
	
	/**
	 * An IOException for any app ends the loop before respondTrue, leaving the earlier apps
	 * already rewritten.
	 */
	public void debugEnableMediaLogging(ServiceMessage message) throws LSException, IOException {
		for (String appName : debugAppNames) {
			writeLogging(debugAppPath + "/" + appName);
		}
		message.respondTrue();
	}
	
	/**
	 * Updates the first stored account or creates a new one. A missing login or password is stored
	 * as an empty string.
	 */
	public void setYouTubeAccount(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
		JSONObject payload = message.getJSONPayload();
		String login = payload.optString("login");
		String password = payload.optString("password");
		YouTubeAccount account = fetchYouTubeAccount();
		
		if (account == null) {
			account = new YouTubeAccount();
		}
		
		account.setLogin(login);
		account.setPassword(password);
		account.save();
		message.respondTrue();
	}
	
	/**
	 * Replies with login and password as a JSON object, or with a NoAccount error when no record
	 * exists.
	 */
	public void getYouTubeAccount(ServiceMessage message) throws LSException, ActiveRecordException {
		YouTubeAccount account = fetchYouTubeAccount();
				
		if (account != null) {
			Hashtable<String, String> props = new Hashtable<String, String>();
			props.put("login", account.getLogin());
			props.put("password", account.getPassword());
			String payload = propsHashToJSON(props);
			message.respond(payload);
		} else {
			message.respondError("NoAccount", "No account has been set");
		}
	}
	
	/**
	 * Responds true whether or not an account existed.
	 */
	public void deleteYouTubeAccount(ServiceMessage message) throws ActiveRecordException, LSException, InterruptedException {
		YouTubeAccount account = fetchYouTubeAccount();
		
		if (account != null) {
			account.delete();
		}
		message.respondTrue();
	}

	/**
	 * Only the first account row is used, and setYouTubeAccount updates that same row.
	 */
	private YouTubeAccount fetchYouTubeAccount() throws ActiveRecordException {
		YouTubeAccount account;
		account = ActiveRecord.findFirst(YouTubeAccount.class);
		return account;
	}
	
	public void deleteAllVideoProperties(ServiceMessage message) throws ActiveRecordException, JSONException, LSException {
		ActiveRecord.deleteAll(VideoProperties.class);
		message.respondTrue();
	}
	
	/**
	 * Deleting a path that has no stored record still succeeds.
	 */
	public void deleteVideoProperties(ServiceMessage message) throws ActiveRecordException, JSONException, LSException {
		JSONObject msgParams = message.getJSONPayload();
		if (msgParams.has("path")) {
			String path = msgParams.getString("path");	
			
			VideoProperties properties = fetchVideoProperties(path);
			
			if (properties != null) {
				properties.delete();
			}
			
			message.respondTrue();
		} else {
			message.respondError("NoPath", "A path must be provided");
		}
	}
	
	/**
	 * Updates the record for this path, or creates one if none exists. Only fbUrl and ytUrl values
	 * present in the payload are changed, so absent ones keep their stored values.
	 */
	public void setVideoProperties(ServiceMessage message) throws ActiveRecordException, JSONException, LSException {
		JSONObject msgParams = message.getJSONPayload();
		if (msgParams.has("path")) {
			String path = msgParams.getString("path");	
		
			VideoProperties properties = fetchVideoProperties(path);

			if (properties == null) {
				properties = new VideoProperties();
			}
			
			properties.setPath(path);
			 
			if (msgParams.has("fbUrl")) {
				properties.setFbUrl(msgParams.getString("fbUrl"));
			}
			
			if (msgParams.has("ytUrl")) {
				properties.setYtUrl(msgParams.getString("ytUrl"));
			}
			
			properties.save();
			
			message.respondTrue();
		} else {
			message.respondError("NoPath", "A path must be provided");
		}
	}
	
	/**
	 * An unknown path is answered with {} rather than an error, because the empty VideoProperties
	 * has null URLs.
	 */
	public void getVideoProperties(ServiceMessage message) throws JSONException, ActiveRecordException, LSException {
		JSONObject msgParams = message.getJSONPayload();

		if (msgParams.has("path")) {
			String path = msgParams.getString("path");
			VideoProperties videoProps = fetchVideoProperties(path);

			if (videoProps == null) {
				videoProps = new VideoProperties();
			}

			Hashtable<String, String> hashProps = new Hashtable<String, String>();

			if (videoProps.getYtUrl() != null) {
				hashProps.put("ytUrl", videoProps.getYtUrl());
			}

			if (videoProps.getFbUrl() != null) {
				hashProps.put("fbUrl", videoProps.getFbUrl());
			}
			String payload = propsHashToJSON(hashProps);
			message.respond(payload);
		} else {
			message.respondError("NoPath", "A path must be provided");
		}
	}
	
	private VideoProperties fetchVideoProperties(String path)
			throws ActiveRecordException {
		// The path is bound as a query parameter; if several rows share a path, only the first is
		// returned.
		SqlFind<VideoProperties> query = Sql.all(VideoProperties.class).where("path = ?", new Object[] { path });
		return ActiveRecord.findFirst(query);
	}
	
	/**
	 * Deletes any existing framework_config.json first, then writes a new one with logLevel 99.
	 */
	private void writeLogging(String dir) throws IOException {
		// Replace any existing config with one that sets the maximum log level
		String fullPath = dir + "/framework_config.json";
		File file = new File(fullPath);
		if (file.exists()) {
			file.delete();
		}
		
		FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
		BufferedWriter writer = new BufferedWriter(fileWriter);
		writer.write("{\n");
		writer.write("\"logLevel\": 99\n");
		writer.write("}\n");
		writer.close();
	}
	
	/**
	 * The message itself is not used; every subscription request just makes sure the system feeds
	 * are open.
	 */
	private void registerForEvents(ServiceMessage message) throws JSONException, LSException {
		registerForSystemKeyEvents();
	}
	
	/**
	 * The size is read before super.cancelMessage runs, so a size of 1 is taken to mean the
	 * cancelled message is the last subscriber, and the system feeds are released.
	 */
	protected void cancelMessage(ServiceMessage message) {
		// If everyone has disconnected from us, unsubscribe from system key events.
		if (getSubscribedMessages().size() == 1) {
			unregisterForSystemKeyEvents();
		}
		super.cancelMessage(message);
	}
	
	/**
	 * Bus or JSON errors on one subscriber are ignored, so the remaining subscribers still receive
	 * the text.
	 */
	private void sendNotification(String method, String text, String appToExclude) {
		for (ServiceMessage msg : getSubscribedMessages()) {
			try {
				if (msg.getMethod().equals(method) && !msg.getJSONPayload().optString("appName").equals(appToExclude)) {
					msg.respond(text);
				}
			} catch (LSException e) {
			} catch (JSONException e) {}
		}
	}
}
