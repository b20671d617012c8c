/*
 * Handles service requests for Facebook accounts. Each public method reads a JSON payload from the
 * ServiceMessage, looks up or changes Account records through AccountManager and ActiveRecord, and
 * answers with JSON. Account creation and password updates both run the account's LOGIN service
 * class, created by reflection, and use its LoginResult to decide whether to keep or undo the
 * change. The URL and parameter builders use the same lookup by account tag and service, and pass
 * the stored auth token to FacebookTransport. After a restore, the static restoredSerialVersionUID
 * on FacebookAccount decides whether feed accounts are added, and it is reset afterwards.
 */
package com.belraria.facebook;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.FacebookContact;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.transports.FacebookTransport;
import com.belraria.pimsync.transports.Parameter;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService extends LunaServiceThread
{
    /**
     * Set from the thread's logger in init, so it is null until init has run; because it is
     * static, the last instance to run init sets it.
     */
    public static ServiceLogger instanceLogger;
	
	/**
	 * Error codes sent through respondError when an account is found but has no auth token, or
	 * when no account matches the tag and service.
	 */
	public static final String ERROR_CODE_NO_AUTHTOKEN 	= "ErrorFacebookNoAuthToken"; 
	public static final String ERROR_CODE_NO_ACCOUNT 	= "ErrorFacebookNoAccount"; 
	
	@Override
	protected void init() {
        super.init();
		instanceLogger = logger;
    }

	/**
	 * Creates a Facebook feed account from the given username and password,
	 * logs it in and optionally sets up related accounts.
	 * Payload: {"username":..., "password":..., "setupRelated":false}
	 */
	public void createAccount (ServiceMessage msg) throws ActiveRecordException, LSException, JSONException 
	{
		JSONObject params = msg.getJSONPayload();
		String username = params.getString("username");
		String password = params.getString("password");
		boolean setupRelated = params.optBoolean("setupRelated", false);
		
		// Starts as a failure, so every early response and any path that never reaches a login
		// reports that it was unsuccessful.
		LoginResult result = new LoginResult();
		result.setSuccess(false);
		
        // Finds or makes the FEED account for this username; the returned account reports whether
        // it was already stored, and the next check uses that to refuse duplicates.
        Account account = AccountManager.findOrCreateAccount("facebook", "FEED", username, password);
		 
		if(account.wasFoundInDB()) {
			result.setErrorMessage("AcctMgr_Acct_Already_Exists");
			msg.respond(result.toJSONString());
			return;
		}
		
		// The LOGIN entry names the class that performs the login; it is created by reflection, so
		// it needs a no-argument constructor and must implement LoginService.
		AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
		if (svcType == null) {
			result.setErrorMessage("AcctMgr_Acct_Not_Created");
			msg.respond(result.toJSONString());
		}
		else
		{
			try {
				Class<?> svcClass = svcType.getServiceClass();
				LoginService svc = (LoginService)svcClass.newInstance();
				result = svc.login(account, new Object[] {password});
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		if(result.isSuccess()){
			
			if(setupRelated){
				JSONObject temp  = new JSONObject();
				
				temp.put("acctId", account.getId());
				temp.put("serviceType", "FEED");
				temp.put("password", password);

				//if the service succeeded, setup related accounts
				sendMessage("luna://com.belraria.accounts/setupRelatedAccounts", temp.toString(), null);
				setupRelated = false;
			}
			// Tells listeners that Account rows have changed, so they can reload them.
			Database.notifyClassRefreshEvent(Account.class);
		}else{
			//delete the account!
			if(account.hadToAddService())
				AccountManager.removeService(account, "FEED");
			else
				account.delete();
		}
		
		// The response merges the login result with the account's tag and id; on failure these
		// still describe the account that was just deleted or had its FEED service removed.
		JSONObject json = result.toJSONObject();
		json.put("accountTag", account.getAccountTag());
		json.put("accountId", account.getIdAsString());
		
		msg.respond(json.toString());
	}
	
	/**
	 * Saves the new password and logs in again; the old password is
	 * restored if the login does not succeed.
	 */
	public void updateAccountCredentials (ServiceMessage msg) throws LSException, JSONException, ActiveRecordException 
	{
		JSONObject params = msg.getJSONPayload();
		String accountId = params.getString("accountId");
		String password = params.getString("password");
		
		LoginResult result = new LoginResult();
		result.setSuccess(false);
		
		// Converts the string id to a long for the lookup; if no row matches, the method returns
		// early with a failure response.
		Account account = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			result.setErrorMessage("AcctMgr_Account_Not_Found");
			msg.respond(result.toJSONString());
			return;
		}
		// The new password is saved before the login, which here is given no arguments, unlike in
		// createAccount; oldPassword is kept so the change can be undone.
		Credentials creds = account.getCredentials();
		String oldPassword = creds.getPassword();
		creds.setPassword(password);
		creds.save();
		
		try {
			AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
			if (svcType == null) {
				result.setErrorMessage("AcctMgr_Acct_Not_Created");
			}
			else {
				Class<?> svcClass = svcType.getServiceClass();
				LoginService svc = (LoginService)svcClass.newInstance();
				result = svc.login(account, new Object[] {});
			}
		}
		catch (Throwable t) {
		}
		
		// A failed or aborted login, or a missing LOGIN service, puts the old password back, so
		// the stored credentials change only when the login succeeds.
		if(!result.isSuccess()) {
			creds.setPassword(oldPassword);
			creds.save();
		}
		
		msg.respond(result.toJSONString());
	}
	
	public void getPersonIdFromRemoteId(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject result = new JSONObject();
		JSONObject payload = msg.getJSONPayload();
		String remoteContactId = payload.getString("remoteContactId");
		
		// Stays -1 when no FacebookContact has the given remote id; otherwise it becomes the
		// person id of the first match.
		long personId = -1L;
		
		FacebookContact c = ActiveRecord.findFirst(Sql.all(FacebookContact.class).where("remoteContactId = ?",  new Object[] {remoteContactId}));
		if(null != c) {
			personId = c.getPersonId();
		}
		
		result.put("personId", personId);
		
		msg.respond(result.toString());
	}

	public void buildFacebookURL (ServiceMessage msg) throws JSONException, LSException, ActiveRecordException 
	{
		JSONObject result = new JSONObject();
		
		JSONObject payload = msg.getJSONPayload();
		String service = payload.getString("service");
		String accountTag =payload.getString("accountTag");
		String method =payload.getString("method");	
		
		JSONObject paramsJSON = payload.optJSONObject("params");
		String url = "";
		
		String authToken = null;
		
		// When params is absent or not an object, the list stays empty and the URL is built from
		// the method alone.
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		
		if(null != paramsJSON) {
			@SuppressWarnings("unchecked")
			Iterator<String> it = paramsJSON.keys();
			while(it.hasNext()) {
				String key = it.next();
				params.add(new Parameter(key, paramsJSON.getString(key)));
			}
		}
		
		// The account is found by tag plus service name; when there is no match or no auth token,
		// the method answers with an error code instead of a URL.
		Account account = AccountManager.findAccountByTagAndService(accountTag, service);
		if(null != account) {
			authToken = AccountManager.getAuthToken(account);
			
			if(null == authToken) {
				logger.severe("FB: Account does not have an authtoken set");
				msg.respondError(ERROR_CODE_NO_AUTHTOKEN, "Account does not have an authtoken set");
				return;
			}
			
			// The URL is built from the stored auth token, the method name and the request
			// parameters gathered above.
			url = FacebookTransport.buildURL(authToken, method, true, params);
			result.put("url", url);
		} else {
			logger.severe("FB: Unable to find account from tag and service");
			msg.respondError(ERROR_CODE_NO_ACCOUNT, "Could not find facebook account");
			return;
		}
		
		msg.respond(result.toString());
	}
	
	public void getFacebookParams(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException  {
		JSONObject payload = msg.getJSONPayload();
		String method = payload.getString("method");
		String service = payload.getString("service");
		String accountTag = payload.getString("accountTag");
		// Defaults to false when the key is absent.
		boolean useJSON = payload.optBoolean("useJSON");
		
		JSONObject paramsJSON = payload.optJSONObject("params");
		JSONObject jsonParams = new JSONObject();
		
		String authToken = null;
		
		ArrayList<Parameter> inParams = new ArrayList<Parameter>();
		
		if(null != paramsJSON) {
			@SuppressWarnings("unchecked")
			Iterator<String> it = paramsJSON.keys();
			while(it.hasNext()) {
				String key = it.next();
				inParams.add(new Parameter(key, paramsJSON.getString(key)));
			}
		}
		
		Account account = AccountManager.findAccountByTagAndService(accountTag, service);
		if(null != account) {
			authToken = AccountManager.getAuthToken(account);
			
			if(null == authToken) {
				logger.severe("FB: Account does not have an authtoken set");
				msg.respondError(ERROR_CODE_NO_AUTHTOKEN, "Account does not have an authtoken set");
				return;
			}
			
			// FacebookTransport turns the auth token, method and caller's parameters into the full
			// list; each name and value is copied into the response object, so a repeated name
			// keeps only its last value.
			ArrayList<Parameter> params = FacebookTransport.generateParameters(authToken, method, inParams, useJSON);
			for(Parameter p : params) {
				jsonParams.put(p.getName(), p.getValue());
			}
			
		} else {
			logger.severe("FB: Unable to find account from tag and service");
			msg.respondError(ERROR_CODE_NO_ACCOUNT, "Could not find facebook account");
			return;
		}
		
		msg.respond(jsonParams.toString());
		
	}
	
	/**
	 * Called once the restore is done. Facebook accounts restored from a version
	 * before 4 get a Facebook feed account added.
	 */
	public void restoreCompleted(ServiceMessage msg) throws LSException {
		// The caller is answered before the migration runs, so its outcome never reaches the
		// response, and failures are only logged.
		msg.respondTrue();
		// A value of -1 means no restored version is pending; for example, a restored value of 3
		// runs the migration, while 4 or -1 skips it.
		if (FacebookAccount.restoredSerialVersionUID > -1 && FacebookAccount.restoredSerialVersionUID < 4) {
			try {
				// Selects the FacebookAccount rows joined with the account type named Facebook,
				// and gives each one a FEED account.
				List<FacebookAccount> accounts = ActiveRecord.find(Sql.join(Sql.all(FacebookAccount.class), Sql.all(AccountType.class).where("name = ?", new Object[] {"Facebook"})));
				for (FacebookAccount a : accounts) {
					createFacebookFeedAccount(a);
				}
			} catch (ActiveRecordException e) {
				logger.severe("unable to add facebook feed service to existing facebook accounts in version 4", e);
			}
			finally {
				// Reset in finally so the migration runs at most once per restore, even if the
				// query throws.
				FacebookAccount.restoredSerialVersionUID = -1;
			}
		}
	}
	
	private void createFacebookFeedAccount(FacebookAccount account) throws ActiveRecordException {
		// Accounts with no credentials or no login name are skipped without logging, because the
		// feed account is keyed by username.
		if (account == null)
			return;
		
		Credentials cred = account.getCredentials();

		if (cred == null)
			return;
		
		String username = cred.getLogin();

		if ((username == null) || (username.length() == 0)) 
			return;
		
		// The result is cast to FacebookAccount; the original account's user id and auth token are
		// copied onto it, so the feed account carries the same Facebook identity and token.
		FacebookAccount a = (FacebookAccount) AccountManager.findOrCreateAccount("facebook", "FEED", username, cred.getPassword());
		if (a == null) {
			logger.severe("unable to create Facebook Feed account in version 4");
			return;
		}
		
		a.setUserId(account.getUserId());
		a.setAuthToken(account.getAuthToken());
		a.save();
	}
}
