/*
 * Runs account sync jobs for the PIM sync service on a message thread. sync looks up the contacts
 * account and then the calendar account for the message's domain and username, creates each one's
 * sync engine by reflection and runs it through syncAccount, which starts a power activity and
 * retries network failures. Results travel back in the same SyncData payload: error text, password
 * and network failures, and whether the sync task should be removed. The networkFailure field is
 * shared between the two methods and cleared at the start of each sync call.
 */
package com.belraria.pimsync;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountTypeService;
import com.belraria.luna.LSException;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.RdxReport;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.services.CalendarSyncService;
import com.belraria.pimsync.services.ContactSyncService;
import com.belraria.pimsync.services.FatalSyncException;
import com.belraria.pimsync.services.PIMSyncEngine;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncThread extends MessageThread{
    PIMSyncService serviceInstance = null;
    /**
     * Set by syncAccount when it gives up on an IOException; sync resets it and copies it into the
     * payload, so it only holds failures from the current call.
     */
    private IOException networkFailure;
    
    /**
     * Upper bound on engine.sync calls per account when each call fails with an IOException while
     * a connection is still available.
     */
    private static final int MAX_ATTEMPTS = 10;

	public SyncThread(PIMSyncService instance) {
		serviceInstance = instance;
		logger = PIMSyncService.instanceLogger;
	}

	@Override
	protected void init() {
		super.init();
	}

	/* The accounts service pings us before deleting an account.
	 * Responding true lets the delete continue.
	 */
	public void removeAccount(ServiceMessage msg) throws LSException, JSONException {
		logger.warning("Responding true to AccountsService so that it can continue with the account delete");
        msg.respondTrue();
	}
	
	/**
	 * Contacts are synced before calendar, and the calendar sync runs even if the contacts sync
	 * gave up. The reply reuses the incoming payload object, so fields that syncAccount sets on
	 * data go back to the sender.
	 */
	public void sync(PIMSyncService.SyncMessage msg) throws ActiveRecordException, JSONException {
		PIMSyncService.SyncData data = msg.getPayload();
        String domain = data.domain;
        String username = data.username;
        boolean contactsServiceExists = false;
        boolean calendarServiceExists = false;
        networkFailure = null;
        logger.info("IN pimsync task");
        
        Account contactAccount = AccountManager.findAccountByDomainUsernameAndService(domain, username, "CONTACTS");
        
        if(contactAccount != null) {

            Class<?> contactsServiceClass = null;
            AccountTypeService svc = AccountManager.findAccountService(contactAccount, "CONTACTS");
            if(svc != null) {
                contactsServiceClass = svc.getServiceClass();
            }
            // If no service record or class is found, this account counts as having no contacts
            // service.
            if(contactsServiceClass != null) {
                try {
                    // The exists flag is set only after the instance is created, so an
                    // instantiation failure leaves it false.
                    ContactSyncService service = (ContactSyncService) (contactsServiceClass.newInstance());
                    contactsServiceExists = true;
                    JSONObject syncStatus = new JSONObject();                    
                    // For an initial sync the accounts service is told syncing true before and
                    // false after; syncAccount returns normally on network, login and fatal sync
                    // failures, so the false notice still follows those.
                    if(data.initialSync) {
                        syncStatus.put ("accountTag", contactAccount.getAccountTag());
                        syncStatus.put ("syncing", true);
                        syncStatus.put ("dataType", "CONTACTS");
                        serviceInstance.sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
                    }
                    long start = System.currentTimeMillis();
                    logger.info("Starting pimsync contacts sync (" + contactsServiceClass.getName() + ")");
                    syncAccount(service, contactAccount, data, "CONTACTS");
                    long end = System.currentTimeMillis();
                    logger.info("Done pimsync contacts sync (" + contactsServiceClass.getName() + "), total time taken=" + (((double)(end-start))/1000.0) + " seconds");
                    if(data.initialSync) {
                        syncStatus.put ("syncing", false);
                        serviceInstance.sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
                    }
                } 
                catch(InstantiationException e) {
                    logger.warning("InstantiationException while trying to sync contacts", e);
                    data.errorMessage = "AcctMgr_Generic_Error";
                }
                catch(IllegalAccessException e) {
                    logger.warning("IllegalAccessException while trying to sync contacts", e);
                    data.errorMessage = "AcctMgr_Generic_Error";
                }
            }
            
        }
        
        Account calendarAccount;
        calendarAccount = AccountManager.findAccountByDomainUsernameAndService(domain, username, "CALENDAR");
        if(calendarAccount != null) {
          AccountTypeService svc = AccountManager.findAccountService(calendarAccount, "CALENDAR");
          Class<?> calendarServiceClass = null;
          if(svc != null) {
            calendarServiceClass = svc.getServiceClass();
          }
          if(calendarServiceClass != null) {
            try {
              CalendarSyncService service = (CalendarSyncService) (calendarServiceClass.newInstance());
              calendarServiceExists = true;
              JSONObject syncStatus = new JSONObject();
              if(data.initialSync) {
                  syncStatus.put ("accountTag", calendarAccount.getAccountTag());
                  syncStatus.put ("syncing", true);
                  syncStatus.put ("dataType", "CALENDAR");
                  serviceInstance.sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
              }
              long start = System.currentTimeMillis();
              logger.info("Starting pimsync calendar sync (" + calendarServiceClass.getName() + ")");
              syncAccount(service, calendarAccount, data, "CALENDAR");
              long end = System.currentTimeMillis();
              logger.info("Done pimsync calendar sync (" + calendarServiceClass.getName() + "), total time taken=" + (((double)(end-start))/1000.0) + " seconds");
              if(data.initialSync) {
                  syncStatus.put ("syncing", false);
                  serviceInstance.sendMessage("luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), null);
              }
            }
            catch(InstantiationException e) {
                logger.warning("InstantiationException while trying to sync calendar", e);
                data.errorMessage = "AcctMgr_Generic_Error";
            }
            catch(IllegalAccessException e) {
                logger.warning("IllegalAccessException while trying to sync calendar", e);
                data.errorMessage = "AcctMgr_Generic_Error";
            }
          }
        }
        logger.info("OUT pimsync task");
        // With neither engine created, the payload asks for the sync task to be removed.
        if(!calendarServiceExists && !contactsServiceExists) {
        	data.needToRemoveSyncTask = true;
        }
        
        // Copied only when set, so a null here leaves the payload's existing value in place.
        if(networkFailure != null) {
          data.networkFailure = networkFailure;
        }
        
        PIMSyncService.SyncMessage m = new PIMSyncService.SyncMessage(this);
        m.setPayload(data);
        msg.respond(m);
	}
	
	
	
    /**
     * Helper method -- synchronize an account using the given engine.
     */
    private void syncAccount(PIMSyncEngine engine, Account account, PIMSyncService.SyncData data, String phase) {
        boolean success = false;
        try {
            try {
                JSONObject params = new JSONObject();
                // The id combines the domain, the hash of the username and the phase, e.g. a
                // contacts sync ends in ".CONTACTS-1", so contacts and calendar runs for one
                // account hold separate activities.
                String activityId = "com.belraria.pimsync.sync." + data.domain + "." + data.username.hashCode() + "." + phase + "-1";
                params.put("id", activityId );
                // Minutes are converted to milliseconds; for example, 5 minutes gives 300000.
                params.put("duration_ms", PIMSyncService.ACTIVITY_MINUTES * 60 * 1000);
                serviceInstance.sendMessage("luna://com.belraria.power/com/belraria/power/activityStart", params.toString(),null);
                // The id is recorded in the payload only after the start request is sent; a
                // JSONException skips both steps, and the sync goes on anyway.
                data.activityIds.add(activityId);
                logger.info("sent activityStart for activity: " +  activityId  + ", mins=" + PIMSyncService.ACTIVITY_MINUTES);
            }catch (JSONException e) {
                logger.warning("", e);
            }
            
            int numAttempts = 0;
            // A successful engine.sync ends the loop; if the engine says the task should not stay
            // scheduled, removal is flagged, but the result still counts as success.
            while(!success) {
                numAttempts++;
                try {
                    boolean shouldScheduleTask = engine.sync(account);
                    success = true;
                    if(!shouldScheduleTask) {
                    	data.needToRemoveSyncTask = true;
                    }
                }
                catch(IOException e) {
                    // With no connection, retrying cannot help, so the failure is recorded at once
                    // and the loop stops.
                    if (!PIMSyncService.isConnectionAvailable()) {
                        logger.warning(engine.getClass().getName() + " sync IOException, but network is down. Giving up until network is up. Exception: ", e);
                        networkFailure = e;
                        return;
                    }
                    // With MAX_ATTEMPTS at 10, the engine runs at most ten times and waits three
                    // seconds between tries, up to 27 seconds of waiting in total.
                    if (numAttempts >= MAX_ATTEMPTS) {
                        logger.warning(engine.getClass().getName() + " sync IOException, but max retry count exceeded. Giving up until network is up again. Exception: ", e);
                        networkFailure = e;
                        return;
                    }
                    logger.warning(engine.getClass().getName() + " sync IOException (attempt #" + numAttempts + "), retrying.  Exception was: ", e);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) { }
                }
                catch(LoginException e) {
                    // A login failure is not retried; only the first failing phase is kept, so if
                    // contacts fails and then calendar fails, thingThatFailed stays CONTACTS.
                    if(data.thingThatFailed == null) {
                        data.thingThatFailed = phase;
                    }
                    data.passwordIsInvalid = true;
                    return;
                }
            }
        }
        catch(FatalSyncException e) {
            // A FatalSyncException ends this account's sync without setting networkFailure or any
            // other payload field; it is logged and reported instead.
            logger.warning(engine.getClass().getName() + " sync fatal exception, will wait for next job to retry", e);
            RdxReport.ReportAppFatal(e);
        }
    }


}
