package com.belraria.backup.util;

import com.belraria.backup.BackupService;
import com.belraria.luna.LSException;
import com.belraria.oasis.util.DebugLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the registry of the items to be backed up and dispatches the backup
 * and restore callbacks to the registered services.
 */
public class BackupRegistry {

	public static final String BACKUP_REGISTRY = "/var/luna/data/Apps/br/registry/"; //$NON-NLS-1$
	public static final String REGISTRY = "backupRegistry.txt"; //$NON-NLS-1$
	/**
	 * Separator placed between fields by registryConfig.toString; the persisted file uses JSON
	 * instead.
	 */
	private static final String ARGSEPERATOR = "$$$"; //$NON-NLS-1$

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;

	public static final int CALLBACK_PREBACKUP = 0;
	public static final int CALLBACK_POSTBACKUP = 1;
	public static final int CALLBACK_PRERESTORE = 2;
	public static final int CALLBACK_POSTRESTORE = 3;

	// Callback events like preBackup, postBackup etc.
	public final String PREBACKUP = "preBackup"; //$NON-NLS-1$
	public final String POSTBACKUP = "postBackup"; //$NON-NLS-1$
	public final String PRERESTORE = "preRestore"; //$NON-NLS-1$
	public final String POSTRESTORE = "postRestore"; //$NON-NLS-1$

	/**
	 * Performs the Init of backup. This should not be called explicitly by the
	 * clients. By default when the backup manager is initialized the backup
	 * file is added to the Backup Registry
	 */
	public void init() {
		// Create the backup registry directory
		File f = new File(BACKUP_REGISTRY);
		// The directory must exist before registerToBackup stores the registry file into it.
		if (!f.exists()) {
			f.mkdirs();
		}

		/*
		 * Add backup file registration to the Backup Registry. This is to make
		 * sure that the Backup Registry it self is backed up.
		 */
		registerToBackup("backup", "1.0", TYPE_FILE, BACKUP_REGISTRY + REGISTRY,//$NON-NLS-1$ //$NON-NLS-2$
				"Backup Registry", 0, null, null, null, null, true);//$NON-NLS-1$
	}

	/**
	 * Flag to indicate when the data is loaded from the file. This flag is used
	 * to laze load the entries from the persisted file.
	 */
	private Boolean isConfigLoaded = false;

	/**
	 * This variable holds all the registry entries
	 */
	private List<registryConfig> mRegistryList = new ArrayList<registryConfig>();

	/**
	 * Set by every mutation and cleared after a write, so storeConfig writes the file only once
	 * per batch of changes.
	 */
	private Boolean isDataChanged = false;
	private final DebugLogger logger = DebugLogger.getLogger("BackupDataSync"); //$NON-NLS-1$

	/**
	 * Unloads and reloads the back registry
	 */
	public synchronized void reloadRegistry() {
		unloadConfig();
		loadConfig();
	}

