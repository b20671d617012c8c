/*
 * Runs a bus service that creates and checks PIM accounts, posts per-account sync jobs to a
 * background SyncThread, and books the next timed sync with a task scheduler. Requests such as
 * createAccount, sync, delayedSync, immediateSync and syncAll end in the private sync(SyncData).
 * That method records a SyncStatus row, adds it to currentlySyncing and posts a SyncMessage, which
 * the thread answers through syncFinished. syncFinished pops that queue, clears syncInProgress,
 * schedules the next task and answers any saved setup request. Subscriptions made in init drive
 * connectionAvailable and the restore gate, and while the connection is down syncs stop before
 * posting and are retried once it returns. Two queues depend on replies arriving in the order
 * requests were sent: currentlySyncing with syncFinished, and pendingTaskParams with
 * handleScheduledTask.
 */
package com.belraria.pimsync;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorMessage;
import com.belraria.luna.message.ErrorResponse;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Calendar;
import com.belraria.pimsync.data.SyncStatus;
import com.belraria.pimsync.transports.FacebookTransport;
import com.belraria.pimsync.transports.Parameter;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Callback names passed to sendMessage, such as handleCMStatus or handleAccountList, match public
 * methods of this class that take a message, and the replies to those requests arrive through
 * them.
 */
public class PIMSyncService extends LunaServiceThread {
	
	/**
	 * Used as the service codes sent to the accounts service, and compared against
	 * SyncData.thingThatFailed to choose which app to open.
	 */
	public static final String  CONTACTS_SYNC         = "CONTACTS";
	public static final String  CALENDAR_SYNC         = "CALENDAR";
	public static final int     ACTIVITY_MINUTES      = 15;
	/**
	 * Static copy of this instance's logger, set in init; it stays null until init has run.
	 */
	public static ServiceLogger instanceLogger;
	/**
	 * Static, so it is shared by every instance. It starts false, so sync(SyncData) stops before
	 * posting until handleConnectionAvailable(true) runs: from init when hosted, otherwise from
	 * handleCMStatus.
	 */
	private static boolean      connectionAvailable   = false;
	
	/**
	 * Created and started in init. Both sync(SyncData) and removeAccount post their messages to
	 * it.
	 */
	private SyncThread      syncThread;
	/**
	 * Receipt of the connection manager getstatus subscription; cleanup cancels it.
	 */
	private MessageReceipt  cmReceipt;
	/**
	 * Receipt of the boot-status subscription. It is cancelled before each resubscription and in
	 * cleanup.
	 */
	private MessageReceipt  smReceipt;
	/**
	 * Keyed by account tag. It holds a createAccount request so that syncFinished can answer it
	 * once the initial sync for that tag is done, then drops it.
	 */
	Hashtable<String, ServiceMessage> accountSetupMessages = new Hashtable<String, ServiceMessage>();
	/**
	 * One entry is added per setTimeoutTask request in scheduleNextSyncTask. handleScheduledTask
	 * takes the head for each reply, so entries pair with replies only by order, and a reply
	 * arriving with the queue empty makes remove() throw NoSuchElementException.
	 */
	private Queue<JSONObject> pendingTaskParams = new LinkedList<JSONObject>();
	/**
	 * Holds one SyncStatus per job posted to the sync thread, in posting order. syncFinished
	 * removes the head for each reply, createAccount checks whether it is empty, and
	 * handleConnectionAvailable uses it to skip jobs already queued.
	 */
	private Queue<SyncStatus> currentlySyncing = new LinkedList<SyncStatus>();
	// when we get a SyncFinished, we'll add one of these for each real activity we need to stop
	private Queue<String> activeActivityIds = new LinkedList<String>();
	
	/**
	 * Domain and login pair that handleAccountList uses to merge the same account across the
	 * contacts and calendar account lists.
	 */
	private static class SyncJob {
		String domain;
		String username;
	}
		
	/**
	 * Count of getAllAccountsForService replies still awaited. doRestoreCompleted adds two, each
	 * handleAccountList call subtracts one, and the merge runs only when it reaches zero.
	 */
	private int pendingAccountLists = 0;
	/**
	 * Every account-list reply handleAccountList has received; each merge reads all lists stored
	 * here.
	 */
	private List<JSONObject> accountLists = new ArrayList<JSONObject>();
	/**
	 * Set when restoreCompleted arrives before the gate below is open. handleSMStatus then runs
	 * the restore and clears this flag.
	 */
	private boolean restorePending = false;
	/**
	 * Gate for running a restore. It is opened in init when hosted, or by handleSMStatus once boot
	 * has finished outside first use.
	 */
	private boolean applicationManagerIsReadyAfterFirstuse = false;
	
	/**
	 * Each row maps a request code (column 0) to the service type name passed to AccountManager
	 * (column 1).
	 */
	private final static Object[][] serviceTypeTable = {
		{CONTACTS_SYNC, "CONTACTS"},
		{CALENDAR_SYNC, "CALENDAR"}
	};

	/**
	 * Scans the table for a row whose code equals the argument, so "CALENDAR" gives "CALENDAR". An
	 * unknown or null code gives null, because equals(null) is false.
	 */
	private String getServiceTypeForCode(String code) {
		String serviceType = null;
		for (int i = 0; i < serviceTypeTable.length; i++) {
			if (serviceTypeTable[i][0].equals(code)) {
				serviceType = (String)serviceTypeTable[i][1];
				break;
			}
		}
		return serviceType;
	}

	
	/**
	 * Read by sync(SyncData) to decide whether to post the job or leave it flagged for retry.
	 */
	public static boolean isConnectionAvailable() {
		return connectionAvailable;
	}

