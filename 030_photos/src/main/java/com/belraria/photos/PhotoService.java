/*
 * A Luna service with handlers to create and log in a photo-upload account, re-check a password,
 * change credentials and upload a photo. Each handler reads the message's JSON payload and finds
 * the Account through ActiveRecord or AccountManager. It then creates, by reflection, the class
 * registered for the account's LOGIN or PHOTO_UPLOAD service and replies with JSON through
 * msg.respond. Credentials and accounts are changed or rolled back according to whether that login
 * succeeds.
 */
package com.belraria.photos;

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
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.service.login.LoginResult;
import com.belraria.service.login.LoginService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoService extends LunaServiceThread {
	/**
	 * This field is static so that the upload back ends in this package can log through the
	 * service's logger. It stays null until init has run.
	 */
	public static ServiceLogger instanceLogger;
	
	@Override
	protected void init() {
		super.init();
		instanceLogger = logger;
	}

	/**
	 * Finds or creates an account with a PHOTO_UPLOAD service and runs its LOGIN service, then
	 * replies. Afterwards it either keeps the account and broadcasts a refresh, or undoes what
	 * findOrCreateAccount added.
	 */
	public void login(ServiceMessage msg) throws JSONException, LSException,ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
    	long accountTypeId = params.getLong("accountTypeId");
    	String username = params.getString("username");
    	String password = params.getString("password");
    	boolean setupRelated = params.optBoolean("setupRelated", false);
    	
    	LoginResult result = new LoginResult();
    	result.setSuccess(false);
    	
    	AccountType accountType = ActiveRecord.findById(AccountType.class, accountTypeId);

    	List<String> serviceTypes = new ArrayList<String>();
    	serviceTypes.add("PHOTO_UPLOAD");
    	Account account = AccountManager.findOrCreateAccount(accountType, serviceTypes,
    			username, password);
    	
    	// An account that is already stored is refused before any login attempt, so logging in
    	// twice cannot create a duplicate.
    	if (account.wasFoundInDB()) {
    		result.setErrorMessage("AcctMgr_Acct_Already_Exists");
    		
    		JSONObject json = result.toJSONObject();
    		json.put("errorCode", "AcctMgr_Acct_Already_Exists");
			json.put("returnValue", false);
			
			msg.respond(json.toString());
			return;
		}
    	
    	AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
		if (svcType == null) {
    		result.setErrorMessage("AcctMgr_Acct_Not_Created");
    		JSONObject json = result.toJSONObject();
			json.put("errorCode", "AcctMgr_Acct_Not_Created");
			json.put("returnValue", false);
			msg.respond(json.toString());
			return;
		}
		
		// Any Throwable from instantiation or login is only logged. The result then stays at its
		// initial unsuccessful state, so the caller receives a failure reply.
		try {
			Class<?> svcClass = svcType.getServiceClass();
			LoginService svc = (LoginService) svcClass.newInstance();
			result = svc.login(account);
		} catch (Throwable t) {
			instanceLogger.warning("",t);
		}
		
		if (result.isSuccess()) {
			JSONObject json = result.toJSONObject();
			json.put("returnValue", true);
			msg.respond(json.toString());
		} else {
			JSONObject json = result.toJSONObject();
			json.put("errorCode", result.getErrorMessage());
			json.put("returnValue", false);
			msg.respond(json.toString());
		}
		
		
		// These side effects run after the reply has been sent, so the caller's answer does not
		// wait on them.
		if (result.isSuccess()) {
			
			if (setupRelated) {
				JSONObject temp = new JSONObject();
				temp.put("acctId", account.getId());
				temp.put("serviceType", "PHOTO_UPLOAD");
				
				sendMessage("luna://com.belraria.accounts/setupRelatedAccounts", temp.toString(), null);
				
			}
			
			Database.notifyClassRefreshEvent(Account.class);
		} else {
			// Rollback depends on what findOrCreateAccount did. If it only added the PHOTO_UPLOAD
			// service to an existing account, only that service is removed. Otherwise the whole
			// account is deleted.
			if (account.hadToAddService()) {
				AccountManager.removeService(account, "PHOTO_UPLOAD");
			} else {
				account.delete();
			}
		}
	}

    /**
     * Checks a new password for an existing account and keeps it only if the LOGIN service accepts
     * it.
     */
    public void authenticateAccount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
    {
        // Responds with {"incoming": {"status": "successful", "account": id} or {"errorCode": ..., "errorText": ...}, "outgoing": {}}
        JSONObject params = msg.getJSONPayload();
    	String accountId = params.getString("account");
    	String password = params.getString("password");
    	long acctId = ActiveRecord.getIdAsLong(accountId);
    	Account account = ActiveRecord.findById(Account.class, acctId);

    	LoginResult result = new LoginResult();
    	result.setSuccess(false);
    	Credentials credentials = null;
    	String oldPassword = null;
    	
    	if (account == null) {
    		result.setErrorMessage("AcctMgr_Account_Not_Found");
    	} else {
    	
    		credentials = account.getCredentials();
    		if (credentials == null) {
    			result.setErrorMessage("AcctMgr_Account_Not_Found");
    		} else {
    	    	// The new password is saved before login and the old one is kept. Example: stored
    	    	// "a" and new "b" means "b" is saved, and if login fails the else branch below
    	    	// saves "a" again.
    	    	oldPassword = credentials.getPassword();
    	    	credentials.setPassword(password);
    	    	credentials.save();
    	
		        AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
				if (svcType == null) {
		    		result.setErrorMessage("AcctMgr_No_Setup_Service");
		    	} else {
			    	try {
			    		Class<?> svcClass = svcType.getServiceClass();
			    		LoginService svc = (LoginService) svcClass.newInstance();
			    		// Besides the saved credentials, the new password is also passed
			    		// explicitly as the single login argument.
			    		result = svc.login(account, new Object[]{password});
			    		
		    		} catch (Throwable t) {
		    			t.printStackTrace();
		    		}
		    	}
    		}
    	}
    	
    	JSONObject response = new JSONObject();
		JSONObject incoming = new JSONObject();
		if (result.isSuccess()) {
			incoming.put("status", "successful");
	        incoming.put("account", account.getIdAsString());
		} else {
	    	// The password is restored only when credentials were found. A missing account or
	    	// missing credentials leave nothing to undo.
	    	if (credentials != null) {
	    		credentials.setPassword(oldPassword);
	    		credentials.save();
	    	}
	    	incoming.put("errorCode", result.getErrorMessage());
	    	incoming.put("errorText", result.getResponse());
		}
		
		JSONObject outgoing = new JSONObject();
		response.put("incoming", incoming);
		response.put("outgoing", outgoing);
		msg.respond(response.toString());
    }
    
    /**
     * Replaces an account's login name and password, but only after a login with the new password
     * succeeds. The username is not part of that check.
     */
    public void updateAccountCredentials(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
    {
    	JSONObject params = msg.getJSONPayload();
    	String accountId = params.getString("accountId");
    	String username = params.getString("username");
    	String password = params.getString("password");
    	
    	LoginResult result = new LoginResult();
    	result.setSuccess(false);
       	Account account;
       	account = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(accountId));
       	if (account == null) {
       		result.setErrorMessage("AcctMgr_Account_Not_Found");
       		JSONObject json = result.toJSONObject();
       		json.put("errorCode", result.getErrorMessage());
       		json.put("returnValue", false);
       		msg.respond(json.toString());
       		return;
       	}
       	Credentials creds = account.getCredentials();
         	
       	try {
    		AccountTypeService svcType = AccountManager.findAccountService(account, "LOGIN");
    		if (svcType == null) {
        		result.setErrorMessage("AcctMgr_Acct_Not_Created");
    		} else {
    			Class<?> svcClass = svcType.getServiceClass();
    			LoginService svc = (LoginService) svcClass.newInstance();
    			result = svc.login(account, new Object[]{password});
    		}
    	} catch (Throwable t) {}
    	
    	// The credentials stay untouched unless login succeeded.
    	if (result.isSuccess()) {
    		creds.setLogin(username);
    		creds.setPassword(password);
    		creds.save();
    	}
		
		if (result.isSuccess()) {
			JSONObject json = result.toJSONObject();
			json.put("returnValue", true);
			msg.respond(json.toString());
		} else {
			JSONObject json = result.toJSONObject();
			json.put("errorCode", result.getErrorMessage());
			json.put("returnValue", false);
			msg.respond(json.toString());
		}
    }
    
    /**
     * Resolves the account's PHOTO_UPLOAD service class, creates it and passes its returned string
     * back to the caller without change.
     */
    public void upload(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
    	JSONObject params = msg.getJSONPayload();
    	String accountId = params.getString("accountId");
    	String path = params.getString("path");
    	instanceLogger.info("IN photo upload");
    	
       	Account account;
    	account = ActiveRecord.findById( Account.class, ActiveRecord.getIdAsLong( accountId ) );

		if ( account != null ) {
			AccountTypeService svc;
			Class<?> photoUploadServiceClass = null;
			
			svc = AccountManager.findAccountService( account, "PHOTO_UPLOAD" );
			if ( svc != null ) {
				photoUploadServiceClass = svc.getServiceClass();
			}

			if ( photoUploadServiceClass != null ) {
				PhotoUploadService photoUploadService;
				try {
					// The back end is created with newInstance, which needs an accessible
					// no-argument constructor. Its two checked failures each map to their own
					// error code.
					photoUploadService = (PhotoUploadService) photoUploadServiceClass.newInstance();
					String returnMsg = photoUploadService.photoUpload(account, path );
					msg.respond( returnMsg );

				} catch (InstantiationException e) {
					instanceLogger.warning("",e);
					msg.respond( "{\"returnValue\":false, \"errorCode\":\"InstantiationException\", \"errorMessage\":\"" +
							"InstantiationException" + "\"}" );
				}
				catch (IllegalAccessException e) {
					instanceLogger.warning("",e);
					msg.respond( "{\"returnValue\":false, \"errorCode\":\"IllegalAccessException\", \"errorMessage\":\"" +
					"IllegalAccessException" + "\"}" );
				}
			} else {
				// This branch covers both a missing PHOTO_UPLOAD service and a service with no
				// class.
				msg.respond( "{\"returnValue\":false, \"errorCode\":\"AcctMgr_No_Setup_Service\", \"errorMessage\":\"No upload service.\"}");
			}
		} else {
			// An unknown account id is reported as loginRequired.
			msg.respond( "{\"returnValue\":false, \"errorCode\":\"loginRequired\", \"errorMessage\":\"Login required.\"}");
		}
    }   
	
}
