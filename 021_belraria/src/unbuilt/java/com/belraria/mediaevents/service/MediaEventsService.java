package com.belraria.mediaevents.service;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mediaevents.playlist.M3uPlaylist;
import com.belraria.mediaevents.playlist.PlsPlaylist;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is used by various media players to publish media events (e.g.
 * 'next', 'prev', 'play', 'pause') and the playing status. It listens for system
 * events (e.g. headset button pressed) and forwards them to subscribed applications.
 * <p>
 * It also stores the current music store app and parses PLS and M3U playlists.
 */
public class MediaEventsService extends LunaServiceThread
{
	/**
	 * Subscriptions made on the mediaEvents method receive key events. sendNotification selects
	 * subscribers by the method they subscribed on, so this string must match that method's name.
	 */
	private final String EVENT_METHOD_NAME = "mediaEvents";
	/**
	 * This must match the playingStatus method name, because notifyPlayingStatusChange forwards
	 * only to subscriptions made on it.
	 */
	private final String PLAYING_STATUS_METHOD_NAME = "playingStatus";
		
	private String[] debugAppNames = { 
			"com.belraria.app.musicplayer",
			"com.belraria.app.streamingmusicplayer",
			"com.belraria.app.videoplayer"
	};
	private String debugAppPath = "/usr/palm/applications";

	private MessageReceipt headsetStatus;
	private MessageReceipt mediaKeysStatus;
	private MessageReceipt apmStatus;
		
	// A flag to toggle media key events
	public boolean mediaActive = true;

	// Flag used to mark we are listening for events (e.g. headsetStatus)
	private boolean listeningForSystemEvents = false;
	
	private MediaCarrierSettings settings;
	
	@Override
	public void init()
	{
		super.init();
		
		try
		{
			// If the lookup throws, settings stays null and the error is only printed.
			settings = fetchCarrierSettings();
		}
		catch (ActiveRecordException e)
		{
			System.err.println("Failed retrieving media carrier settings");
			e.printStackTrace();
		}
	}
	
	private MediaCarrierSettings fetchCarrierSettings() throws ActiveRecordException
	{
		// Look for the ActiveRecord for our MediaCarrierSettings object.
        MediaCarrierSettings settings = (MediaCarrierSettings)ActiveRecord.findFirst(MediaCarrierSettings.class);
        
		// On the first run no record exists, so a default one is created and saved once. Later
		// runs find it.
		if (settings == null) {
			// None found, so create a new MediaCarrierSettings object
			settings = new MediaCarrierSettings();
			if (settings != null) {
				// Persist the new settings.
				settings.save();
			}
		}
		return settings;
	}

	private void registerForSystemKeyEvents() 
	{
		// The flag stops repeated client registrations from opening duplicate subscriptions to the
		// three system services.
		if (listeningForSystemEvents)
			return;
		
		// The third argument of each call is the name of the handler method in this class.
		// Renaming headsetStatusChange, mediaKeysStatusChange or apmStatusChange means changing it
		// here too.
		headsetStatus = sendMessage("luna://com.belraria.keys/headset/status", "{\"subscribe\":true}", "headsetStatusChange");
		mediaKeysStatus = sendMessage("luna://com.belraria.keys/media/status", "{\"subscribe\":true}", "mediaKeysStatusChange");
		apmStatus = sendMessage("luna://com.belraria.audio/media/status", "{\"subscribe\":true}", "apmStatusChange");
		listeningForSystemEvents = true;
	}

	private void unregisterForSystemKeyEvents() 
	{
		if (headsetStatus != null)
			headsetStatus.cancel();
		
		if (mediaKeysStatus != null)
			mediaKeysStatus.cancel();
		
		if (apmStatus != null)
			apmStatus.cancel();
		
		// Clearing the flag lets the next client registration subscribe again.
		listeningForSystemEvents = false;
	}

	/**
	 * This method is called if the headset status changes (e.g. the user clicks the 
	 * headset button). This service subscribes to this notification.
	 * @param message
	 * @throws JSONException
	 */	
	public void headsetStatusChange(ServiceMessage message) throws JSONException
	{
		// A payload with serviceName and errorCode instead of a key is treated as a failed
		// subscription. All three system subscriptions are then dropped, not just this one.
		JSONObject msgParams = message.getJSONPayload();
		
		// Button event for headset?
		if (msgParams.has("key")) {
			String key = msgParams.getString("key");
					
			// headphone buttons	
			if (mediaActive && key.equals("headset_button")) {			
				String state =  msgParams.getString("state");			
				// Only single and double clicks are forwarded. For headset_button the payload must
				// carry "state", or getString throws.
				if ( state.equals("single_click")) {
					sendKeyEvent("togglePausePlay");
				}
				else if (state.equals("double_click")) {
					sendKeyEvent("nextAndPlay");
				}
				if ( state.equals("hold"))
				{
				}
			} // end if mediaActive
		}
		else if (msgParams.has("serviceName") && msgParams.has("errorCode"))
			unregisterForSystemKeyEvents();
	}