	@Override
	protected void init() {
		super.init();
		instanceLogger = logger;
		
		// Register callbacks for the specified endpoints
		registerCategory("/facebook", new FacebookCategoryHandler(this));
		
		// Start sync thread
		syncThread = new SyncThread(this);
		// The thread is initialised and given its priority before start, so both are in place
		// before it runs any message.
		syncThread.init();
		// Lowest priority is a scheduling hint that puts sync work behind the service's own
		// request handling.
		syncThread.setPriority(Thread.MIN_PRIORITY);
		syncThread.start();
		
		// Only in non-hosted do we care about connection manager.
		if (ConfigRoot.isHosted()) {
			// No connection manager is consulted when hosted, so the network is taken as up right
			// away; this also retries any SyncStatus still flagged syncInProgress.
			handleConnectionAvailable(true);
			// no system manager is asked when hosted: first use is over
			applicationManagerIsReadyAfterFirstuse = true;
		}
		else {
			// Asks the bus to report when the connection manager joins or leaves; each report goes
			// to connectionManagerStatus.
			sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus",
			            "{\"serviceName\":\"com.palm.connectionmanager\",\"subscribe\":\"true\"}",
			            "connectionManagerStatus");
			// Same presence subscription for the system manager, reported to systemManagerStatus.
			sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus",
			            "{\"serviceName\":\"com.palm.systemmanager\",\"subscribe\":\"true\"}",
			            "systemManagerStatus");
		}
	}
	
	/**
	 * Runs on each presence report for the system manager and acts only when it is connected.
	 * getBoolean throws JSONException if "connected" is missing.
	 */
	public void systemManagerStatus(ServiceMessage msg) throws JSONException {
		if (msg.getJSONPayload().getBoolean("connected")) {
			logger.warning("SystemManager is on the bus, subscribing for SM changes.");
			// Cancelling the old receipt leaves a single boot-status subscription when the system
			// manager rejoins the bus.
			if (smReceipt != null) {
				smReceipt.cancel();
			}
			
			smReceipt = sendMessage("palm://com.belraria.systemmanager/getBootStatus",
					                "{\"subscribe\":true}",
					                "handleSMStatus");
		}
	}
	
	/**
	 * On a connected report, subscribes to the connection status; every status update then reaches
	 * handleCMStatus.
	 */
	public void connectionManagerStatus(ServiceMessage message) throws JSONException {
		if (message.getJSONPayload().getBoolean("connected")) {
			logger.warning("ConnectionManager is on the bus, subscribing for CM changes.");
			cmReceipt = sendMessage("palm://com.belraria.connectionmanager/getstatus",
				                    "{\"subscribe\":true}",
				                    "handleCMStatus");
		}
	}
	
	/**
	 * optBoolean treats missing keys as false, so only a payload with finished=true and firstUse
	 * absent or false opens the restore gate. Any deferred restore then runs at once.
	 */
	public void handleSMStatus(ServiceMessage msg) throws JSONException, LSException {
		JSONObject params = msg.getJSONPayload();
		if (params.optBoolean("finished")) {
			if (!params.optBoolean("firstUse")) {
				applicationManagerIsReadyAfterFirstuse = true;
				
				if (restorePending) {
					logger.info("Due to the application manager being ready, contacts being up, and not being in first use.... lets restore.");
					doRestoreCompleted();
					// Cleared after doRestoreCompleted has sent its requests, so a later
					// boot-status update does not restore again.
					restorePending = false;
				}
			}
		}
	}
	
	/**
	 * Both subscriptions are cancelled before the superclass cleanup. The fields are nulled so a
	 * second cleanup call does not cancel them again.
	 */
	@Override
	protected void cleanup() {
		if (cmReceipt != null) {
			cmReceipt.cancel();
			cmReceipt = null;
		}
		
		if (smReceipt != null) {
			smReceipt.cancel();
			smReceipt = null;
		}
		
		super.cleanup();
	}
	
	/**
	 * Liveness check that always answers with the fixed string.
	 */
	public void ping(ServiceMessage msg) throws LSException {
		msg.respond("PONG");
	}
	
	/**
	 * Answers true right away, whether the restore runs now or waits for handleSMStatus to open
	 * the gate.
	 */
	public void restoreCompleted(ServiceMessage msg) throws JSONException, LSException {
		msg.respondTrue();
		if (applicationManagerIsReadyAfterFirstuse) {
			logger.info("Restore was completed after application manager was started, lets restore!");
			doRestoreCompleted();
		}
		else {
			logger.info("Lets store the message away for now.");
			restorePending = true;
		}
	}
	
	/**
	 * One JSONObject is reused, but toString is taken before "service" is overwritten, so the
	 * first request carries CONTACTS and the second CALENDAR.
	 */
	private void doRestoreCompleted() throws JSONException, LSException {
		JSONObject params = new JSONObject();
		params.put("service", CONTACTS_SYNC);			
		sendMessage("luna://com.belraria.accounts/getAllAccountsForService",
				params.toString(),
				"handleAccountList");
		// The counter rises once per request so handleAccountList can tell when both replies are
		// in.
		pendingAccountLists++;
		
		params.put("service", CALENDAR_SYNC);			
		sendMessage("luna://com.belraria.accounts/getAllAccountsForService",
				params.toString(),
				"handleAccountList");
		pendingAccountLists++;			
	}
	
	/**
	 * Each reply is stored and lowers the counter. The first of the pair returns early, and the
	 * second merges every stored list and starts an initial sync for each account not yet known.
	 */
	public void handleAccountList(ServiceMessage msg) throws JSONException, ActiveRecordException {
		pendingAccountLists--;

		// queue up the account info in a list
		JSONObject response = msg.getJSONPayload();
		accountLists.add(response);

		// if pending count is not zero, wait for the other
		if (pendingAccountLists > 0) {
			return;
		}
		
		// build the entire list of unique domain+username
		Hashtable<String, SyncJob> jobs = new Hashtable<String, SyncJob>();
		for (JSONObject json : accountLists) {
			// getJSONArray throws JSONException if a reply has no "list" array, and the method
			// stops before any sync starts.
			JSONArray arr = json.getJSONArray("list");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject acctJson = arr.getJSONObject(i);
				// optString returns an empty string for a missing key, so the length checks below
				// skip entries lacking a domain or login.
				String domain = acctJson.optString("domain");
				String username = acctJson.optString("login");
				if (domain == null || domain.length() <= 0 || username == null || username.length() <= 0) {
					continue;
				}
				SyncJob job = new SyncJob();
				job.domain = domain;
				job.username = username;
				// The key is the domain followed by the login, for example "mail" + "bob" gives
				// "mailbob". An account listed under both services therefore yields one job.
				jobs.put(job.domain + job.username, job);
			}
		}
		
		// now launch a sync for each distinct domain+username
		for (SyncJob job : jobs.values()) {
			
			// A SyncStatus row for the pair means the account was already synced on this device,
			// so it is skipped.
			SyncStatus status = ActiveRecord.findFirst(Sql.all(SyncStatus.class)
					.where("domain = ? AND username = ?", job.domain, job.username));
			if (status != null) {
				logger.info("after restore, skipping acct (already set up), domain=" + job.domain +
						" user=" + job.username.hashCode());
				continue;
			}
			
			logger.info("after restore, syncing acct, domain=" + job.domain +
					" user=" + job.username.hashCode());

			SyncData sd = new SyncData();
			sd.username = job.username;
			sd.domain = job.domain;
			// initialSync makes sync(SyncData) mark the status as an initial sync, so an
			// interrupted run is detected later.
			sd.initialSync = true;
			sync(sd);
		}
	}

	@Deprecated
	public void listAccountsToCreate(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();

		String type = params.getString("type");
		String serviceType = getServiceTypeForCode(type);
		String response = AccountManager.getAllAccountTypesForService(serviceType);

		msg.respond(response);
	}
	
	public void saveAccount(ServiceMessage msg) throws Exception {
		createAccount(msg);
	}
	
	/**
	 * Finds or creates the account, tests its login, and on success queues an initial sync whose
	 * reply answers this message later. On failure it undoes the partial account.
	 */
	public void createAccount(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();

		long   accountTypeId = params.getLong("accountTypeId");
		String username = params.getString("username");
		String password = params.getString("password") ;
		// optString with a null default gives null when "serviceType" is absent, which selects the
		// both-services path below.
		String serviceType = params.optString("serviceType", null);
		boolean setupRelated = params.optBoolean("setupRelated", false);
		
		LoginResult result = new LoginResult();
		result.setSuccess(false);
		
		AccountType accountType = ActiveRecord.findById(AccountType.class, accountTypeId);

		List<String> serviceTypes = new ArrayList<String>();

		// at this time, we support CONTACTS and CALENDAR services
		if (serviceType == null) {
			// With no service type given, the account is set up for both services, and serviceType
			// falls back to CONTACTS so later steps that need one still have a value.
			serviceTypes.add("CONTACTS");
			serviceTypes.add("CALENDAR");
			serviceType = "CONTACTS";
		}
		else {
			serviceTypes.add(serviceType);
		}
		  
		Account account = AccountManager.findOrCreateAccount(accountType, serviceTypes, username, password);
		// An account already stored is answered with an error, and no login or sync is attempted.
		if (account.wasFoundInDB()) {
			result.setErrorMessage("AcctMgr_Acct_Already_Exists");
			msg.respond(result.toJSONString());
			return;
		}
		
		// test the login
	    AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
	    if (svcType == null) {
			result.setErrorMessage("AcctMgr_Acct_Not_Created");
			msg.respond(result.toJSONString());
	    }
	    else {
			try {
				Class<?> svcClass = svcType.getServiceClass();
				// newInstance needs a public no-argument constructor. Any Throwable from loading
				// the class or from login is printed, and result stays the failed default.
				LoginService svc = (LoginService)svcClass.newInstance();
				result = svc.login(account, new Object[] {password} );
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
	    }

		// if this was called from the setup assistant, respond now rather than after the sync
		if (setupRelated) {
			// The setup assistant gets the login result here, together with username and domain,
			// before any sync runs.
			JSONObject json = result.toJSONObject();
			json.put("username",username);
			json.put("domain", accountType.getDomain());
			msg.respond(json.toString());
		}
		
		if (result.isSuccess()) {
			
			if (setupRelated) {
				// Passes acctId, serviceType and password to the accounts service so it can set up
				// related accounts for this login.
				JSONObject temp = new JSONObject();
				temp.put("acctId", account.getId());
				temp.put("serviceType", serviceType);
				temp.put("password", password);

					sendMessage("luna://com.belraria.accounts/setupRelatedAccounts",
						        temp.toString(), null);
					// don't send a response because we already did it above
					setupRelated = false;
			}
			
			Database.notifyClassRefreshEvent(Account.class);

			// it is now time to fire off an initial sync for this account

			SyncData d = new SyncData();
			d.accountId = account.getId();
			d.domain = accountType.getDomain();
			d.username = account.getLogin();
			d.initialSync = true;
			d.setupRelated = setupRelated;
			d.serviceType = serviceType;
			d.accountTag = account.getAccountTag();

			// save the msg reference now - it will be used to send a response once the sync is done
			accountSetupMessages.put(d.accountTag, msg);
			
			// tell the accountmanager service that sync is queued for both services.
			if (!currentlySyncing.isEmpty()) {
				AccountTypeService contactsService = AccountManager.findAccountService(account, "CONTACTS");
				AccountTypeService calService = AccountManager.findAccountService(account, "CALENDAR");
				
				if (contactsService != null) {
					JSONObject syncStatus = new JSONObject();
					syncStatus.put("accountTag", account.getAccountTag());
					syncStatus.put("accountDisplayName", account.name);
					syncStatus.put("domain", account.getAccountDomain());
					syncStatus.put("queued", true);
					syncStatus.put("dataType", "CONTACTS");

					sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
				}
				
				if (calService != null) {
					JSONObject syncStatus = new JSONObject();
					syncStatus.put("accountTag", account.getAccountTag());
					syncStatus.put("accountDisplayName", account.name);
					syncStatus.put("domain", account.getAccountDomain());
					syncStatus.put("queued", true);
					syncStatus.put("dataType", "CALENDAR");
					
					sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
				
				}
			}

			sync(d);			
		} else {
			// a failed login is answered here unless the setup assistant already got its answer above
			if (!setupRelated) {
				msg.respond(result.toJSONString());
			}
			
			// if this was at least partially created, remove that partial content
			if (account.hadToAddService() && serviceType != null) {
				AccountManager.removeService(account, serviceType);				
			}
			else {
				account.delete();
			}
		}
	}
	
	/**
	 * The new password is saved before the login test and put back from oldPassword if the test
	 * fails, so stored credentials change only on success.
	 */
	public void authenticateAccount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		
		String accountId = params.getString("account");
		String password = params.getString("password");
		
		long acctId = ActiveRecord.getIdAsLong(accountId);
		Account a = ActiveRecord.findById(Account.class, acctId);

		LoginResult result = new LoginResult();
		result.setSuccess(false);
		Credentials c = null;
		String oldPassword = null;
		
		// Check that the account exists
		if (a == null) {
			result.setErrorMessage("AcctMgr_Account_Not_Found");
		} 
		// Check that this account has real credentials (password that is) that can be authenticated
		else if ((c = a.getCredentials()) == null) {
			result.setErrorMessage("AcctMgr_Account_Not_Found");					
		}
		else {
			// Set the new password	so we try it out
			oldPassword = c.getPassword();
			c.setPassword(password);
			c.save();
			
			// Test to see if we can log in to the account successfully with that password
		    AccountTypeService svcType = AccountManager.findAccountService(a, "LOGIN");
		    if (svcType == null) {
				result.setErrorMessage("AcctMgr_No_Setup_Service");
		    }
		    else {
				try {
					Class<?> svcClass = svcType.getServiceClass();
					LoginService svc = (LoginService)svcClass.newInstance();
					result = svc.login(a, new Object[] {password} );
				}
				catch (Throwable t) {
					// Any failure while loading or calling the login service leaves result
					// unsuccessful, and the old password is restored below.
					t.printStackTrace();
				}
		    }
		}

        // response format: {"outgoing": {}, "incoming": {"status": "successful", "account": <id>}}
		JSONObject response = new JSONObject();
		JSONObject incoming = new JSONObject();
		if (result.isSuccess()) {
			incoming.put("status", "successful");
			incoming.put("account", a.getIdAsString());
		} else {
			// Put the password back to the original password
			if (c != null) {
				c.setPassword(oldPassword);
				c.save();
			}
			incoming.put("errorCode", result.getErrorMessage());
			incoming.put("errorText", result.getResponse());
		}
		
		JSONObject outgoing = new JSONObject();
		response.put("incoming", incoming);
		response.put("outgoing", outgoing);
		msg.respond(response.toString());

	}	
	
	public void removeAccount(ServiceMessage msg) {
		// this is a long-running action, so it is handled on the sync thread
		// where it queues up behind the other sync work
		syncThread.postMessage(msg);
	}
	
	/**
	 * A missing "isInternetConnectionAvailable" reads as false and is treated as a lost
	 * connection.
	 */
	public void handleCMStatus(ServiceMessage msg) throws JSONException {
		JSONObject response = msg.getJSONPayload();
		boolean newVal = response.optBoolean("isInternetConnectionAvailable");
		handleConnectionAvailable(newVal);
	}
	
	/**
	 * Lets a caller force the connection state; a payload without "up" sets it down.
	 */
	public void simulateConnectionChange(ServiceMessage msg) throws JSONException, LSException {

		JSONObject params = msg.getJSONPayload();

		boolean up = params.optBoolean("up");

		handleConnectionAvailable(up);

		msg.respondTrue();
	}
	
	/**
	 * Acts only on a change of state. On a change to up, every SyncStatus flagged syncInProgress
	 * is synced again unless it is already in currentlySyncing; for example, with A and B flagged
	 * and A queued, only B is posted.
	 */
	private void handleConnectionAvailable(boolean newVal) {
		if (newVal != connectionAvailable) {
		    logger.info("connection state changed, network is now " + (newVal? "UP" : "DOWN"));
			connectionAvailable = newVal;
		    if (connectionAvailable) {			    
		    	try {
			    	List<SyncStatus> jobs = ActiveRecord.find(Sql.all(SyncStatus.class)
			    			                                     .where("syncInProgress"));
			    	logger.info("found " + jobs.size() + " flagged sync tasks to retry (some may be currently running)");
			    	for (SyncStatus job : jobs) {
			    		// contains relies on SyncStatus.equals to recognise the same job.
			    		if (currentlySyncing.contains(job)) {
					    	logger.info("job is already running or queued");
			    			continue;			    			
			    		}
			    		logger.info("retrying sync job");
			    		// A fresh SyncData is built here. If the row is still marked initial,
			    		// sync(SyncData) turns initialSync back on.
			    		sync(job.getDomain(), job.getUsername());
			    	}
		    	}
		    	catch (ActiveRecordException e) {
		    		// A database failure only ends the retry pass; connectionAvailable keeps its
		    		// new value.
		    		logger.warning("", e);
		    	}
		    }
		}
	}
	
	/**
	 * Opens the app for the data type that failed, passing launchType passwordInvalid and the
	 * account's id, login and domain. Nothing is sent when no account matches domain, login and
	 * service.
	 */
	private void notifyPasswordChanged(SyncData d) throws ActiveRecordException, JSONException {
		
		String appToLaunch = "";
		if (d.thingThatFailed.equals(CONTACTS_SYNC)) {
			appToLaunch = "com.belraria.app.contacts";
		}
		else if (d.thingThatFailed.equals(CALENDAR_SYNC)) {
			appToLaunch = "com.belraria.app.calendar";
		}
		
		Account account = AccountManager.findAccountByDomainUsernameAndService(d.domain, d.username, d.thingThatFailed);
		AccountType type = ActiveRecord.findFirst(Sql.all(AccountType.class)
				.where("domain = ?", d.domain));

		if (account != null) {
			JSONObject payload = new JSONObject();
			payload.put("id", appToLaunch);
			JSONObject launchParams = new JSONObject();
			launchParams.put("launchType", "passwordInvalid");
			launchParams.put("accountId", String.valueOf(account.getId()));
			launchParams.put("login", account.getLogin());
			launchParams.put("domain", account.getAccountDomain());
			// The icon class is added only when an AccountType row exists for the domain.
			if (type != null) {
				launchParams.put("iconClass", type.getIconClass());
			}
			payload.put("params", launchParams);

			sendMessage("palm://com.belraria.applicationManager/open",
					    payload.toString(), null);
		}
	}
	
	
	/**
	 * Reply handler for every SyncMessage posted by sync(SyncData). Error or other replies are
	 * only logged, and currentlySyncing is not touched for them.
	 */
	public void syncFinished(SimpleMessage response) throws JSONException, LSException {

		if (!(response instanceof SyncMessage)) {
		    if (response instanceof ErrorMessage) {
		    	ErrorMessage err = (ErrorMessage) response;
		    	logger.warning("got error response from sync thread: " + 
		    			err.getPayload().toJSONString());
		    }
		    else {
		    	logger.warning("got really unexpected response from sync thread: " + response);
		    }
			return;
		}
		
		SyncMessage syncMsg = (SyncMessage)response;
		SyncData d = syncMsg.getPayload();
		// The head of the queue is assumed to be this job, since jobs are answered in the order
		// they were posted. A mismatch is only logged, and the head is removed anyway.
		SyncStatus s = currentlySyncing.remove();
		if (!s.equals(d.status)) {
			logger.warning("sync finished, but unexpected sync job. expected=" + s.getUsername().hashCode() + "@" + s.getDomain() +
					", actual=" + d.status.getUsername().hashCode() + "@" + d.status.getDomain());
		}
		
		// add activity ids to our list so we can kill them if a schedule finishes
		activeActivityIds.addAll(d.activityIds);

		// Failures while looking up the account or building the launch request are logged so the
		// rest of the bookkeeping still runs.
		if (d.passwordIsInvalid) {
			try {
				notifyPasswordChanged(d);
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			} catch (JSONException e) {
				logger.warning("", e);
			}
		}
		
		// Without a network failure, the flag is cleared, the next timed sync is booked unless the
		// job asked for its task to be dropped, and initialSync is cleared, all in one save. After
		// a network failure the flag stays set and nothing is booked, so handleConnectionAvailable
		// retries the job.
		if (d.networkFailure == null) {
			try {
				d.status.setSyncInProgress(false);
				if (!d.needToRemoveSyncTask) {
					scheduleNextSyncTask(d.domain, d.username);
				}
				d.status.setInitialSync(false);
				d.status.save();
				logger.info("set syncInProgress=false for " + d.username.hashCode() + "@" + d.domain);
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
		} else {
			logger.info("leaving syncInProgress=true for " + d.username.hashCode() + "@" + d.domain +
					" due to IOException: " + d.networkFailure.getMessage());
		}
		
		// Sends the setupRelatedAccounts request only when createAccount left setupRelated set,
		// meaning it was not already sent there.
		if (d.setupRelated) {
			JSONObject temp = new JSONObject();
			temp.put("acctId", d.accountId);
			temp.put("serviceType",  d.serviceType);
			
			// logical continuation of sending the previous notification
			sendMessage("luna://com.belraria.accounts/setupRelatedAccounts",
				        temp.toString(), null);			
		}
		else if (d.initialSync && !accountSetupMessages.isEmpty() && d.accountTag != null) {
			
			// get the original message that arrived when performing the whole setup process
			ServiceMessage msg = accountSetupMessages.get(d.accountTag);

			// if this was a credential-based account, return the result to the caller and
			// drop the saved message because we no longer need it.
			if (msg != null) {
				// The saved request is answered with success unless the sync reported an
				// errorMessage.
				LoginResult r = new LoginResult();
				r.setSuccess(true);
				if (d.errorMessage != null) {
					r.setSuccess(false);
					r.setErrorMessage(d.errorMessage);
				}
				msg.respond(r.toJSONString());
				accountSetupMessages.remove(d.accountTag);				
			}
		}
		
		// now that we're done, if there are no other pending
		// tasks, send activityEnd for all running activities.
		// We don't care about the return values for these since
		// if it failed there's nothing we can do.
		if (currentlySyncing.isEmpty()) {
			String id;
			while ((id = activeActivityIds.poll()) != null) {
				JSONObject params = new JSONObject();
				params.put("id", id);
				sendMessage("luna://com.belraria.power/com/belraria/power/activityEnd", 
						params.toString(), null);							
				logger.info("sent activityEnd for activity: " + id);
			}
		}
	}
	
	/**
	 * Cancels the timed sync for the old login, saves the new credentials and tests them. On
	 * success it syncs under the new login; on failure it restores the old login and password and
	 * books a new timed sync for them.
	 */
	public void updateAccountCredentials(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String accountId = params.getString("accountId");
		String username = params.getString("username");
		String password = params.getString("password");

		LoginResult result = new LoginResult();
		result.setSuccess(false);
		
		Account account = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			result.setErrorMessage("AcctMgr_Account_Not_Found");
			msg.respond(result.toJSONString());
			return;
		}
		Credentials creds = account.getCredentials();
		// getCredentials is read without a null check, so an account without credentials ends this
		// call with an exception.
		String domain = creds.getAccountDomain();
		String oldUsername = creds.getLogin();
		String oldPassword = creds.getPassword();
		
		// first cancel the sync task running for this username
		removeSyncTask(domain, oldUsername);

		// set the credentials
		creds.setLogin(username);
		creds.setPassword(password);
		creds.save();
		
		// test the login
		try {
		    AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
		    if (svcType == null) {
				result.setErrorMessage("AcctMgr_Acct_Not_Created");
		    }
		    else {
				Class<?> svcClass = svcType.getServiceClass();
				LoginService svc = (LoginService)svcClass.newInstance();
				result = svc.login(account, new Object[] {password} );
		    }
		}
		catch (Throwable t) {}

		if (result.isSuccess()) {
			sync(domain, username);
		}
		else {
			// set the credentials back
			creds.setLogin(oldUsername);
			creds.setPassword(oldPassword);
			creds.save();
			// Rebooked because removeSyncTask above already cleared the old task.
			scheduleNextSyncTask(domain, oldUsername);
		}
		
		msg.respond(result.toJSONString());
	}
	
	/**
	 * Books a one-shot scheduler task that calls this service's sync endpoint with the domain and
	 * username. The delay defaults to 7200 s (2 h), is 86400 s for two domains and 900 s for two
	 * others.
	 */
	private void scheduleNextSyncTask(String domain, String username) throws JSONException {
		
		JSONObject syncParams = new JSONObject();
		syncParams.put("domain", domain);
		syncParams.put("username", username);
		
		JSONObject jobParams = new JSONObject();
		jobParams.put("uri", "luna://com.belraria.pimsync/sync");
		jobParams.put("arguments", syncParams);
		
		// 2 hours by default (hours * minutes * seconds)
		int delayInSeconds = 60*60*2;

		if ("facebook".equals(domain)) {
			// 24 hours
			delayInSeconds = 60*60*24;
		}
		else if ("gmail".equals(domain)) {
			// 15 minutes
			delayInSeconds = 60*15;			
		}
		else if ("linkedin".equals(domain)){
			// 24 hours
			delayInSeconds = 60*60*24;
		}
		else if ("yahoo".equals(domain)) {
			// 15 minutes
			delayInSeconds = 60*15;			
		}
		
		jobParams.put("timeout", delayInSeconds);
		// Queued before the request is sent, so the reply in handleScheduledTask finds its params
		// at the head.
		pendingTaskParams.add(syncParams); // store so we can remove it later correctly

		sendMessage("luna://com.belraria.taskScheduler/setTimeoutTask",
				jobParams.toString(),
				"handleScheduledTask");
		
		logger.info("scheduled next sync for " + username.hashCode() + "@" + domain +
				", delay=" + delayInSeconds + "s");
	}
	
	/**
	 * Takes the params at the head of pendingTaskParams as those of this reply. On success it
	 * stores the task id on the matching SyncStatus, creating the row if needed. On failure the
	 * params are still removed, so later replies stay paired with their own params.
	 */
	public void handleScheduledTask(ServiceMessage msg) throws JSONException, ActiveRecordException {

		JSONObject syncParams = pendingTaskParams.remove();
		JSONObject params = msg.getJSONPayload();
		if (params.getBoolean("returnValue")) {
			long id = params.getLong("taskId");
			String domain = syncParams.getString("domain");
			String username = syncParams.getString("username");

			SyncStatus status = ActiveRecord.findFirst(Sql.all(SyncStatus.class)
					.where("domain = ? AND username = ?", domain, username));
			if (status == null) {
				status = new SyncStatus(domain, username);
			}
			
			logger.info("setting task id for " + username.hashCode() + "@" + domain + " to: " + id);
			status.setTaskId(id);
			status.save();
		}
	}
	
	/**
	 * Asks the scheduler to clear the stored task id, then sets it to 0. With no SyncStatus for
	 * the pair it only logs a warning.
	 */
	private void removeSyncTask(String domain, String username) throws JSONException, ActiveRecordException {
		SyncStatus status = ActiveRecord.findFirst(Sql.all(SyncStatus.class)
				.where("domain = ? AND username = ?", domain, username));
		if (status == null) {
			logger.warning("tried to remove non-existent sync task for " + username.hashCode() + "@" + domain);
			return;
		}
		
		JSONObject params = new JSONObject();
		params.put("taskId", status.getTaskId());
		sendMessage("luna://com.belraria.taskScheduler/clearTimeoutTask",
				params.toString(), null);
		
		// 0 is stored whether or not the clear request succeeds; its reply is not awaited.
		status.setTaskId(0L);
		status.save();
		logger.info("removed sync task for " + username.hashCode() + "@" + domain);
	}
	
	@Deprecated
	public void deleteAccount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// Deletes the account row by id and answers true, without touching its sync status or
		// scheduled task.
		JSONObject params = msg.getJSONPayload();
		String idStr = params.getString("id");
		ActiveRecord.delete(Account.class, ActiveRecord.getIdAsLong(idStr));
		msg.respondTrue();
	}
	
	/**
	 * Events and the calendar are collected in one Batch and removed by a single execute. A
	 * missing account or calendar is answered with UnexpectedError and nothing is deleted.
	 */
	public void deleteCalendar(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		
		long accountId = params.getLong("accountId");
		long calendarId = params.getLong("calendarId");
		
		Batch batch = new Batch();
		Account account = ActiveRecord.findById(Account.class, accountId);
		if (account == null) {
			logger.warning("Failed to delete calendar because account does not exist.");
			msg.respondErrorCode("UnexpectedError");
			return;
		}
		Calendar cal = (Calendar)account.getFolder().findById(calendarId);
		if (cal == null) {
			logger.warning("Failed to delete calendar because calendar does not exist.");
			msg.respondErrorCode("UnexpectedError");
			return;
		}
		// The events are queued before the calendar itself.
		ActiveRecord.delete(batch, cal.events.sqlAll());
		cal.delete(batch);
		batch.execute();
		
		msg.respondTrue();
	}
	
	/**
	 * Bus endpoint also used as the scheduler's callback. getString throws JSONException if domain
	 * or username is missing.
	 */
	public void sync(ServiceMessage msg) throws JSONException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String domain = params.getString("domain");
		String username = params.getString("username");
		sync(domain, username);
	}
	
	private void sync(String domain, String username) throws ActiveRecordException {
		SyncData d = new SyncData();
		d.domain = domain;
		d.username = username;
		sync(d);
	}
	
	/**
	 * Finds or creates the SyncStatus, flags it in progress, records an initial sync when asked,
	 * and posts the job unless the network is down. A stored initialSync flag left by an
	 * interrupted run is copied back into d.
	 */
	private void sync(SyncData d) throws ActiveRecordException {
		String domain = d.domain;
		String username = d.username;
		// Separates an initialSync recovered from the stored row from one requested by the caller;
		// only the requested kind is written back below.
		boolean justSetDInitialSync = false;
		SyncStatus status = ActiveRecord.findFirst(Sql.all(SyncStatus.class)
			.where("domain = ? AND username = ?", domain, username));
		if (status == null) {
			// create a new status object
			status = new SyncStatus(domain, username);
		}
		else if (status.isInitialSync()) {
			// looks like we quit previously before getting an initialSync done, so we are in a
			// bad state. set d.initialSync=true to make the previous setupRelated account not get blown away
			logger.info("setting d.initialSync=true for " + username.hashCode() + "@" + domain + 
					"to enable UI sync notifications");
			d.initialSync = true;
			justSetDInitialSync = true;
		}
		
		// Added before the network check, so the down path must remove it again to keep the queue
		// in step with posted jobs.
		currentlySyncing.add(status);
		
		// Saved only on a change, so a retry of a flagged job writes nothing here.
		if (!status.isSyncInProgress()) {
			logger.info("setting syncInProgress=true for " + username.hashCode() + "@" + domain);
			status.setSyncInProgress(true);
			status.save();
		}
		
		if (!justSetDInitialSync && d.initialSync) {
			logger.info("setting isInitialSync=true for " + username.hashCode() + "@" + domain);
			status.setInitialSync(true);
			status.save();
		}
		
		// The status stays flagged in the database, so the job is picked up again when
		// handleConnectionAvailable sees the network come up.
		if (!isConnectionAvailable()) {			
			currentlySyncing.remove(status);
			logger.info("network is DOWN, leaving syncInProgress=true and aborting sync until it's back UP");
			return;
		}
		
		// Attached so syncFinished can compare the job with the queue head and update the same
		// row.
		d.status = status;
		 
		// The thread's reply is addressed to syncFinished in category "/" through the response
		// fields set below.
		SyncMessage syncMsg =  new SyncMessage(this);
		syncMsg.setMethod("sync");
		syncMsg.setCategory("/");
		syncMsg.setPayload(d);
		syncMsg.setResponseCategory("/");
		syncMsg.setResponseMethod("syncFinished");

		syncThread.postMessage(syncMsg);		
	}

	/**
	 * Adds setters for the inherited response method and category, so the sync thread's reply can
	 * be routed back to syncFinished.
	 */
	public static class SyncMessage extends SimpleMessage<SyncData> {

		public SyncMessage(MessageThread m) {
			super(m);
		}

		public void setResponseMethod(String method) {
			responseMethod = method;
		}

		public void setResponseCategory(String category) {
			responseCategory = category;
		}

	}

	/**
	 * One object carries a sync request to the thread and the thread's results back to
	 * syncFinished; the fields after status are filled in for the reply.
	 */
	public static class SyncData implements JSONString {
		public String domain = null;
		public String username = null;
		public boolean initialSync = false;
		public boolean setupRelated = false; // executed during setup assistant process
		public long accountId = 0;
		public String accountTag = null;
		public String serviceType = null;
		/**
		 * Filled during the sync and moved into activeActivityIds by syncFinished.
		 */
		public List<String> activityIds = new ArrayList<String>();

		// utility vars just for communication between the sync engine and the sync callback handler:
		public SyncStatus status;
		/**
		 * Non-null means the sync hit a network failure; syncFinished then leaves syncInProgress
		 * set and books no next task.
		 */
		public IOException networkFailure;
		public String errorMessage = null;
		/**
		 * When true, syncFinished skips booking the next timed sync.
		 */
		public boolean needToRemoveSyncTask = false;
		
		// when one sync fails with invalid password, this bit is sent back to the
		// main thread so it can launch the matching app to ask for a new password.
		public boolean passwordIsInvalid = false;
		public String thingThatFailed; // data type that failed, e.g. CONTACTS or CALENDAR

		public String toJSONString() {
			return null;
		}
	}
	
	/**
	 * Manually syncs every SyncStatus not flagged in progress and cancels its timed task; the next
	 * one is booked when that sync finishes. Any account ids in "easAccountIds" are passed on to
	 * the mail service.
	 */
	public void syncAll(ServiceMessage msg) throws ActiveRecordException, LSException, JSONException {
		List<SyncStatus> statuses = ActiveRecord.find(Sql.all(SyncStatus.class).where("NOT syncInProgress"));
		for (SyncStatus status : statuses) {
			String domain = status.getDomain();
			String username = status.getUsername();
			logger.info("MANUAL SYNC for acct: " + username.hashCode() + "@" + domain);
			sync(domain, username);
			removeSyncTask(domain, username);
		}

		JSONObject params = msg.getJSONPayload();
		
		// also ask the mail service to sync the given EAS accounts
		JSONArray easAccountIds = params.optJSONArray("easAccountIds");
		// The array is optional; without it only the local accounts are synced.
		if (easAccountIds != null) {
			for (int i = 0; i < easAccountIds.length(); i++) {
				String acctIdString = easAccountIds.getString(i);
				JSONObject toSend = new JSONObject();
				toSend.put("account", acctIdString);
				sendMessage("palm://com.belraria.mail/accountSync", toSend.toString(), null);
			}
		}		
		
		msg.respondTrue();
	}
	
	// this method fires off an asynchronous sync after a delay.
	// this is designed to be called from other services without waiting for completion.
	public void delayedSync(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// Schedules immediateSync about 10 s ahead through updateTask instead of syncing now, so
		// the caller gets an answer at once.
		JSONObject params = msg.getJSONPayload();
		
		String acctIdStr = params.getString("accountId");
		
		// we need the domain and username because the eventual call to
		// com.belraria.pimsync.sync needs them to find the SyncStatus object
		// that works with the taskID
		Account acct = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(acctIdStr));
		// An unknown account id is answered with NoAccount, and nothing is scheduled.
		if (acct == null) {
			msg.respondError("NoAccount", "sync account not found: " + acctIdStr);
			return;
		}
		String domain = acct.getAccountDomain();
		String username = acct.getLogin();
		
		// create delayed sync job
		JSONObject jobParams = new JSONObject();

		// specify sync method
		jobParams.put("uri", "palm://com.belraria.pimsync/immediateSync");
		
		JSONObject syncParams = new JSONObject();
		syncParams.put("domain", domain);
		syncParams.put("username", username);
		syncParams.put("accountId", acctIdStr);
		jobParams.put("arguments", syncParams);
		
		// repeated requests for the same account share this key
		jobParams.put("key", getSyncJobKey(domain, username));
		
		// run 10 seconds after first request arrives
		JSONObject start = new JSONObject();
		// Start time is 10 s from now, formatted with the pattern shown in the US locale so day
		// and month names are English.
		start.put("date", new DateTime().plusSeconds(10).toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		jobParams.put("start", start);
		
		sendMessage("palm://com.belraria.taskScheduler/updateTask",
				jobParams.toString(), null);

		msg.respondTrue();
	}
	
	// this method is one that gets run in 10 seconds after a request comes in to delayedSync
	public void immediateSync(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		// Routes by domain: one domain is handed to the mail service by account id, three are
		// synced here after their timed task is cancelled, and any other domain is only logged.
		JSONObject params = msg.getJSONPayload();
		
		// if domain and username present, this is a scheduled delayed syncing task
		String domain = params.optString("domain", null);
		String username = params.optString("username", null);
		
		// optString with a null default gives null for a missing key, so a request missing either
		// value is rejected.
		if (domain == null || username == null) {
			logger.warning("bad params in pimsync.immediateSync()");
			msg.respondError("InvalidParams", "invalid params");
			return;
		}
		
		logger.info("DELAYED IMMEDIATE SYNC for acct: " + username.hashCode() + "@" + domain);
		
		if ("eas".equals(domain)) {
			// EAS accounts are synced by the mail service using the accountId
			String acctIdString = params.optString("accountId", null);
			JSONObject toSend = new JSONObject();
			toSend.put("account", acctIdString);
			sendMessage("palm://com.belraria.mail/accountSync", toSend.toString(), null);
		}
		else if ("facebook".equals(domain) || "gmail".equals(domain) || "yahoo".equals(domain)) {
			// The timed task is cancelled first; syncFinished books a new one when this sync
			// completes.
			removeSyncTask(domain, username);
			sync(domain, username);
		}
		else {
			// log it because it's not handled
			logger.info("NOT syncing account, unrecognized domain: " + domain);
		}

		msg.respondTrue();
	}
	
	// key for the delayed sync job scheduled in delayedSync
	private static String getSyncJobKey(String domain, String username) {
		// Built from the fixed prefix, then domain, a colon and username; for domain "d" and user
		// "u" it ends in "d:u", so each account has one key.
		return "com.belraria.pimsync-DELAYED-" + domain + ":" + username;
	}
	
	/**
	 * Registered in init under the "/facebook" category, so its methods are reached through that
	 * category.
	 */
	protected class FacebookCategoryHandler {
		
		private PIMSyncService serviceInstance = null;
		
		public FacebookCategoryHandler( PIMSyncService service) {
			serviceInstance = service;
		}
		
		@Deprecated
		public void buildFacebookURL(ServiceMessage msg) throws JSONException, LSException {
			// Turns the "params" object into Parameter pairs and builds a URL for the given method
			// using the auth token of the account found for the "facebook" domain and CONTACTS.
			JSONObject result = new JSONObject();
			
			JSONObject json = msg.getJSONPayload();
			
			String method = json.getString("method");
			
			JSONObject paramsJSON = json.optJSONObject("params");

			ArrayList<Parameter> params = new ArrayList<Parameter>();
			if (null != paramsJSON){
				Iterator<String> it = paramsJSON.keys();
				while (it.hasNext()) {
					String key = it.next();
					params.add(new Parameter(key, paramsJSON.getString(key)));
				}
			}

			Account account = AccountManager.findAccountForService("facebook", "CONTACTS");
			String url = FacebookTransport.buildURL(AccountManager.getAuthToken(account), method, true, params);
			result.put("url", url);
			
			msg.respond(result.toString());
		}
		
		@Deprecated
		public void getFacebookParams(ServiceMessage msg) throws JSONException, LSException {
			// Returns the name/value pairs produced for the given method and parameters, using the
			// same account lookup; "useJSON" defaults to false.
			JSONObject payload = msg.getJSONPayload();
			String method = payload.getString("method");
			boolean useJSON = payload.optBoolean("useJSON");
			JSONObject paramsJSON = payload.optJSONObject("params");

			ArrayList<Parameter> inParams = new ArrayList<Parameter>();
			if (null != paramsJSON){
				Iterator<String> it = paramsJSON.keys();
				while(it.hasNext()){
					String key = it.next();
					inParams.add(new Parameter(key,paramsJSON.getString(key)));
				}
			}
			
			Account account = AccountManager.findAccountForService("facebook", "CONTACTS");
			ArrayList<Parameter> params = FacebookTransport.generateParameters(AccountManager.getAuthToken(account), method, inParams, useJSON);
			JSONObject jsonParams = new JSONObject();
			// Pairs are written into a JSONObject, so a later parameter with the same name
			// replaces an earlier one.
			for (Parameter p :params)
				jsonParams.put(p.getName(), p.getValue());
			
			msg.respond(jsonParams.toString());
		}
	}
}