	/**
	 * Loads the configuration from the persisted backup registry
	 */
	public synchronized void loadConfig() {
		BufferedReader reader = null;
		// Loads once until unloadConfig runs. If an exception escapes, the flag stays false and
		// the next call tries again.
		if (!isConfigLoaded) {

			String line = null;
			mRegistryList = new ArrayList<registryConfig>();
			try {
				/*
				 * Open the file and read all the entries
				 */
				File f = new File(BACKUP_REGISTRY, REGISTRY);
				// A missing file counts as a loaded, empty registry.
				if (!f.exists()) {
					isConfigLoaded = true;
					return;
				}
				reader = new BufferedReader(new FileReader(f));
				StringWriter writer = new StringWriter();
				// Non-blank lines are joined with no separator, so the whole file is parsed as one
				// JSON document.
				while ((line = reader.readLine()) != null) {
					if (!"".equals(line.trim())) { //$NON-NLS-1$
						writer.append(line);
					}
				}
				writer.close();

				// The file holds {"backup":[...]}, the same shape storeConfig writes.
				JSONObject obj = new JSONObject(writer.toString());
				JSONArray arr = obj.optJSONArray("backup"); //$NON-NLS-1$
				for (int i = 0; i < arr.length(); i++) {
					registryConfig config = new registryConfig();

					config.parseConfig(arr.getJSONObject(i));

					mRegistryList.add(config);
				}

				/*
				 * Update the flags for the data are loaded and there is no
				 * pending change of data
				 */
				isConfigLoaded = true;
				isDataChanged = false;

			} catch (Exception ex) {
				logger.severe("Error loading the backup registry " + line, ex); //$NON-NLS-1$
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Resets all the variables.
	 */
	public synchronized void unloadConfig() {

		if (isConfigLoaded) {

			// A new list replaces the old one instead of clearing it, so lists already handed out
			// by getAllRegistryEntries or performCallback keep their old contents.
			mRegistryList = new ArrayList<registryConfig>();
			isConfigLoaded = false;
		}
	}

	/**
	 * This method can be used by internal functions to get the entries
	 * 
	 * @return
	 */
	private synchronized List<registryConfig> getRegistryEntries() {
		// Lazy load, because mutators unload after each store and the next read has to go back to
		// the file.
		if (!isConfigLoaded) {
			loadConfig();
		}

		return mRegistryList;
	}

	/**
	 * This method will write the backup registry to file. The data shall be
	 * written only if there is any change in the data.
	 * 
	 */
	public synchronized void storeConfig() {

		/*
		 * Lets store the configuration only if the data is changed and was loaded.
		 */
		if (isDataChanged && isConfigLoaded) {
			/*
			 * Make sure the path of the registry file is available
			 */
			File parent = new File(BACKUP_REGISTRY);
			if (!parent.exists()) {
				parent.mkdirs();
			}
			/*
			 * Create a temporary file for the backup registry. This is to ensure
			 * that the registry file is not corrupted
			 */
			File f = new File(BACKUP_REGISTRY, REGISTRY + ".tmp"); //$NON-NLS-1$
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new PrintWriter(f));

				JSONObject obj = new JSONObject();
				JSONArray arr = new JSONArray();
				for (registryConfig config : mRegistryList) {

					arr.put(config.getJSONObject());
				}

				obj.put("backup", arr); //$NON-NLS-1$
				writer.write(obj.toString());
				// Cleared before the rename, so a failed rename is not retried until another
				// change sets the flag again.
				isDataChanged = false;

				/*
				 * Remove the registry file and rename the temporary file with
				 * actual file name
				 */
				File fRegistry = new File(BACKUP_REGISTRY, REGISTRY);
				if (fRegistry.exists()) {
					boolean result = fRegistry.delete();
					if (!result) {
						logger
								.severe("Error in deleting the registry files"); //$NON-NLS-1$
					}
				}
				fRegistry = new File(BACKUP_REGISTRY, REGISTRY);
				boolean result = f.renameTo(fRegistry);
				fRegistry.setReadOnly();
				if (!result) {
					logger.severe("Error in renaming registry files"); //$NON-NLS-1$
				}
			} catch (Exception ex) {
				logger.severe("Error in storing the backup registry", ex); //$NON-NLS-1$
			} finally {
				try {
					writer.close();
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Checks id is the entry is already registered in the backup
	 * 
	 * @param service
	 * @param type
	 * @param path
	 * @return
	 */
	private registryConfig isRegistered(String service, int type, String path) {
		// An entry's key is service + type + path. A null path never matches, and service must not
		// be null. Callers hold the lock and have already loaded the list.
		if (path == null) {
			return null;
		}
		for (registryConfig config : mRegistryList) {
			if (service.equals(config.app) && type == config.type
					&& path.equals(config.path)) {
				return config;
			}
		}

		return null;
	}

	/**
	 * Marks the entry for deletion from the backup registry
	 * 
	 * @param service
	 * @param type
	 * @param path
	 * @return
	 */
	public synchronized boolean unregisterFromBackup(String service, int type,
			String path) {
		// Soft delete: the entry stays in the file with markedForDeletion = 1 until
		// clearAllMarkedServices removes it. Unloading makes the next access re-read the file.
		loadConfig();
		registryConfig config = isRegistered(service, type, path);
		if (config != null) {
			config.markedForDeletion = 1;
			isDataChanged = true;
			storeConfig();
			unloadConfig();
			return true;
		}

		return false;
	}

	/**
	 * this method causes entries marked for deletion to be remvoed from the
	 * backup registry
	 */
	public void clearAllMarkedServices() {
		// The flag is set only when something is marked, so storeConfig writes nothing if no entry
		// is pending deletion.
		loadConfig();

		List<registryConfig> markedList = new ArrayList<registryConfig>();
		for (registryConfig config : mRegistryList) {
			if (config.markedForDeletion == 1) {
				markedList.add(config);
				isDataChanged = true;
			}
		}
		mRegistryList.removeAll(markedList);

		storeConfig();
	}

	/**
	 * Adds the entry to the backup registry. Calling this method many times
	 * with the same entry will result in overriding the older entry with the
	 * updated one.
	 * 
	 * @param service
	 * @param version
	 * @param type
	 * @param path
	 * @param metadata
	 * @param recursive
	 * @param preBackup
	 * @param postBackup
	 * @param preRestpre
	 * @param postRestore
	 */
	public synchronized void registerToBackup(String service, String version,
			int type, String path, String metadata, int recursive,
			String preBackup, String postBackup, String preRestpre,
			String postRestore, boolean isRegistry) {
		loadConfig();
		// Registering the same service/type/path again overwrites the other fields and clears the
		// deletion mark. app, type and isRegistry keep their first values.
		registryConfig config = isRegistered(service, type, path);
		if (config == null) {
			config = new registryConfig(service, version, type, path, metadata,
					recursive, preBackup, postBackup, preRestpre, postRestore,
					isRegistry);
			mRegistryList.add(config);
		} else {
			config.version = version;
			config.recursive = recursive;
			config.preBackup = preBackup;
			config.postBackup = postBackup;
			config.preRestore = preRestpre;
			config.postRestore = postRestore;
			config.metadata = metadata;
			config.markedForDeletion = 0;
			config.path = path;
		}
		isDataChanged = true;
		storeConfig();
		unloadConfig();
	}

	/**
	 * Returns the entries registered by the given service, that are not
	 * marked for deletion, as a JSON string
	 * 
	 * @param service
	 * @return
	 * @throws Exception
	 */
	public synchronized String queryBackupPerService(String service)
			throws Exception {
		// syncItems holds the array as a JSON string and is left out when no live entry exists. On
		// failure returnValue is false and ERROR carries the message.
		JSONObject object = new JSONObject();
		try {
			loadConfig();
			JSONArray arr = new JSONArray();
			for (registryConfig config : mRegistryList) {
				if (config.markedForDeletion == 0
						&& config.app.equals(service)) {
					arr.put(config.getJSONObject());
				}
			}
			if (arr.length() > 0) {
				object.put("syncItems", arr.toString()); //$NON-NLS-1$
			}
			object.put("returnValue", true); //$NON-NLS-1$
		} catch (Exception ex) {
			object.put("returnValue", false); //$NON-NLS-1$
			object.put("ERROR", ex.getMessage()); //$NON-NLS-1$
			logger.severe("Exception in executing queryBackupService", ex); //$NON-NLS-1$
		}
		return object.toString();
	}

	/**
	 * This internal class stores the items registered with back manager.
	 * 
	 */
	public static class registryConfig {
		public String app;
		public String version;
		public int type;
		public String path;
		public int recursive;
		public String preBackup;
		public String postBackup;
		public String preRestore;
		public String postRestore;
		public String metadata;
		public int markedForDeletion = 0;
		public boolean isRegistry = false;

		public registryConfig() {

		}

		public registryConfig(String app, String version, int type, String path,
				String metadata, int recursive, String preBackup,
				String postBackup, String preRestore, String postRestore,
				boolean isRegistry) {
			this.app = app;
			this.version = version;
			this.type = type;
			this.path = path;
			this.recursive = recursive;
			this.preBackup = preBackup;
			this.postBackup = postBackup;
			this.preRestore = preRestore;
			this.postRestore = postRestore;
			this.metadata = metadata;
			// Only TYPE_FILE (0) entries can be flagged as the registry file itself.
			if (isRegistry && type == TYPE_FILE) {
				this.isRegistry = true;
			}

		}

		/**
		 * Null callbacks and null metadata are left out, and isRegistry is written only when true.
		 * Returns null if building the object throws.
		 */
		public JSONObject getJSONObject() {
			JSONObject obj = new JSONObject();

			try {
				obj.put("service", app); //$NON-NLS-1$
				obj.put("version", version); //$NON-NLS-1$
				obj.put("type", type); //$NON-NLS-1$
				obj.put("path", path); //$NON-NLS-1$
				obj.put("recursive", recursive); //$NON-NLS-1$
				if (preBackup != null) {
					obj.put("preBackup", preBackup); //$NON-NLS-1$
				}
				if (postBackup != null) {
					obj.put("postBackup", postBackup); //$NON-NLS-1$
				}
				if (preRestore != null) {
					obj.put("preRestore", preRestore); //$NON-NLS-1$
				}
				if (postRestore != null) {
					obj.put("postRestore", postRestore); //$NON-NLS-1$
				}
				if (metadata != null) {
					obj.put("metadata", metadata); //$NON-NLS-1$
				}
				obj.put("markedForDeletion", markedForDeletion); //$NON-NLS-1$
				if (isRegistry) {
					obj.put("isRegistry", isRegistry); //$NON-NLS-1$
				}
				return obj;
			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		public String toString() {
			// Fields are joined by "$$$", and null or blank optional fields become "-". Example:
			// app "a", version "1", type 0, path "/p", recursive 0, nothing else set gives
			// "a$$$1$$$0$$$/p$$$-$$$0$$$-$$$-$$$-$$$-$$$0".
			StringWriter writer = new StringWriter();
			writer.append(app);
			writer.append(ARGSEPERATOR);
			writer.append(version);
			writer.append(ARGSEPERATOR);
			writer.append(String.valueOf(type));
			writer.append(ARGSEPERATOR);
			writer.append(path);
			writer.append(ARGSEPERATOR);
			if (null == metadata || metadata.trim().equals("")) {
				writer.append("-");
			} else {
				writer.append(metadata);
			}
			writer.append(ARGSEPERATOR);
			writer.append(String.valueOf(recursive));
			writer.append(ARGSEPERATOR);
			if (null == preBackup || preBackup.trim().equals("")) {
				writer.append("-");
			} else {
				writer.append(preBackup);
			}
			writer.append(ARGSEPERATOR);
			if (null == postBackup || postBackup.trim().equals("")) {
				writer.append("-");
			} else {
				writer.append(postBackup);
			}
			writer.append(ARGSEPERATOR);
			if (null == preRestore || preRestore.trim().equals("")) {
				writer.append("-");
			} else {
				writer.append(preRestore);
			}
			writer.append(ARGSEPERATOR);
			if (null == postRestore || postRestore.trim().equals("")) {
				writer.append("-");
			} else {
				writer.append(postRestore);
			}
			writer.append(ARGSEPERATOR);
			writer.append(String.valueOf(markedForDeletion));
			
			return writer.toString();
		}

		/**
		 * Loads from the config obtained from JSON object
		 * 
		 * @param config
		 * @return
		 */
		public boolean parseConfig(JSONObject config) {
			if (config == null) {
				return false;
			}
			try {
				// service, version, type and path are required; if one is missing this returns
				// false, and fields read before it stay set. Absent optional strings come back as
				// "", not null, which postMessage treats the same as no callback.
				app = config.getString("service");
				version = config.getString("version");
				type = config.getInt("type");
				path = config.getString("path");
				recursive = config.optInt("recursive");
				metadata = config.optString("metadata");
				preBackup = config.optString("preBackup");
				postBackup = config.optString("postBackup");

				preRestore = config.optString("preRestore");
				postRestore = config.optString("postRestore");

				markedForDeletion = config.optInt("markedForDeletion");
				isRegistry = config.optBoolean("isRegistry");
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * This is a helper method which will convert constants to integers
	 * 
	 * @param type
	 * @return
	 */
	private int getCallbackType(String type) {
		if (PREBACKUP.equals(type)) {
			return CALLBACK_PREBACKUP;
		} else if (POSTBACKUP.equals(type)) {
			return CALLBACK_POSTBACKUP;
		} else if (PRERESTORE.equals(type)) {
			return CALLBACK_PRERESTORE;
		} else if (POSTRESTORE.equals(type)) {
			return CALLBACK_POSTRESTORE;
		}

		// -1 marks an unknown operation; callbackNotified treats it as an error reply.
		return -1;
	}

	/**
	 * This list holds all the entries that needs to be processed for callback
	 * from the client when preBackup/postBackup/preRestore/postRestore is
	 * triggered.
	 */
	private List<registryConfig> callbackConfigList = new ArrayList<registryConfig>();
	/**
	 * Counts replies that will never remove an entry from callbackConfigList. The wait ends when
	 * list size minus this count reaches 0.
	 */
	private int errorCodeCount = 0;
	private List<registryConfig> activatedList;

	/**
	 * Handles the message received from event triggered by BackupService. All
	 * incoming callbacks should be handled by another backup service
	 * 
	 * @param obj
	 */
	public synchronized void callbackNotified(JSONObject obj) {
		// Example: three entries get a preBackup message. Two matching replies remove two entries,
		// leaving size 1. One error reply makes errorCodeCount 1, and 1 - 1 = 0 wakes the waiter.
		String operation = obj.optString("operation");
		String errorCode = obj.optString("errorCode", "-");
		String path = obj.optString("path", "-");
		int type = obj.optInt("type", -1);
		boolean status = false;

		boolean waitForAllresponse = false;

		status = obj.optBoolean("returnValue");

		// This branch leaves waitForAllresponse false, so it only adds to the count. The waiter is
		// woken by a later reply or by the timeout.
		if ("ErrorGenericUnknownMethod".equals(errorCode)) {
			/*
			 * Lets increment the error count as we do not have a valid
			 * callabcak service that can handle the request.
			 */
			errorCodeCount++;
		} else {
			String service = obj.optString("service");

			int operationtype = getCallbackType(operation);
			switch (operationtype) {
			// Post-operation replies are not tracked and never wake the waiter.
			case CALLBACK_POSTBACKUP:
			case CALLBACK_POSTRESTORE:

				break;

			case CALLBACK_PREBACKUP:
			case CALLBACK_PRERESTORE:
				boolean val = processCallbackEntry(service, path, type, status);
				if (!val) {
					logger
							.severe("Either callback is not registered or client has rejected the request"
									+ service + " With path=" + path);
				}
				waitForAllresponse = true;
				break;

			default:
				waitForAllresponse = true;

				String errorText = obj.optString("errorText");
				service = obj.optString("serviceName");
				processErrorCallback(service, errorText);
				break;
			}
		}

		if (waitForAllresponse
				&& (callbackConfigList.size() - errorCodeCount == 0)) {

			// Anything still listed at completion never replied and is only logged.
			for (registryConfig errorConfig : callbackConfigList) {
				logger.severe("No call back received for " + operation
						+ " from the API Service=" + errorConfig.app);
			}
			// When all the services have received the callback, we will notify
			// the call that posted and waiting for the callbacks

			synchronized (this) {
				notifyAll();
			}
		}
	}

	private void processErrorCallback(String service, String errorText) {
		errorCodeCount++;
		logger.severe("Received Error call back message From " + service
				+ "With error text " + errorText + "--" + errorCodeCount);
	}

	/**
	 * @param service
	 * @param path
	 * @param type
	 * @param status
	 * @return
	 */
	private boolean processCallbackEntry(String service, String path, int type,
			boolean status) {

		if (service == null || path == null) {
			return false;
		}
		// A match is removed from the pending list whatever its status. Only accepted entries go
		// to activatedList. The list is modified inside the loop, so the loop must end right after
		// with return or break.
		for (registryConfig config : callbackConfigList) {
			if (service.equals(config.app) && path.equals(config.path)
					&& type == config.type) {
				callbackConfigList.remove(config);
				logger.info("Removing from the callback Config list"
						+ callbackConfigList.size());
				if (status) {
					activatedList.add(config);
					logger.info("ADDING TO ACTIVATED LIST"
							+ activatedList.size());
				} else {
					logger
							.severe("Rejected the callback from " + service
									+ " Return value received is false");
					break;
				}

				return true;
			}
		}

		System.out.println("Size on callback==" + callbackConfigList.size()
				+ "    " + activatedList.size());
		return false;
	}

	public List<registryConfig> getBackupAcknowlededEntries(
			BackupService service, boolean resume, boolean fullbackup)
			throws Exception {
		// Read-only view, so callers cannot change the list the callbacks filled.
		return Collections.unmodifiableList(performCallback(
				CALLBACK_PREBACKUP, service, resume, fullbackup));
	}

	/**
	 * Returns the live registry list, not a copy.
	 */
	public List<registryConfig> getAllRegistryEntries() {
		return getRegistryEntries();
	}

	public List<registryConfig> performCallback(int type, BackupService service,
			boolean resume) throws LSException {
		return performCallback(type, service, resume, false);
	}
	
	public synchronized List<registryConfig> performCallback(int type, BackupService service,
			boolean resume, boolean fullbackup) throws LSException {
		/*
		 * get all the registry entries. We are using the API and internal calls
		 * the file can be modified abetter to return the copy than reference
		 * DO NOT USE the list entries for any changes.
		 */
		List<registryConfig> configList = getRegistryEntries();
		// Per-run state is reset before any message is posted, so replies are counted against this
		// run's lists.
		activatedList = new ArrayList<registryConfig>();
		callbackConfigList = new ArrayList<registryConfig>();
		errorCodeCount = 0;
		logger.info("Setting the error code count to 0");
		boolean waitForResponse = false;
		switch (type) {
		case CALLBACK_PREBACKUP:
			waitForResponse = postMessage(service, configList, "preBackup",
					resume, fullbackup);

			break;
		// Post callbacks always send resume = false and are not waited for.
		case CALLBACK_POSTBACKUP:
			postMessage(service, configList, "postBackup", false, fullbackup);
			break;
		case CALLBACK_PRERESTORE:
			waitForResponse = postMessage(service, configList, "preRestore",
					resume, fullbackup);

			break;
		case CALLBACK_POSTRESTORE:
			postMessage(service, configList, "postRestore", false, fullbackup);

			break;

		}

		// wait releases the monitor so callbackNotified can run. It returns on notifyAll or after
		// 36000 ms, and the entries accepted so far are returned either way.
		if (waitForResponse) {
			synchronized (this) {
				try {
					// Waits for maximum of 36 seconds.
					long deadline = System.currentTimeMillis() + 36000L;
					long remaining = 36000L;
					while (callbackConfigList.size() - errorCodeCount > 0
							&& remaining > 0) {
						wait(remaining);
						remaining = deadline - System.currentTimeMillis();
					}
					System.out
							.println("Received the notification that all callbacks are done");
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				return activatedList;
			}
		}

		return activatedList;

	}

	/**
	 * @param service
	 * @param configList
	 * @param operation
	 * @param resume
	 * @param fullbackup
	 * @return true if at least one callback message was sent
	 */
	private boolean postMessage(BackupService service,
			List<registryConfig> configList, String operation, boolean resume,
			boolean fullbackup) {
		boolean hasPosted = false;
		boolean isResumeCallback = false;

		/*
		 * First loop, adds all registered services into the put all the config
		 * which contains a callback to the callback list. This is to ensure
		 * that if any service sends response back before the message is posted
		 * to all clients, the caller thread and callback thread does not end up
		 * in a race condition. This is because the size is table since all the
		 * entries that has callback is already there in the callback Config
		 * list.
		 */
		for (registryConfig config : configList) {
			String backupCallback = null;
			if (PREBACKUP.equals(operation)) {
				backupCallback = config.preBackup;
				isResumeCallback = true;
			} else if (POSTBACKUP.equals(operation)) {
				backupCallback = config.postBackup;
			} else if (PRERESTORE.equals(operation)) {
				backupCallback = config.preRestore;
				isResumeCallback = true;
			} else if (POSTRESTORE.equals(operation)) {
				backupCallback = config.postRestore;
			}
			if (backupCallback != null && !"".equals(backupCallback.trim())) {
				callbackConfigList.add(config);
			}
		}

		// Entries with no callback for this operation skip the handshake and count as accepted
		// straight away.
		for (registryConfig config : configList) {
			String backupCallback = null;
			if (PREBACKUP.equals(operation)) {
				backupCallback = config.preBackup;
				isResumeCallback = true;
			} else if (POSTBACKUP.equals(operation)) {
				backupCallback = config.postBackup;
			} else if (PRERESTORE.equals(operation)) {
				backupCallback = config.preRestore;
				isResumeCallback = true;
			} else if (POSTRESTORE.equals(operation)) {
				backupCallback = config.postRestore;
			}
			if (backupCallback != null && !"".equals(backupCallback.trim())) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("service", config.app); //$NON-NLS-1$
					obj.put("type", config.type); //$NON-NLS-1$
					obj.put("path", config.path); //$NON-NLS-1$
					obj.put("version", config.version); //$NON-NLS-1$
					obj.put("recursive", config.recursive); //$NON-NLS-1$
					obj.put("metadata", config.metadata); //$NON-NLS-1$
					obj.put("operation", operation); //$NON-NLS-1$
					// resume is sent only with preBackup and preRestore. fullbackup is sent only
					// with preBackup and only when true.
					if (isResumeCallback) {
						obj.put("resume", resume);
					}
					if (fullbackup && PREBACKUP.equals(operation)) {
						obj.put("fullbackup", true);
					}
					// Replies come back through the "backupServiceResponse" handler and reach
					// callbackNotified.
					service.sendMessage(backupCallback, obj.toString(),
							"backupServiceResponse");
					logger.info("Message published " + obj.toString());
					hasPosted = true;
				} catch (Exception ex) {
					logger.severe("Error in sending backup notification", ex);
					ex.printStackTrace();
				}
			} else {
				activatedList.add(config);
			}

		}
		return hasPosted;
	}
}