	private void sendKeyEvent(String eventName)
	{
		// Every caller passes a fixed event name, so it goes into the JSON text unquoted. The
		// payload looks like {"key": "next"}.
		sendNotification(EVENT_METHOD_NAME, "{\"key\": \"" + eventName + "\"" + "}", null);
	}

	/**
	 * This method is called if the media keys change state (e.g. the next button is pressed).  
	 * This service subscribes to this notification.
	*/
	public void mediaKeysStatusChange(ServiceMessage message) throws JSONException
	{
		JSONObject msgParams = message.getJSONPayload();
		if (msgParams.has("state"))
		{
			String state = msgParams.getString("state");
			// Only the key release ("up") is forwarded, so a press and release give one event.
			// Keys other than the five listed are ignored. A payload with state must also carry
			// key, or getString throws.
			if (mediaActive && state.equals("up"))
			{
				String key = msgParams.getString("key");
				if (key.equals("next"))
					sendKeyEvent("next");
				else 
				if (key.equals("prev"))
					sendKeyEvent("prev");
				else 
				if (key.equals("pause"))
					sendKeyEvent("pause");
				else 
				if (key.equals("play"))
					sendKeyEvent("play");
				else
				if (key.equals("stop"))
					sendKeyEvent("stop");
			}
		}
		else if (msgParams.has("serviceName") && msgParams.has("errorCode"))
				unregisterForSystemKeyEvents();
	}

	/**
	 * This method is called if the audio media status changes (i.e. incoming call).
	 * It sets the flag to toggle media key events.  This service subscribes to this notification.
	*/
	public void apmStatusChange(ServiceMessage message) throws JSONException
	{
		JSONObject msgParams = message.getJSONPayload();
		String active = "";
		if (msgParams.has("active"))
			active = msgParams.getString("active");
			
		// handle both the 'active' flag and call events
		String event = "";
		if (msgParams.has("event"))
			event = msgParams.getString("event");
			
		// && binds tighter than ||. So active "true" re-enables keys only when no event is
		// present, while "call:disconnected" always does. Example:
		// {"active":"true","event":"call:incoming"} sets mediaActive to false. A payload that
		// matches neither branch leaves the flag as it is.
		if (event.length()==0 && active.equals("true") || event.equals("call:disconnected"))  {
			mediaActive = true;
		}
		else if (active.equals("false") || event.equals("call:incoming") || event.equals("call:dialing"))
			mediaActive = false;					 
	}

	/**
	 * This takes the file name of either a PLS or M3U file as a parameter and returns a JSONObject response. 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 */
	public void parsePlaylist(ServiceMessage message) throws JSONException, LSException
	{
		JSONObject msgParams = message.getJSONPayload();
		
		String url = msgParams.getString("filename");
		String mime = msgParams.getString("mime");
		Hashtable<String, String> props = null;
		// The mime is compared ignoring case. A missing filename or mime makes getString throw
		// before any response is sent.
		if (mime.equalsIgnoreCase("audio/x-scpls")) {
			PlsPlaylist playlist = new PlsPlaylist();
			try {
				playlist.Load(url);
			}
			catch (IOException e) {
				message.respondError("BadParam", "Unable to load pls file");
				return;
			}
			props = playlist.getProps();
		}
		else if (mime.equalsIgnoreCase("audio/x-mpegurl")) {
			M3uPlaylist playlist = new M3uPlaylist();
			try {
				playlist.Load(url);
			}
			catch (IOException e) {
				message.respondError("BadParam", "Unable to load m3u file");
				return;
			}
			props = playlist.getProps();
		}
		else {
			message.respondError("BadParam", "Unknown mime: " + mime + ", only accept pls and m3u");
			return;
		}
		
		// When props is null, no response is sent.
		if (props != null) {
			String payload = propsHashToJSON(props);
			message.respond(payload);
		}
	}

