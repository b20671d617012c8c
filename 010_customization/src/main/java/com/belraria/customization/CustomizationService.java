/*
 * Pushes default data from JSON customization files to other bus services in three groups:
 * non-localized, system and localized. Each group has its own ServiceSender, which sends each
 * entry, maps the reply token to the target service, subscribes to that service's bus status so
 * queued calls are resent when it connects, and drops a call when it gets a successful reply. Once
 * a group's queue empties, it creates or deletes a marker file under /var/luna/data. The localized
 * group runs as a chain: populateDefaults, system manager status, boot status, carrier MCC/MNC
 * query, then populateLocDefaults. When that group completes, the held populateDefaults request is
 * answered. checkAndPopulateDefaults uses the marker files to rerun groups that are unfinished.
 */
package com.belraria.customization;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationService extends LunaServiceThread {
	/**
	 * If this directory exists, every populate path reads from it; otherwise they use the relative
	 * ON_SIM_DIR.
	 */
	private final String ON_DEVICE_DIR = "/usr/lib/luna/customization"; 
	// set ON_SIM_DIR to the relative directory on the simulator
	private final String ON_SIM_DIR = "Customization";
	/**
	 * The non-loc and system markers are created when their group completes, so their absence
	 * means "not done yet". The loc marker works the other way: it is created when the localized
	 * flow starts and deleted on completion, so its presence means "pending".
	 */
	private final String NON_LOC_CUSTOMIZATION_DONE_FILE = "/var/luna/data/Apps/Customization/non_loc_complete.txt";
	private final String LOC_CUSTOMIZATION_STARTED_FILE = "/var/luna/data/Apps/Customization/loc_started.txt";
	private final String SYSTEM_CUSTOMIZATION_DONE_FILE = "/var/luna/data/Apps/Customization/system_cust_complete.txt";
	/**
	 * Holds the populateDefaults request until the localized group completes or one of its failure
	 * paths answers it; it is only set when prvPopulateDefaults returns true.
	 */
	ServiceMessage populateDefaultsServiceMessage = null;
	/**
	 * Milliseconds to pause between localized entries. It is reset from the "delay" parameter on
	 * every populateDefaults call.
	 */
	int sequencingDelay = 0;
	
	ServiceSenderInterface nonLocServiceSender = null;
	ServiceSenderInterface systemCustServiceSender = null;
    ServiceSenderInterface locServiceSender = null;
    /**
     * Both subscriptions are opened during the localized flow and cancelled in markCompleted for
     * the loc marker.
     */
    MessageReceipt appManagerCheckSubscribeReceipt;
    MessageReceipt systemManagerSignalReceipt;
    
    /**
     * Set by carrierDbQueryMccMncCallback and used as decimal keys into the carrier bookmarks
     * file; the pair 0/0 is treated as "no reading yet".
     */
    int mcc = 0;
    int mnc = 0;
    private final String CDB_MCC_MNC_QUERY = "palm://com.belraria.data.carriernetworksettings/getCurrentCarrierIdentification";
    private final String MCC_MNC_BOOKMARKS_FILE = "carrier_bookmarks.json";
	/**
	 * Text marker that getServiceJsonObject splits the raw bookmarks file on.
	 */
	private final String BOOKMARK_MARKER = "defaultData";
	
	/**
	 * Tracks the calls of one customization group until each gets a successful reply. Replies come
	 * back through the sender's callback category to serviceSenderCallback and
	 * serviceStatusCallback.
	 */
	private class ServiceSender implements ServiceSenderInterface {
		
		private String callbackCategory;
		private LunaServiceThread serviceInstance = null;
		private String completeTriggerFile;
		/**
		 * Set by the first sendDefaultData or by setInProgress(true), and cleared by
		 * markCompleted; the prv* methods use it to avoid sending a group twice.
		 */
		private boolean inProgress = false;
		
		public boolean checkInProgress() {
			return inProgress;
		}
		
		/**
		 * Keyed by the authority part of the call URI, so all calls to one service share one Calls
		 * entry and one status subscription.
		 */
		Map<String, Calls> waitingServices = new HashMap<String, Calls>();
		/**
		 * Gains an entry for every send, including resends; older tokens stay mapped, so a late
		 * reply to an earlier send still resolves to its service.
		 */
		Map<Long, String> idToServiceMap = new HashMap<Long, String>();
		
		/**
		 * One pending message. serviceConnected replaces sendReceipt on a resend, so
		 * sendSuccessful matches only the latest token.
		 */
		private class Call {
			public String method;
			public String payload;
			public MessageReceipt sendReceipt;
			
			public Call(String method, String payload, MessageReceipt sendReceipt) {
				this.method = method;
				this.payload = payload;
				this.sendReceipt = sendReceipt;
			}
		}
		
		private class Calls {
			public List<Call> listOfCalls;
			/**
			 * Status subscription for the target service; it is null for the application manager,
			 * which gets no subscription.
			 */
			public MessageReceipt signalReceipt = null;
			
			public Calls(MessageReceipt signalReceipt) {
				this.signalReceipt = signalReceipt;
				listOfCalls = new ArrayList<Call>();
			}
			
			public void addCall(Call call) {
				listOfCalls.add(call);
			}
			
		}
		
		/**
		 * completeTriggerFile must equal one of the three marker constants for markCompleted to
		 * act on it. Any other value only clears inProgress.
		 */
		public ServiceSender(LunaServiceThread service, String callbackCategory,
							String completeTriggerFile) {
			if (null == service) {
				throw new NullPointerException();
			}
			this.callbackCategory = callbackCategory;
			this.completeTriggerFile = completeTriggerFile;
			this.serviceInstance = service;
		}
			
		/**
		 * Builds the reply for the list* bus methods. With nothing queued, it returns plain text
		 * rather than JSON. Otherwise, each service's name goes under "service" and its queued
		 * calls, as method/payload objects in queue order, go under "calls".
		 */
		public String listPendingServiceCalls() throws JSONException {
			logger.finer("+++++dumpUnsentServiceCalls)");
			
			Set<String> services = waitingServices.keySet();
			
			if (services.size() == 0 ) {
				return "there are no unsent customization messages";
			} else {
				JSONObject jsonObject = new JSONObject();
				for (String service : services ) {
					JSONArray callsArray = new JSONArray();
					Calls calls = waitingServices.get(service);
					int i = 0;
					for (Call call : calls.listOfCalls) {
						JSONObject callObject = new JSONObject();
						callObject.put("method", call.method);
						callObject.put("payload", call.payload);
						callsArray.put(i, callObject);
						i++;
					}
					logger.finer("unsent service " + service);
					jsonObject.put("service", service);
					logger.finer("unsent call " + callsArray.toString());
					jsonObject.put("calls", callsArray);
				} 
				
				return jsonObject.toString();
			}
		}
		
		/**
		 * Replays the queue of every waiting service through serviceConnected, as if each had just
		 * reconnected.
		 */
		public void resendUnsentServiceCalls() throws JSONException {
			logger.finer("+++++resendUnsentServiceCalls)");
			
			Set<String> services = waitingServices.keySet();
			
			if (services.size() == 0 ) {
				logger.finer("there are no unsent customization messages");
				return;
			} else {
				for (String service : services ) {
					serviceConnected(service);
				}
			}
		}
		
		/**
		 * Resends every queued call of the service, in queue order, then maps each new token to
		 * the service and stores the new receipt on the call. A name with no queue is ignored.
		 */
		public void serviceConnected(String serviceName) {
			Calls calls = waitingServices.get(serviceName);
			
			if (calls == null) {
				logger.finer("service not found " + serviceName);
				return;
			}
			
			for (Call call : calls.listOfCalls) {
				String serviceCall = "palm://" + serviceName
						+ "/" + call.method;
				logger.finer("serviceCall " + serviceCall);
				logger.finer("payload " + call.payload);
				MessageReceipt sendReceipt = serviceInstance.sendMessage(
						serviceCall, call.payload,
						callbackCategory, "serviceSenderCallback");
				logger.finer("need to change the sendReceipt token to " + sendReceipt.getToken());
				idToServiceMap.put(sendReceipt.getToken(), serviceName);
				
				call.sendReceipt = sendReceipt;
			}
		}
		
		/**
		 * Resolves the reply token to a service, then removes the call whose current receipt
		 * carries that token. If the token is unknown, the service is already done, or no call
		 * matches, nothing changes. Example: one call queued for service B and two for service A.
		 * A reply for the first call to A leaves one call for A. The reply for B empties B,
		 * cancels its status subscription and removes B. The reply for the second call to A then
		 * empties the map and calls markCompleted.
		 */
		public void sendSuccessful(long sendId) {
			String service = idToServiceMap.get(sendId);
			logger.finer("id is service " + service);
			if (null == service) {
				logger.finer("could not find service");
				return;
			}	
			
			Calls calls = waitingServices.get(service);
			if (calls == null) {
				logger.finer("service already handled " + service);
				return;
			}
			
			Call removeMe = null;
			// The loop does not stop at a match, so the last call carrying the token is the one
			// removed; remove(null) leaves the list unchanged.
			for (Call call : calls.listOfCalls) {
				if (sendId == call.sendReceipt.getToken()) {
					logger.finer("removing payload " + call.payload);
					removeMe = call;
					logger.finest("canceling receipt");
				}
			}
			logger.finest("remove from list");
			
			calls.listOfCalls.remove(removeMe);
			
			if (calls.listOfCalls.size() == 0) {	
				logger.finer("no more calls in this service");
				if (calls.signalReceipt != null) {
					calls.signalReceipt.cancel();
				}
				
				waitingServices.remove(service);
			}
			
			if (waitingServices.size() == 0) {
				logger.finer("all services have been handled");
				markCompleted();
				
			}
		}
		
		/**
		 * The marker constant picks the action. For non-loc, it runs sync and then creates the
		 * done marker; if exec throws IOException, no marker is written, so
		 * checkAndPopulateDefaults will rerun the group. For loc, it deletes the started marker,
		 * cancels both localized subscriptions and answers the held populateDefaults request. For
		 * system, it creates the done marker. Every path then clears inProgress.
		 */
		public void markCompleted() {
			if (completeTriggerFile.equals(NON_LOC_CUSTOMIZATION_DONE_FILE)) {
				logger.finer("non loc complete, syncing filesystem ");
				try {
					Runtime.getRuntime().exec("sync");
					logger.finer("creating non loc done file ");
					createFile(new File(NON_LOC_CUSTOMIZATION_DONE_FILE));
				} catch (IOException e) {
					logger.warning("failed to sync file system");
				}

			} else if (completeTriggerFile.equals(LOC_CUSTOMIZATION_STARTED_FILE)) {
				logger.finer("deleting loc started file");
				deleteFile(new File(LOC_CUSTOMIZATION_STARTED_FILE));
				// no need to listen to these anymore
				systemManagerSignalReceipt.cancel();
				appManagerCheckSubscribeReceipt.cancel();

				appManagerCheckSubscribeReceipt = null;
				systemManagerSignalReceipt = null;
				
				// since the localization data has now been set, return from
				// the populateDefaults call
				if (populateDefaultsServiceMessage != null) {
					try {
						logger.finer("!!!!!!!!!!!!!!!sending reciept");
						populateDefaultsServiceMessage.respondTrue();
					} catch (LSException e) {
					}
				}
				
			} else if (completeTriggerFile.equals(SYSTEM_CUSTOMIZATION_DONE_FILE)) {
				logger.finer("creating system done file");
				createFile(new File(SYSTEM_CUSTOMIZATION_DONE_FILE));
			} 
			inProgress = false;
		}
		
		/**
		 * Sends first, then splits the URI to queue the call. Everything up to "://" is dropped,
		 * the text up to the next '/' becomes the service, and the rest becomes the method. The
		 * URI needs a '/' after the scheme; otherwise substring throws.
		 */
		public void sendDefaultData(String callUri, String payloadString) {
			inProgress = true;
			MessageReceipt sendReceipt = serviceInstance.sendMessage(
					callUri, payloadString,
					callbackCategory, "serviceSenderCallback");

			logger.finer("send to service : " + callUri);
			logger.finer("payload : " + payloadString);
			logger.finer("receipt token " + sendReceipt.getToken());

			callUri = callUri.substring(callUri.indexOf("://") + 3);
			int slashCharIndex = callUri.indexOf('/');
			String service = callUri.substring(0, slashCharIndex);
			String method = callUri.substring(slashCharIndex + 1);

			logger.finer("service : " + service);
			logger.finer("method : " + method);

			idToServiceMap.put(sendReceipt.getToken(), service);

			// The first call to a service creates its queue and subscribes to that service's
			// server status. The application manager gets a queue but no subscription, so no
			// status signal ever resends its calls.
			Calls calls = waitingServices.get(service);
			if (calls == null) {
				MessageReceipt signalReceipt = null;
				// don't queue messages on the app manager
				if (!service.equals("com.belraria.applicationManager")) {
					logger.finest("subscribing to service signal");
					String signalRegPayload = "{\"subscribe\":true, \"serviceName\":\""
						+ service + "\"}";

					signalReceipt = serviceInstance.sendMessage(
							"palm://com.belraria.bus/signal/registerServerStatus",
							signalRegPayload, callbackCategory,
							"serviceStatusCallback");
				}
					
					calls = new Calls(signalReceipt);
					waitingServices.put(service, calls);
				
			}
			
			calls.addCall(new Call(method, payloadString, sendReceipt));

		}

		/**
		 * A missing returnValue counts as success. A false returnValue only logs errorCode and
		 * errorText and leaves the call queued, so the group never completes from that reply.
		 */
		public void serviceSenderCallback(ServiceMessage msg)
		throws JSONException {
			logger.finer("serviceSenderCallback " + callbackCategory);
			logger.finer(msg.getPayload());
			logger.finer("response token " + msg.getResponseToken());
	    
			JSONObject requestParams = msg.getJSONPayload();
			boolean response = requestParams.optBoolean("returnValue", true);
			if (!response) {
				String code = requestParams.optString("errorCode", "");
				String text = requestParams.optString("errorText", "");
				logger.finer("customization failure reported");
				logger.finer("code " + code + " text " + text); 
			} else {
				sendSuccessful(msg.getResponseToken());
			}
		}
		
		
		/**
		 * A "connected": true signal resends everything still queued for the named service. Other
		 * signals are only logged.
		 */
		public void serviceStatusCallback(ServiceMessage msg)
	    throws JSONException {
			logger.finer("serviceStatusCallback " + callbackCategory);
			logger.finer(msg.getPayload());
	    
			if (msg.getPayload() == null) {
				logger.warning("invalid null payload");
				return;
			}
			
			JSONObject requestParams = msg.getJSONPayload();
			
			if (requestParams.optBoolean("connected")) {
				String serviceName = requestParams.optString("serviceName");
				serviceConnected(serviceName);
			}
		}

		
		public void setInProgress(boolean inProgress) {
			this.inProgress = inProgress;
		}
	}
	
	/**
	 * Both setServiceSender and the list* methods work through this type, so the senders can be
	 * replaced.
	 */
	protected interface ServiceSenderInterface {
		public void sendDefaultData(String callUri, String payloadString);
		public void serviceConnected(String serviceName);
		public void sendSuccessful(long sendId);
		public String listPendingServiceCalls() throws JSONException;
		public boolean checkInProgress();
		public void setInProgress(boolean inProgress);
		public void markCompleted();
	}
	
	/**
	 * Replaces only the non-loc and loc senders; the bus categories registered in init keep
	 * pointing at the senders created there.
	 */
	protected void setServiceSender(ServiceSenderInterface nonLocServiceSender, ServiceSenderInterface locServiceSender) {
		this.nonLocServiceSender = nonLocServiceSender;
		this.locServiceSender = locServiceSender;
	}
	
	/**
	 * Each sender's sends name its own category, so the replies for one group reach only that
	 * group's sender.
	 */
	private final String nonLocCategoryHander = "/nonLoc";
	private final String locCategoryHander = "/loc";
	private final String systemCategoryHander = "/system";
	private static final char underscore = '_';
	
	
	/**
	 * Creates one sender per group, each tied to its marker file, and registers each under its
	 * category name. Senders must exist before any populate method runs, since those methods
	 * dereference them.
	 */
	@Override
	protected void init() {
		super.init();
		
		// register callbacks and services
		nonLocServiceSender = new ServiceSender(this, nonLocCategoryHander, NON_LOC_CUSTOMIZATION_DONE_FILE);
		locServiceSender = new ServiceSender(this, locCategoryHander, LOC_CUSTOMIZATION_STARTED_FILE);
		systemCustServiceSender = new ServiceSender(this, systemCategoryHander, SYSTEM_CUSTOMIZATION_DONE_FILE);
		
		// register the serviceSenderCallback
		registerCategory(nonLocCategoryHander, nonLocServiceSender);
		registerCategory(locCategoryHander, locServiceSender);
		registerCategory(systemCategoryHander, systemCustServiceSender);
	}
	
	/**
	 * Reads the "services" array and hands each entry's "uri" and "payload" to the sender.
	 * optString turns a payload object into its JSON text. Entries with an empty payload or uri
	 * are skipped with a warning.
	 */
	protected void sendAllDefaultData(ServiceSenderInterface serviceSender, JSONObject defaultDataObject) throws IOException, JSONException {
		logger.finer("+++++sendAllDefaultData");
		
		JSONArray services = defaultDataObject.getJSONArray("services");
		for (int i = 0; i < services.length(); i++) {
            
                // add a small pause to improve the likelyhood that the customization data lands in the correct order
			if (serviceSender == locServiceSender && sequencingDelay > 0 && i > 0) {
				logger.finest("adding delay to better sequence the localized customization data");
				try {
					Thread.sleep(sequencingDelay);
				} catch (InterruptedException e) { }
			}
			
			JSONObject service = services.getJSONObject(i);
			String payloadString = service.optString("payload");
			if (payloadString.length() == 0) {
				logger.warning("invalid paylaod for service entry " + i);
				continue;
			}

			String serviceName = service.optString("uri");
			if (serviceName.length() > 0) {
				serviceSender.sendDefaultData(serviceName, payloadString);
			} else {
				logger.warning("no service or app name, can not send payload " + payloadString);
			}
		}
		
		logger.finer("-----sendAllDefaultData");
	}
	
	/**
	 * Drops the last underscore and everything after it: "a_b_c" becomes "a_b", and a name with no
	 * underscore becomes "".
	 */
	private static String cutEnd(String name) {
		int i = name.lastIndexOf(underscore);
		return (i == -1) ? "" : name.substring(0, i);
	}
	
	/**
	 * Tries baseName_locale.json, then trims one underscore segment at a time until a file opens,
	 * and throws once the name trims to "". Example with base "X/loc_customization" and locale
	 * "en_US": it tries loc_customization_en_US, then loc_customization_en, then
	 * loc_customization, then "X/loc". After that the name trims to "" and the method throws, as
	 * long as X contains no underscore.
	 */
	public FileInputStream getLocalizedFileInputStream(String baseName, String localeString) throws FileNotFoundException {
		String localizedBaseName = baseName + "_" + localeString;
		FileInputStream in = null;
		boolean found = false;
		while (!found) {
			try {
				in = new FileInputStream(localizedBaseName + ".json");
			} catch (FileNotFoundException e) {
				in = null;
			}	
			if (in == null) {
				logger.finer("localized custumization file not found " + localizedBaseName);
				localizedBaseName = cutEnd(localizedBaseName);
				if (localizedBaseName.equals("")) {
					logger.finest("expected localization/customization resource bundle not found : " + baseName);
					throw new FileNotFoundException("unable to find customization file");
				}
			} else {
				logger.finer("customization file found " + localizedBaseName);
				logger.finer("full path " + new File(localizedBaseName + ".json").getAbsolutePath());
				found = true;
			}
		}
		return in;
	}
	
	/**
	 * Sizes the buffer from available(), reads once, and decodes with the platform default
	 * charset. The stream is left open for the caller.
	 */
	protected JSONObject getDefaultDataJsonObject(FileInputStream fileInputStream) throws IOException, JSONException {
		int size = fileInputStream.available();
		byte[] bytes = new byte[size];
		fileInputStream.read(bytes);
		String jsonString = new String(bytes);
		return new JSONObject(jsonString);
	}

	/**
	 * Rebuilds the raw file text around the marker. It keeps everything before the first
	 * "defaultData", then writes the marker plus obj's JSON as the value. From the text after the
	 * marker, it keeps only the part up to the first "]," and, within that, only what follows the
	 * first '}'; it then closes with "]}". The text must contain the marker, or indexing the
	 * second token throws. Returns null when no '}' follows the marker.
	 */
	protected JSONObject getServiceJsonObject(FileInputStream fileInputStream, JSONObject obj) throws IOException, JSONException {
		
		if (obj == null)
			return null;

		int size = fileInputStream.available();
		byte[] bytes = new byte[size];
		fileInputStream.read(bytes);
		String content = new String(bytes);
		
		String[] tokens = content.split(BOOKMARK_MARKER);
		StringBuffer sb = new StringBuffer(tokens[0]);
		sb.append(BOOKMARK_MARKER).append("\":").append(obj.toString());
		
		String[] tks = tokens[1].split("],");
		int index = tks[0].indexOf('}');
		int idx_append = tks[0].indexOf("append");
		StringBuffer tsb = new StringBuffer();

		// If "append" appears in that stretch, obj's closing brace becomes "," followed by
		// "append": true and a new closing brace, so the flag survives the replacement.
		if (index > 0) {
			if (idx_append > 0) {
				int len = sb.length();
				sb.replace((len - 1), len, ",");
				tsb.append("\"append\": true}");
			}
			index++;
			tsb.append(tks[0].substring(index));
			sb.append(tsb).append("]}");
			return new JSONObject(sb.toString());
		}
		else
			return null;
	}
	
	/**
	 * Looks up the current MCC as a decimal key, then the MNC inside it. Example: MCC 310 and MNC
	 * 12 read jsObj["310"]["12"], and an MNC given as 012 is looked up as "12". A missing key
	 * makes getJSONObject throw JSONException, which processMccMncBookmarksFile turns into null.
	 */
	protected JSONObject getMccMncJsonObject(JSONObject jsObj) throws JSONException {
			
		if (jsObj == null)
			return null;
		
		JSONObject mccObject = jsObj.getJSONObject("" + mcc);
		JSONObject mncObject = mccObject.getJSONObject("" + mnc);
		if (mccObject != null && mncObject != null) {
			logger.finer("***** getMccMncJsonObject(): MCC/MNC exists -> continue parsing, tmp2=" + mncObject);
			return mncObject;
		}
		
		return null;
	}

	// copy files (recursive function with destination root and source root)
	private void fileTreeCopy(String sourceRoot, String destRoot, String currentFileDir) {
		logger.finer("+++++fileTreeCopy " + currentFileDir);
		
		File destination = new File(destRoot + currentFileDir);
		File source = new File(sourceRoot + currentFileDir);
   
		// copy directory
		if (source.isDirectory()) {
			logger.finer("creating directory");
			destination.mkdir();
			File[] childrenFiles = source.listFiles();
			logger.finer("children files " + childrenFiles.length);
    	
			for (File childFile : childrenFiles) {
				fileTreeCopy(sourceRoot, destRoot, currentFileDir + "/" + childFile.getName());
			}
		} else {
			// Each file is copied in 1 KB chunks. A failure only logs a warning, and the walk
			// continues with the remaining siblings.
			logger.finer("copying file");
			// copy file
			InputStream in;
			try {
				in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(destination);
    			
    			byte[] buf = new byte[1024];
    	        int len;
    	        while ((len = in.read(buf)) > 0){
    	            out.write(buf, 0, len);
    	        }
    	        in.close();
    	        out.close();
			} catch (FileNotFoundException e) {
				logger.warning("failed to copy file, FileNotFoundException");
			} catch (IOException e) {
				logger.warning("failed to copy file, IOException");
			}
		}
		
		logger.finer("-----fileTreeCopy " + currentFileDir);
	}

	
	/**
	 * Acts only when copy_binaries exists in the customization folder. Comparing canonical paths
	 * resolves ".." and links in subdir: the result must be copy_binaries itself or lie under it.
	 * An empty subdir gives the root and passes; "/../x" resolves outside and is refused.
	 */
	private void copyBinaries(String customizationFolder, String dest, String subdir) {
		File copyBinariesFolder = new File(customizationFolder + "/copy_binaries");
		String source = "/copy_binaries";
		
		if(copyBinariesFolder.exists()) {
			try {
				String rootPath = copyBinariesFolder.getCanonicalPath();
				String subdirPath = new File(customizationFolder + source + subdir).getCanonicalPath();
				if (!subdirPath.equals(rootPath) && !subdirPath.startsWith(rootPath + File.separator)) {
					logger.warning("subdir is outside of copy_binaries, not copying");
					return;
				}
			} catch (IOException e) {
				logger.warning("unable to resolve copy_binaries subdir");
				return;
			}
			logger.finer("copy_binaries folder exists, copying tree");
    		logger.finer("source root = " + customizationFolder + source);
    		logger.finer("destination root = " + dest);
    		fileTreeCopy(customizationFolder + source, dest , subdir);
    	}
	}

	/**
	 * An existing file is left untouched. A new one gets its missing parent directories and a
	 * short fixed text, since the marker's content is never read, only its existence.
	 */
	private void createFile(File file) {
		if (file == null) {
			logger.warning("unable to create file");
			return;
		}
		
		if (file.exists()) {
			logger.finer("file already exists");
		} else {
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
				OutputStream out = new FileOutputStream(file);
				out.write("book keeping".getBytes());
				out.close();
			} catch (IOException e) {
				logger.warning("unable to write file");
			}
			
		}
	}
	
	private void deleteFile(File file) {
		if(file != null && file.exists()) {
			logger.finer("file exists, delete it");
			file.delete();
		}
	}
	
	 
	/**
	 * Bus entry point for the copy; a missing "dest" or "subdir" becomes "". It replies true
	 * whether or not anything was copied.
	 */
	public void copyBinaries(ServiceMessage msg) throws LSException, JSONException {
			logger.finer("+++++copyBinaries");
			JSONObject requestParams = msg.getJSONPayload();

			String dest = requestParams.optString("dest","");
			String subdir = requestParams.optString("subdir","");
			
			String customizationFolder = ON_SIM_DIR;
			if (new File(ON_DEVICE_DIR).exists()) {
				customizationFolder = ON_DEVICE_DIR;
			}
			
			copyBinaries(customizationFolder, dest, subdir);
			

		logger.finer("----copyBinaries");
		msg.respondTrue();
	}
	
	/**
	 * Merges the locale and carrier service lists. A browser entry is an application-manager
	 * "open" URI, matched case-insensitively, whose payload id is the browser. Its bookmarks sit
	 * at payload.params.defaultData.bookmarks, and a missing level throws JSONException. Example:
	 * locale [A, browser(b1)] and carrier [browser(c1,c2), C] give [A, browser(b1,c1,c2), C].
	 */
	private JSONObject mergeLocAndMccMnc(JSONObject loc, JSONObject mcc) throws JSONException
	{
		JSONObject merged = new JSONObject();
		JSONArray mergedServices = new JSONArray();

		JSONArray mccBookmarks = new JSONArray();

		// Extract the MCC/MNC bookmarks
		JSONArray mccServices = mcc.getJSONArray("services");
		for (int i=0; i < mccServices.length(); i++)
		{
			JSONObject mccService = mccServices.getJSONObject(i);
			if (mccService.has("uri") && mccService.getString("uri").equalsIgnoreCase("palm://com.belraria.applicationManager/open"))
			{
				JSONObject payload = mccService.getJSONObject("payload");
				if (payload.has("id") && payload.getString("id").equalsIgnoreCase("com.belraria.app.browser"))
				{
					// If several carrier browser entries exist, only the last one's bookmarks are
					// kept.
					mccBookmarks = payload.getJSONObject("params").getJSONObject("defaultData").getJSONArray("bookmarks");
				}
			}
		}

		JSONArray locServices = loc.getJSONArray("services");
		// Append MCC/MNC bookmarks to our locale bookmarks
		for (int i=0; i < locServices.length(); i++)
		{
			JSONObject locService = locServices.getJSONObject(i);

			// Save the locale service
			if (locService.has("uri") && locService.getString("uri").equalsIgnoreCase("palm://com.belraria.applicationManager/open"))
			{
				JSONObject payload = locService.getJSONObject("payload");
				if (payload.has("id") && payload.getString("id").equalsIgnoreCase("com.belraria.app.browser"))
				{
					// The carrier bookmarks are appended to the locale object in place; without a
					// locale browser entry, they are dropped.
					JSONArray bookmarks = payload.getJSONObject("params").getJSONObject("defaultData").getJSONArray("bookmarks");
					for (int j=0; j < mccBookmarks.length(); j++)
					{
						bookmarks.put(mccBookmarks.getJSONObject(j));
					}
				}
			}

			// Add services to the merged array
			mergedServices.put(locService);
		}

		// Save the other MCC/MNC services
		for (int i=0; i < mccServices.length(); i++)
		{
			JSONObject mccService = mccServices.getJSONObject(i);
			if (mccService.has("uri") && mccService.getString("uri").equalsIgnoreCase("palm://com.belraria.applicationManager/open"))
			{
				JSONObject payload = mccService.getJSONObject("payload");
				if (!payload.has("id") || !payload.getString("id").equalsIgnoreCase("com.belraria.app.browser"))
				{
					mergedServices.put(mccService);
				}
			}
			else
			{
				mergedServices.put(mccService);
			}
		}
		merged.put("services", mergedServices);

		return merged;
	}
	
	/**
	 * Chooses the locale file through getLocalizedFileInputStream, falls back to the explicit
	 * en_US file, merges it with the carrier bookmarks and sends the result through the localized
	 * sender. Every failure here answers the held populateDefaults request but leaves the loc
	 * marker and inProgress as they were.
	 */
	private void populateLocDefaults() {
		logger.finest("+++++populateLocDefaults");
		
		String customizationFolder;
		if (new File(ON_DEVICE_DIR).exists()) {
			customizationFolder = ON_DEVICE_DIR;
		} else {
			customizationFolder = ON_SIM_DIR;
		}
		
		FileInputStream fileInputStream;
		String uri = customizationFolder + "/loc_customization";
		
		try {
			Locale locale = Locale.getDefault();
			logger.finest("locale  is " + locale.toString());
			fileInputStream = getLocalizedFileInputStream(uri, locale.toString());
		} catch (FileNotFoundException e) {
			// just use the default
			try {
				logger.warning("unable to find a best match localized customization file, using en_US");
				fileInputStream = new FileInputStream(uri + "_en_US.json");
			} catch (FileNotFoundException e2) {
				logger.warning("unable to find a localized customization json file");
				if (populateDefaultsServiceMessage != null) {
					try {
						populateDefaultsServiceMessage.respondTrue();
					} catch (LSException e1) { }
				}
				return;
			}
		}

		
		try {
			JSONObject defaultDataObject = getDefaultDataJsonObject(fileInputStream);
			JSONObject mccMncObj = processMccMncBookmarksFile(); // Pick up bookmarks for MNC/MCC pair
			// If the carrier file is missing or unusable, an empty services list lets the merge
			// pass the locale data through unchanged.
			if (mccMncObj == null)
			{
				mccMncObj = new JSONObject();
				JSONArray mccMncServices = new JSONArray();
				mccMncObj.put("services", mccMncServices);
			}

			logger.fine("+++++ Start merging loc defaults and MCC/MNC stuff");
			JSONObject mergedStuff = mergeLocAndMccMnc(defaultDataObject, mccMncObj); // And merge them...
			logger.fine("+++++ Done merging");

			sendAllDefaultData(locServiceSender, mergedStuff);
		} catch (IOException e) {
			logger.warning("IOException populating loc defaults");
			if (populateDefaultsServiceMessage != null) {
				try {
					populateDefaultsServiceMessage.respondTrue();
				} catch (LSException e1) { }
			}
		} catch (JSONException e) {
			logger.warning("JSONException populating loc defaults");
			if (populateDefaultsServiceMessage != null) {
				try {
					populateDefaultsServiceMessage.respondTrue();
				} catch (LSException e1) { }
			}
		}
	}
	
	/**
	 * Reached through the boot status subscription. Each reply with "finished": true starts
	 * another carrier query.
	 */
	public void getBootStatusCallback(ServiceMessage msg) throws JSONException, LSException{
		JSONObject requestParams = msg.getJSONPayload();
		
		if (logger.isFinestLoggable) {
			logger.finest("systemManagerCallback " + requestParams.toString());
		}
		
		if (true == requestParams.optBoolean("finished", false)) {			
			
			// Add MNC/MCC Bookmarks:
			addMccMncBookmarks();
		}
	}

	
	/**
	 * Subscribes to boot status only when the system manager reports itself connected and the loc
	 * marker still exists. The receipt is kept so markCompleted can cancel it.
	 */
	public void systemManagerStatusCallback(ServiceMessage msg) throws JSONException {
	    if (logger.isFinestLoggable) {
			logger.finer("systemManagerStatusCallback" + msg.getPayload());
		}
		JSONObject requestParams = msg.getJSONPayload();
		
		// make sure we only subscribe when the loc started file exists

		File startedFile = new File(LOC_CUSTOMIZATION_STARTED_FILE);
		if (startedFile != null && startedFile.exists()) {
			if (requestParams.optBoolean("connected")) {
				// get signal on boot up
				logger.finer("subscribing to know when app manager is ready");
				appManagerCheckSubscribeReceipt = sendMessage("palm://com.belraria.systemmanager/getBootStatus", "{\"subscribe\":true}", "getBootStatusCallback");
			}
		}	
	}
	
     /**
	 * Append MCC/MNC dependent bookmarks to the defaultData/bookmarks entry
     */
	public void addMccMncBookmarks()
	{
		// Only asks the carrier database for the current identifiers; the reply goes to
		// carrierDbQueryMccMncCallback, which starts the localized send.
		sendMessage(CDB_MCC_MNC_QUERY, "{}", "carrierDbQueryMccMncCallback");
	}

	
	/**
	 * Returns false when a localized run is already in progress, so the caller answers at once.
	 * Otherwise it writes the loc marker, subscribes to the system manager's status and marks the
	 * sender in progress. It then returns true, and the caller holds its request until the chain
	 * completes.
	 */
	private boolean prvPopulateDefaults() {

		if (locServiceSender.checkInProgress()) {
			logger.finer("already in progress, dont send double");
			return false;
		} else {
			
			// create file to mark that loc customization has started
			logger.finer("creating loc started file");
			createFile(new File(LOC_CUSTOMIZATION_STARTED_FILE));
			
			logger.finer("subscribing to know when system manager is on the bus");
			String signalRegPayload =
				"{\"subscribe\":true, \"serviceName\":\"com.belraria.systemmanager\"}";
			systemManagerSignalReceipt = sendMessage(
					"palm://com.belraria.bus/signal/registerServerStatus",
					signalRegPayload, "systemManagerStatusCallback");
			
			locServiceSender.setInProgress(true);
			return true;
		}
	}

		
	/**
	 * Handles the carrier MCC/MNC reply and populates the localized defaults.
	 * 
	 */

	public void carrierDbQueryMccMncCallback(ServiceMessage msg) throws JSONException, LSException
	{
	  // getInt throws JSONException if either identifier is missing.
	  if(msg == null)
		return;

	  logger.finer("***** carrierDbQueryMccMncCallback");

	  logger.finer(msg.getPayload());
	  logger.finer("response token " + msg.getResponseToken());

	  JSONObject payload = msg.getJSONPayload();
	  mcc = payload.getInt("mcc");
	  mnc = payload.getInt("mnc");

	  logger.info("***** MCC=" + mcc + " MNC=" + mnc);

	  // With no reading, it answers the held request and clears inProgress. The loc marker stays,
	  // so a later checkAndPopulateDefaults starts the chain again.
	  if(mcc == 0 && mnc == 0) {
	   logger.info("***** Skipping populateLocDefault() until we have a correct MCC/MNC reading");
	    // no valid MCC/MNC reading yet; still answer the request
	    if (populateDefaultsServiceMessage != null) {
	      populateDefaultsServiceMessage.respondTrue();
	    }
	    locServiceSender.setInProgress(false);
		return;
	  }

	  populateLocDefaults();
	}


	public void populateDefaults(ServiceMessage msg) throws JSONException, LSException {
		JSONObject requestParams = msg.getJSONPayload();

		// set locale if parameters are specified
		String language = requestParams.optString("language", null);
		String country = requestParams.optString("country", null);
		
		// The default locale changes only when both language and country are given. It is
		// process-wide and is what populateLocDefaults reads.
		if (language != null && country != null) {
			
			Locale locale = new Locale(language, country);
			if (logger.isFinestLoggable) {
				logger.finest("setting locale " + locale.getDisplayName());
			}
			
			Locale.setDefault(locale);
		}
		
		// retreive delay interval to slow down sending of servcies in populateLocDefaults
		sequencingDelay = requestParams.optInt("delay", 0);
		
		logger.finest("populateDefaults");

     // The request is stored only after prvPopulateDefaults has started the chain; the sends
     // themselves happen later in callbacks.
     if (false == prvPopulateDefaults()) {
		 msg.respondTrue();
       } else {
     	populateDefaultsServiceMessage = msg;
	}
}


	/**
	 * Once the non-loc done marker is deleted, the next checkAndPopulateDefaults resends the
	 * non-localized data.
	 */
	public void resetNonLocalizedCustomization(ServiceMessage msg) throws LSException {
		File completeFile = new File(NON_LOC_CUSTOMIZATION_DONE_FILE);
		
		deleteFile(completeFile);
		
		if (msg != null) {
			msg.respondTrue();
		}
	}
	
	/**
	 * Creating the loc marker makes the next checkAndPopulateDefaults start the localized chain.
	 */
	public void resetLocalizedCustomization(ServiceMessage msg) throws LSException {
		File completeFile = new File(LOC_CUSTOMIZATION_STARTED_FILE);
		
		createFile(completeFile);
		if (msg != null) {
			msg.respondTrue();
		}
	}
	
	/**
	 * Skips if the group is already running. Otherwise it copies binaries with an empty
	 * destination and subdir, then sends customization.json. A missing or unreadable file returns
	 * without creating the done marker, so later checks retry the group.
	 */
	private void prvPopulateNonLocalizedDefaults() {
		logger.finer("+++populateNonLocalizedDefaults");
		if (nonLocServiceSender.checkInProgress()) {
			logger.finer("already in progress, dont send double");
			return;
		}
			
		String customizationFolder;
		if (new File(ON_DEVICE_DIR).exists()) {
			customizationFolder = ON_DEVICE_DIR;
		} else {
			customizationFolder = ON_SIM_DIR;
		}
		
		// This does nothing unless the directory copy_binaries exists in the customization dir
		copyBinaries(customizationFolder, "", "");

		FileInputStream fileInputStream;
		
		try {
			fileInputStream = new FileInputStream(customizationFolder + "/customization.json");
		} catch (FileNotFoundException e) {
			logger.warning("unable to find a customization json file");
			return;
		}
		
		try {
			JSONObject defaultDataObject = getDefaultDataJsonObject(fileInputStream);
			sendAllDefaultData(nonLocServiceSender, defaultDataObject);
		} catch (IOException e) {
			logger.warning("IOException populating nonloc defaults");
		} catch (JSONException e) {
			logger.warning("JSONException populating nonloc defaults");
		}
	}

	/**
	 * Same flow as the non-localized group, but reads system_customization.json and copies no
	 * binaries.
	 */
	private void prvPopulateSystemCustomizationDefaults() {
		logger.finer("+++prvPopulateSystemCustomizationDefaults");
		if (systemCustServiceSender.checkInProgress()) {
			logger.finer("already in progress, dont send double");
			return;
		}
			
		String customizationFolder;
		if (new File(ON_DEVICE_DIR).exists()) {
			customizationFolder = ON_DEVICE_DIR;
		} else {
			customizationFolder = ON_SIM_DIR;
		}
		
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(customizationFolder + "/system_customization.json");
		} catch (FileNotFoundException e) {
			logger.warning("unable to find a system_customization json file");
			return;
		}
		
		try {
			JSONObject defaultDataObject = getDefaultDataJsonObject(fileInputStream);
			sendAllDefaultData(systemCustServiceSender, defaultDataObject);
		} catch (IOException e) {
			logger.warning("IOException populating system defaults");
		} catch (JSONException e) {
			logger.warning("JSONException populating system defaults");
		}
	}

	/**
	 * Parse MCC/MNC bookmark file
	 * 
	 * @return a JSON object containing the extra MCC/MNC specific bookmarks, or
	 *         NULL on any kind of error.
	 */
	private JSONObject processMccMncBookmarksFile()
	{
		String customizationFolder;
		FileInputStream bmFis;

		if(new File(ON_DEVICE_DIR).exists()) {
			customizationFolder = ON_DEVICE_DIR;
		}
		else {
			customizationFolder = ON_SIM_DIR;
		}

		// Parses the carrier file once to pick the MCC/MNC entry. If the file also has a top-level
		// "services", it rereads the raw text and splices that entry in through
		// getServiceJsonObject. Otherwise it returns the entry itself. Every checked failure
		// yields null.
		try {
			bmFis = new FileInputStream(customizationFolder + "/" + 
										MCC_MNC_BOOKMARKS_FILE);
			JSONObject obj = getDefaultDataJsonObject(bmFis);
			JSONObject mccMncObj = getMccMncJsonObject(obj);
			if(mccMncObj == null)
				return null;

			bmFis.close();
			logger.finer("***** MCC/MNC bookmarks JSON=" + mccMncObj);
			if(obj.has("services")) {
				bmFis = new FileInputStream(customizationFolder + "/" + MCC_MNC_BOOKMARKS_FILE);
				JSONObject jsObj = getServiceJsonObject(bmFis, mccMncObj);
				bmFis.close();
				logger.finer("***** Luna Service JSON=" + jsObj);

				return jsObj;
			}
			else {
				return mccMncObj;
			}
		} catch (FileNotFoundException e) {
			logger.warning("unable to find MCC/MNC specific browser bookmarks json files");
			return null;
		} catch (IOException ie) {
			logger.warning("unable to write to MCC/MNC specific browser bookmark json file");
			return null;
		} catch (JSONException e) {
			logger.warning("JSONException populating MCC/MNC browser bookmarks");
			return null;
		}
	}

	/**
	 * Replies as soon as the sends are queued, not when the group completes.
	 */
	public void populateNonLocalizedDefaults(ServiceMessage msg) throws LSException {
		prvPopulateNonLocalizedDefaults();  
		msg.respondTrue();
	}
	
	public void populateSystemCustomizationDefaults(ServiceMessage msg) throws LSException {
		prvPopulateSystemCustomizationDefaults();
		msg.respondTrue();
	}
	
	
	/**
	 * Runs the non-loc group if its done marker is missing, the system group if its marker is
	 * missing, and the localized chain if the loc marker exists, in that order. It replies at
	 * once, without waiting for any of them.
	 */
	public void checkAndPopulateDefaults(ServiceMessage msg) throws LSException {
		logger.finer("+++++checkAndPopulateDefaults");
		File completeFile = new File(NON_LOC_CUSTOMIZATION_DONE_FILE);
		if (completeFile == null || !completeFile.exists()) {
			prvPopulateNonLocalizedDefaults();
		}
		
		File systemCustCompleteFile = new File(SYSTEM_CUSTOMIZATION_DONE_FILE);
		if (systemCustCompleteFile == null || !systemCustCompleteFile.exists()) {
			prvPopulateSystemCustomizationDefaults();
		}
		
		File startedFile = new File(LOC_CUSTOMIZATION_STARTED_FILE);
		if (startedFile != null && startedFile.exists()) {
			prvPopulateDefaults();
		}
		
		msg.respondTrue();
	}

	/**
	 * Only logs the request payload and replies true.
	 */
	public void testCall(ServiceMessage msg) throws LSException, JSONException {
		logger.finer("testCall");
		logger.warning("testCall-warning");
		
		JSONObject requestParams = msg.getJSONPayload();
		logger.finer(requestParams.toString());
		
		msg.respondTrue();
	}

    
	public void listPendingNonLocServiceCalls(ServiceMessage msg) throws JSONException, LSException {
		String returnVal = nonLocServiceSender.listPendingServiceCalls();
		msg.respond(returnVal);
	}
	
	public void listPendingLocServiceCalls(ServiceMessage msg) throws JSONException, LSException {
		String returnVal = locServiceSender.listPendingServiceCalls();
		msg.respond(returnVal);
	}
	
	public void listPendingSystemServiceCalls(ServiceMessage msg) throws JSONException, LSException {
		String returnVal = systemCustServiceSender.listPendingServiceCalls();
		msg.respond(returnVal);
	}

	/**
	 * Each value is the sender's reply string nested as a string, either JSON text or the plain
	 * "no unsent" message.
	 */
	public void listAllPendingServiceCalls(ServiceMessage msg) throws JSONException, LSException {
		JSONObject returnJson = new JSONObject();
		returnJson.put("nonLoc", nonLocServiceSender.listPendingServiceCalls());
		returnJson.put("loc", locServiceSender.listPendingServiceCalls());
		returnJson.put("system", systemCustServiceSender.listPendingServiceCalls());
		msg.respond(returnJson.toString());
	}

	/**
	 * Subscribes to a service's status and cancels at once, using "com.belraria.mail" when no name
	 * is given. Building the payload with JSONObject quotes the requested name correctly.
	 */
	public void testRegisterQuickCancel(ServiceMessage msg) throws JSONException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String service = requestParams.optString("service");
		
		if (service == null || service.length() == 0) {
			service = "com.belraria.mail";
		} 
		
		// build the payload as JSON so the requested name is escaped
		JSONObject signalRegPayload = new JSONObject();
		signalRegPayload.put("subscribe", true);
		signalRegPayload.put("serviceName", service);
		MessageReceipt testSignalReceipt = sendMessage(
				"palm://com.belraria.bus/signal/registerServerStatus",
				signalRegPayload.toString(), "testRegCallback");

		
		testSignalReceipt.cancel();
		testSignalReceipt = null;

		msg.respondTrue();
	}
	
	/**
	 * Only logs whatever arrives on the cancelled test subscription.
	 */
	public void testRegCallback(ServiceMessage msg) {
		logger.finest("+++++testRegCallback called with " + msg.getPayload());
		
	}
}
