/*
 * Runs a bus service that opens the import app once the application manager is connected, the
 * account token is valid and the migration file exists, then serves that app's calls to import,
 * report on and delete the file's PIM data. Startup runs through subscription callbacks: the
 * app-manager status reply fetches the token or subscribes to storage, the token reply subscribes
 * to storage, and each storage signal checks for the file. Static fields carry this state between
 * callbacks, and a launch that cannot happen yet waits in pendingAppLaunch for the next connected
 * status.
 */
package com.belraria.dataimport;

import com.belraria.accounts.Account;
import com.belraria.accounts.SingletonAccount;
import com.belraria.dataimport.importer.BaseStatusNotifier;
import com.belraria.dataimport.importer.PIMImporter;
import com.belraria.dataimport.importer.PIMItems;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Calendar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataImportService extends LunaServiceThread {

	/**
	 * Path of the migration file, overridable through the dataimport.migrationFile system
	 * property; every file check, import, delete and type lookup here uses it.
	 */
	private static final String MIGRATION_FILE = System.getProperty("dataimport.migrationFile", "/media/internal/migration.mig");

	private PIMImporter pIMImporter = null;

	private static ServiceMessage systemUIMessage = null;

	/**
	 * Request kept by getDataTransferStatus; the static send methods respond on it for each
	 * progress, error or done update, and send nothing while it is null.
	 */
	private static ServiceMessage statusUIMessage = null;

	private static boolean isAppManagerAvailable = false;

	/**
	 * Set when the file is found before the app manager is connected and the account is valid, so
	 * checkIfAppManagerAvailable can launch later.
	 */
	private static boolean pendingAppLaunch = false;

	private enum AccountState {
		NONE, VALID, INVALID
	};

	/**
	 * Stays NONE until a reply carries a token; a reply without one leaves it NONE, so the next
	 * app-manager status asks for the token again.
	 */
	private static AccountState accountState = AccountState.NONE;

	private static MessageReceipt storageReceipt = null;

	private static MessageReceipt acctReceipt = null;

	private static MessageReceipt appManReceipt = null;

	/**
	 * Counts handed to the last import, read by getDataTransferReport; null until importData has
	 * run.
	 */
	private static PIMItems pimItems = null;
	/**
	 * Sync choice of the last import; "yahoo" skips the calendar wait and limits the report to
	 * memos and tasks.
	 */
	private String syncChoice = null;

	/**
	 * Forwards the importer's progress to the static send methods below.
	 */
	private static BaseStatusNotifier notifier = new StatusNotifier();

	/**
	 * Subscribe to the application manager's server status
	 */
	@Override
	protected void init() {
		super.init();
		subscribeToAppManagerStatus();
	}

	/**
	 * The last argument names the method in this class that handles each reply, so every
	 * PartitionAvail signal runs checkIfFileAvailable.
	 */
	private void subscribeToStorage() {
		logger.info("Subscribing to storage");
		storageReceipt = sendMessage(
				"palm://com.belraria.lunabus/signal/addmatch",
				"{\"category\":\"/storaged\", \"method\":\"PartitionAvail\", \"subscribe\":true}",
				"checkIfFileAvailable");
	}

	private void subscribeToAppManagerStatus() {
		logger.info("Subscribing to app manager");
		appManReceipt = sendMessage(
				"luna://com.belraria.lunabus/signal/registerServerStatus",
				"{\"serviceName\":\"com.palm.applicationManager\",\"subscribe\":\"true\"}",
				"checkIfAppManagerAvailable");
	}

	private void getAccountToken() {
		// Replies go to readAccountToken.
		acctReceipt = sendMessage(
				"palm://com.belraria.accountservices/getAccountToken", "{}",
				"readAccountToken");
	}

	public void readAccountToken(ServiceMessage pMessage) throws JSONException,
			LSException {
		JSONObject pload = pMessage.getJSONPayload();
		logger.info("------------ readAccountToken ------------ "
				+ pload.toString());
		if (pload.has("token")) {
			// A token with accountState "Invalid" blocks launching; any other or missing
			// accountState counts as valid and starts watching storage.
			if ("Invalid".equals(pload.optString("accountState", null))) {
				accountState = AccountState.INVALID;
			} else {
				accountState = AccountState.VALID;
				subscribeToStorage();
			}
		}
	}

	public void checkIfFileAvailable(ServiceMessage pMessage)
			throws JSONException, LSException {
		File migFile = new File(MIGRATION_FILE);
		// A missing file does nothing here; the next storage signal checks again.
		if (migFile.exists()) {
			logger.info("Yes, file exists");
			logger.info("isAppManagerAvailable " + isAppManagerAvailable);
			if (isAppManagerAvailable && accountState == AccountState.VALID) {
				logger.info("---------- launch DTA -----------");
				launchApp();
				pendingAppLaunch = false;
			} else {
				pendingAppLaunch = true;
			}
		}
	}

	private void launchApp() throws JSONException, LSException {
		JSONObject params = new JSONObject();
		params.put("id", "com.belraria.app.dataimport");
		sendMessage("palm://com.belraria.applicationManager/open",
				params.toString(), null);
	}

	public void checkIfAppManagerAvailable(ServiceMessage pMessage)
			throws JSONException, LSException {
		logger.info("-------- Is LunaSysMgr up? --------- "
				+ pMessage.getJSONPayload().toString());

		// Each status change re-checks the account: with no token yet it asks for one, otherwise
		// it subscribes to storage again so the file check can run once more.
		if (accountState == AccountState.NONE) {
			getAccountToken();
		} else {
			subscribeToStorage();
		}

		// getBoolean throws if the payload lacks connected; a launch deferred by
		// checkIfFileAvailable runs only once both conditions hold.
		if (pMessage.getJSONPayload().getBoolean("connected")) {
			isAppManagerAvailable = true;
			if (pendingAppLaunch && accountState == AccountState.VALID) {
				launchApp();
				pendingAppLaunch = false;
			}
		} else {
			isAppManagerAvailable = false;
		}
	}

	public void getStatus(ServiceMessage pMessage) throws JSONException,
			LSException {

		// Replies that no data is ready yet and keeps the request in systemUIMessage.
		systemUIMessage = pMessage;
		systemUIMessage.respond(new JSONObject().put("returnValue", true)
				.put("dataReady", false).toString());
	}

	/**
	 * Returns the first calendar in the account's folder that is not read-only, or null when the
	 * account is null or every calendar is read-only.
	 */
	private Calendar getCalendar(Account acct) throws ActiveRecordException {
		List<Calendar> calendars = null;
		Calendar selectedCalendar = null;
		if (acct != null) {
			calendars = ActiveRecord.find(acct.getFolder().sqlAll(
					Calendar.class));
			// find first non-read only calendar
			for (Calendar c : calendars) {
				if (!c.isReadOnly) {
					selectedCalendar = c;
					break;
				}
			}
		}
		return selectedCalendar;
	}

	// Poll up to six times for a writable calendar of the account
	private Calendar pollIfCalendarAvailable(String accountId)
			throws ActiveRecordException {
		Account acct = null;
		Calendar selectedCalendar = null;
		acct = ActiveRecord.findById(Account.class,
				ActiveRecord.getIdAsLong(accountId));
		if (acct != null) {
			// Six attempts with a 10-second sleep after each miss give the 60-second wait that
			// importData logs; null is returned if all fail or the account is not found.
			for (int i = 1; i <= 6; i++) {
				selectedCalendar = getCalendar(acct);
				if (selectedCalendar != null) {
					return selectedCalendar;
				} else {
					try {
						try {
							Thread.sleep(10000);
							logger
									.warning("Calendar is still not available, retrying...");
						} catch (InterruptedException ie) {
							// ignore
						}
					} catch (Throwable e) {
						// This is ok..
					}
				}
			}
		}
		return selectedCalendar;

	}

	public void importData(ServiceMessage pMessage) throws JSONException,
			LSException {
		JSONObject requestParams = pMessage.getJSONPayload();

		Calendar selectedCalendar = null;
		if (requestParams != null) {
			String accountId = null;
			try {
				// The stream is opened first, so a missing file raises an IOException and is
				// answered with IMPORT_ERROR before any success reply.
				BufferedInputStream inputStream = new BufferedInputStream(
						new FileInputStream(MIGRATION_FILE));

				// getString throws JSONException when syncChoice is missing, which ends in the
				// IMPORT_ERROR reply.
				syncChoice = requestParams.getString("syncChoice");

				if (!requestParams.isNull("accountId")) {
					accountId = requestParams.getString("accountId");
				}
				// Respond that the data transfer has started
				pMessage.respondTrue();

				// Get the calendar.
				if (accountId != null && !"yahoo".equalsIgnoreCase(syncChoice)) {
					// Only non-yahoo imports with an account id wait for a writable calendar; here
					// the result only decides whether the warning below is logged.
					selectedCalendar = pollIfCalendarAvailable(accountId);
				}

				if (selectedCalendar == null) {
					logger
							.severe("Could not get a calendar after waiting for 60 seconds");
				}

				// A new PIMItems is created for each import, so getDataTransferReport reports on
				// the object handed to this run.
				pimItems = new PIMItems();
				pIMImporter = new PIMImporter(MIGRATION_FILE, pimItems,
						notifier);
				if (inputStream != null) {
					pIMImporter.importPIMtems(inputStream, syncChoice,
							accountId);
				}
			} catch (JSONException je) {
				logger.severe("Error in importing PIM data", je);
				pMessage.respondError("IMPORT_ERROR",
						"Error in importing PIM data");
			} catch (IOException ioe) {
				logger.severe("Error in importing PIM data", ioe);
				pMessage.respondError("IMPORT_ERROR",
						"Error in importing PIM data");
			} catch (Exception e) {
				logger.severe("Error in importing PIM data", e);
				pMessage.respondError("IMPORT_ERROR",
						"Error in importing PIM data");
			} finally {
				// The file is deleted whether or not the import succeeded; deleteData gets this
				// request, so it replies again only if the payload has sendResponse, or with
				// FILE_NOT_FOUND if the file is already gone.
				deleteData(pMessage);
			}
		} else {
			logger.severe("Error in importing PIM data as requestparams are null");
			pMessage.respondError("IMPORT_ERROR",
					"Error in importing PIM data");
		}
	}

	/**
	 * A success reply is sent only when the payload has sendResponse, while a missing file or a
	 * SecurityException is always answered with an error.
	 */
	public void deleteData(ServiceMessage pMessage) throws JSONException,
			LSException {
		JSONObject requestParams = pMessage.getJSONPayload();

		try {
			File f = new File(MIGRATION_FILE);

			if (f.exists() && f.isFile()) {
				// delete can return false without throwing; that result is only logged and the
				// success path still runs.
				boolean isDeleted = f.delete();
				logger.info("Is file deleted --------> " + isDeleted);

				if (requestParams != null && requestParams.has("sendResponse")) {
					pMessage.respondTrue();
				}
			} else {
				pMessage.respondError("FILE_NOT_FOUND",
						"migration.mig file is not found");
			}

		} catch (SecurityException se) {
			logger.severe("Could not delete file migration.mig file", se);
			pMessage.respondError("DELETE_DATA_ERROR",
					"Could not delete file migration.mig file");
		}
	}

	public void getLocalAccount(ServiceMessage pMessage) throws JSONException,
			LSException {
		// Replies with the local login as userName, or NULL_ACCOUNT when there is no account or no
		// login.
		Account localAcct = SingletonAccount.get();
		if (localAcct != null && localAcct.getLogin() != null) {
			pMessage.respond(new JSONObject()
					.put("userName", localAcct.getLogin()).toString());
		} else {
			logger.severe("Got null local account name");
			pMessage.respondError("NULL_ACCOUNT",
					"Could not get local account details");
		}
	}

	public void getDataTransferStatus(ServiceMessage pMessage)
			throws JSONException, LSException {
		// Keeps this request as the channel for later progress replies; a newer call replaces the
		// older one.
		statusUIMessage = pMessage;
		statusUIMessage.respondTrue();
	}

	public static void sendDataTransferDone() throws JSONException, LSException {
		System.out.println("------------ send transfer status done-----------"
				+ statusUIMessage);
		// Without a status request stored, the done update is dropped.
		if (statusUIMessage != null) {
			JSONObject response = new JSONObject().put("returnValue", true)
					.put("doneTransfer", true);
			statusUIMessage.respond(response.toString());
		}
	}

	public static void sendDataTransferStatus(int currentCount, int totalCount,
			String pimType, boolean doneTransfer) throws JSONException,
			LSException {
		System.out.println("------------ send transfer status -----------"
				+ statusUIMessage);

		if (statusUIMessage != null) {
			JSONObject response = new JSONObject().put("returnValue", true);
			// Counts and type are added only when totalCount is above zero and pimType is set; for
			// example (0, 0, null, true) sends just returnValue and doneTransfer true.
			if (totalCount > 0 && pimType != null) {
				response.put("currentCount", currentCount).put("totalCount",
						totalCount).put("pimType", pimType);
			}
			response.put("doneTransfer", doneTransfer);
			statusUIMessage.respond(response.toString());
		}
	}

	public static void sendDataTransferError(String errorCode)
			throws JSONException, LSException {
		if (statusUIMessage != null) {
			JSONObject response = new JSONObject().put("returnValue", true)
					.put("errorCode", errorCode);
			statusUIMessage.respond(response.toString());
		}
	}

	public void getDataTransferReport(ServiceMessage pMessage)
			throws JSONException, LSException {
		// Answers NO_REPORT until importData has created pimItems.
		if (pimItems != null) {
			boolean isSuccessful = false;
			// For yahoo only memos and tasks decide success, so 4 of 4 memos and 2 of 2 tasks
			// succeed whatever the contact counts; otherwise all four saved counts must equal
			// their totals.
			if (syncChoice != null && "yahoo".equalsIgnoreCase(syncChoice)) {
				if (pimItems.getSavedMemos() == pimItems.getTotalMemos()
						&& pimItems.getSavedTasks() == pimItems.getTotalTasks()) {
					isSuccessful = true;
				}
			} else {
				if (pimItems.getSavedContacts() == pimItems.getTotalContacts()
						&& pimItems.getSavedEvents() == pimItems
								.getTotalEvents()
						&& pimItems.getSavedMemos() == pimItems.getTotalMemos()
						&& pimItems.getSavedTasks() == pimItems.getTotalTasks()) {
					isSuccessful = true;
				}
			}

			JSONObject response = new JSONObject().put("returnValue", true)
					.put("isSuccessful", isSuccessful);
			// Contact and event counts are left out of yahoo reports, matching the success check
			// above.
			if (!"yahoo".equalsIgnoreCase(syncChoice)) {
				response.put("savedContacts", pimItems.getSavedContacts()).put(
						"totalContacts", pimItems.getTotalContacts());
				response.put("savedEvents", pimItems.getSavedEvents()).put(
						"totalEvents", pimItems.getTotalEvents());
			}

			response
					.put("savedMemos", pimItems.getSavedMemos())
					.put("totalMemos", pimItems.getTotalMemos());
			response
					.put("savedTasks", pimItems.getSavedTasks())
					.put("totalTasks", pimItems.getTotalTasks());

			pMessage.respond(response.toString());
		} else {
			pMessage.respondError("NO_REPORT", "Could not get report");
		}
	}

	public void getTransferredPIMTypes(ServiceMessage pMessage)
			throws JSONException, LSException {
		// Totals come from the migration file itself, not from pimItems, so they do not depend on
		// a previous import; null items give NO_DATA.
		PIMItems items = PIMImporter.getPIMItems(MIGRATION_FILE);
		if (items != null) {
			JSONObject response = new JSONObject();
			response.put("totalContacts", items.getTotalContacts());
			response.put("totalEvents", items.getTotalEvents());
			response.put("totalMemos", items.getTotalMemos());
			response.put("totalTasks", items.getTotalTasks());

			response = new JSONObject().put("returnValue", true).put(
					"pimTypes", response);
			pMessage.respond(response.toString());
		} else {
			pMessage.respondError("NO_DATA",
					"Could not get pim types from mig file");
		}
	}
}