	/**
	 * Builds a flat object of string values, with keys in Hashtable iteration order rather than
	 * insertion order. Example: title -> a gives {"title": "a"}. An empty table gives "{}".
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
		// drop the trailing comma, if any
		if (!props.isEmpty())
			sb.deleteCharAt(sb.length()-1);		
		sb.append('}');
		
		return sb.toString();
	}

	/**
	 * This method sets the current music store or media app if it's a 3rd party application.  the params are:
	 * {
     *    "musicStoreAppName":"aname",
     *    "musicStoreAppId":"an.id"
     * }
	 * @param message
	 * @throws JSONException
	 * @throws ActiveRecordException 
	 * @throws LSException 
	 */
	public void setDefault(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
        JSONObject msgParams = message.getJSONPayload();
		String name = msgParams.getString("musicStoreAppName");
		String id = msgParams.getString("musicStoreAppId");
		
		// Set and save the music store app.
		settings.setMusicAppName(name);
		settings.setMusicAppId(id);
		settings.save();
		
		message.respondTrue();
		return;	
	}

	public void getCurrentMusicStore(ServiceMessage message) throws LSException 
	{
		// The response holds name and id only when both are set, as in {"name": "aname", "id":
		// "an.id"}. Otherwise it is "{}".
		StringBuffer sb = new StringBuffer(512);
		sb.append('{');

		// Check for initialization condition.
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
	 * This method registers an app to receive key events via the mediaEvents notification
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 */
	public void keys(ServiceMessage message) throws JSONException, LSException 
	{
		// All three entry points only start the system subscriptions. The client's own
		// subscription is what later receives notifications, picked by its method name.
		registerForEvents(message);
	}
	
	/**
	 * This method registers an app to receive status events via the playingStatus notification
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 */
	@PublicMethod
	public void playingStatus(ServiceMessage message) throws JSONException, LSException 
	{
		registerForEvents(message);
	}
	
	public void mediaEvents(ServiceMessage message) throws JSONException, LSException {
		registerForEvents(message);
	}
	
	/**
	 * This method is used by a media app to notify the other subscribed applications that its play
	 * state has changed. The payload is forwarded as is to every playingStatus subscriber except
	 * the sending app.
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 */
	@PublicMethod
	public void notifyPlayingStatusChange(ServiceMessage message) throws JSONException, LSException
	{
		// Get the message params from the JSON message.
        JSONObject msgParams = message.getJSONPayload();
		String appName = msgParams.optString("appName");
		
		// A subscriber is skipped when the appName in its own payload equals the sender's.
		// optString gives "" for a missing appName, so a sender with none also skips subscribers
		// that registered with none.
		sendNotification(PLAYING_STATUS_METHOD_NAME, message.getPayload(), appName);
	}

	/**
	 * This method enables logging for the media apps by writing their framework config.
	 * @param message
	 * @throws LSException
	 * @throws IOException
	 */
	public void debugEnableMediaLogging(ServiceMessage message) throws LSException, IOException
	{		
		// The first directory that fails to write throws and stops the loop. Later apps are not
		// written and no response is sent. Example path:
		// /usr/palm/applications/com.belraria.app.musicplayer/framework_config.json.
		for (String dir : debugAppNames)
			writeLogging(debugAppPath + "/" + dir);
		message.respondTrue();
	}

	private void writeLogging(String dir) throws IOException
	{
		String fullPath = dir + "/framework_config.json";
		File file = new File(fullPath);
		// Delete it if it already exists
		if (file.exists())
			file.delete();
		
		FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
		BufferedWriter writer = new BufferedWriter(fileWriter);
		writer.write("{\n");
		writer.write("\"logLevel\": 99\n");
		writer.write("}\n");
		writer.close();
	}

	private void registerForEvents(ServiceMessage message) throws JSONException, LSException {
		// Enable system key events now when a client attaches to the service
		registerForSystemKeyEvents();
	}

	protected void cancelMessage(ServiceMessage msg) {
		// If there will be no more subscribers, need to cancel system event listener.
		// There will be no more subscribers if there is ever only one active message
		// such as the one being cancelled.
		if (getSubscribedMessages().size() == 1)
			unregisterForSystemKeyEvents();
	}
	
	/**
	 * optString never returns null, so a null appToExclude excludes nobody. Respond failures are
	 * swallowed, so one failing subscriber does not stop delivery to the rest.
	 */
	private void sendNotification(String method, String text, String appToExclude)
	{
		// now send the event
		for(ServiceMessage msg: getSubscribedMessages()) {
			try {
				if ( msg.getMethod().equals(method) && !msg.getJSONPayload().optString("appName").equals(appToExclude))
					msg.respond(text);
			}
			catch (LSException e) {
			}
			catch (JSONException e) {
			}
		}
	}
}
