/*
 * Applies one-time data upgrades after the record schema has changed. main prepares the database,
 * and cleanupData then reads which record classes moved from an old version to a new one. For each
 * step whose version that move crosses, it rewrites contact addresses and names, inserts, enables,
 * renames or merges built-in account types and their services, and copies Facebook account
 * credentials and tokens. Most writes go through Batch objects. Failures are logged and reported
 * through RdxReport instead of being thrown out of cleanupData, and the migrated-classes record is
 * reset at the end.
 */
package com.belraria.datamigration;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.Credentials;
import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordBoot;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.GmailContact;
import com.belraria.pim.Location;
import com.belraria.pim.LocationFormatter;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.data.GmailContactSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main class implementing data migration.
 * 
 */
public class DataMigration {
	static DebugLogger logger = DebugLogger.getLogger(DataMigration.class.getName());
    /**
     * Page and write-group size: reparseExistingContacts reads contacts 50 at a time,
     * retouchChangedContacts executes its batch after every 50 records, and
     * changeGmailAddressesToFreeform walks its id list in windows of 50 positions.
     */
    private static final int BATCH_SIZE = 50;

	/**
	 * Entry point for a standalone migration run. It sets the SQLite locale on the database file,
	 * builds record class info, runs cleanupData and closes the database. A failure while building
	 * class info is only logged at warning level, so cleanupData still runs against whatever class
	 * info exists.
	 */
	public static void main(String[] args) {
		logger.warning("starting data migration...");
		System.out.println("Running datamigrations main");
		ActiveRecordBoot.setLocaleInSqliteExtension(Database.getDatabase().getPath()); 
        try {
            ActiveRecordBoot.initializeClassInfo();
        } catch (ActiveRecordException e) {
            logger.warning("AR Exception analyzing class info", e);
        }

		cleanupData();
		logger.warning("closing database");
		// Closing happens only after cleanupData returns, so every step's batches have been
		// executed by then.
		Database.getDatabase().close();
		logger.warning("finished data migration...");		
	}
	
	/**
	 * Runs each step for Contact, AccountType and FacebookAccount whose version N satisfies
	 * oldVersion < N <= newVersion, in ascending order within each class. For example, AccountType
	 * moving from 15 to 19 runs steps 16, 17, 18 and 19 and skips 13, 14 and 20. Contact steps run
	 * first, then AccountType, then FacebookAccount. A null map, or a class with no entry, runs no
	 * steps for that class, and the reset at the end happens either way.
	 */
	public static void cleanupData() {
		HashMap<Class<? extends ActiveRecordBase>, Migration.ClassVersion> types = Migration.getMigratedClasses();

        if (types != null) {
            Migration.ClassVersion cv = types.get(Contact.class);
            if (cv != null) {
                // Contact version 18 rewrites stored Gmail contact addresses that are not freeform
                // as freeform locations. A failure is reported as fatal, but the later steps are
                // still attempted.
                if (cv.oldVersion < 18 && cv.newVersion >= 18) {
                    try {
                        changeGmailAddressesToFreeform();
                    } catch (ActiveRecordException e) {
                        RdxReport.ReportAppFatal(e);
                    }
                }

                // Contact version 19 recomputes names for contacts in gmail, simphonebook and
                // local contact accounts; Gmail accounts also get their pending local edits
                // replayed.
                if (cv.oldVersion < 19 && cv.newVersion >= 19) {
                    try {
                        reparseContactNames();
                    } catch (ActiveRecordException e) {
                        RdxReport.ReportAppFatal(e);
                    }
                }
            }

            cv = types.get(AccountType.class);
			if(cv != null){
				// AccountType version 13 inserts three built-in types. Each type is saved in its
				// own try block with its services pushed before the save, so a failed save of one
				// type is only logged and the next type is still attempted. The two Yahoo types
				// are created disabled, while LinkedIn gets no enabled flag here.
				if (cv.oldVersion < 13 && cv.newVersion >= 13) {
                    // setup LinkedIn as an AccountType
                    AccountType linkedInAcctType = new AccountType();
                    linkedInAcctType.setDisplayName("LinkedIn");
                    linkedInAcctType.setDataIsReadOnly(true);
                    linkedInAcctType.setAccountClass("com.belraria.accounts.Account");
                    linkedInAcctType.setDomain("linkedin");
                    linkedInAcctType.setLunaSetupServiceMethod("luna://com.belraria.pimsync/createAccount");
                    linkedInAcctType.setAccountDeleteMethod("luna://com.belraria.pimsync/removeAccount");
                    linkedInAcctType.setIconClass("linkedin");
                    linkedInAcctType.setIcons("{\"32x32\":\"images/accounts/linkedin-32x32.png\", \"48x48\":\"images/accounts/linkedin-48x48.png\"}");
                    // Every built-in type and service in this file gets its own fixed negative
                    // backup ID, and all the values used here are distinct from one another.
                    linkedInAcctType.setBackupID(-9999987L);
                    
                    AccountTypeService liContactsService = new AccountTypeService();
            		liContactsService.setInterfaceName("com.belraria.pimsync.services.LinkedInContactSyncService");
            		liContactsService.setServiceType("CONTACTS");
            		liContactsService.setBackupID(-9999977L);
            		
            		AccountTypeService liLoginService = new AccountTypeService();
            		liLoginService.setInterfaceName("com.belraria.pimsync.services.LinkedInLoginService");
            		liLoginService.setServiceType("LOGIN");
            		liLoginService.setBackupID(-9999976L);
            		
                    try
                    {
                        linkedInAcctType.services.push(liContactsService);
                        linkedInAcctType.services.push(liLoginService);
                    	linkedInAcctType.save();                                            
                    }
                    catch(ActiveRecordException e) {
                        logger.severe("Unable to save linkedIn account type", e);
                    }
                    
                    
                    // setup disabled Yahoo Mail as an AccountType
                    AccountType yahooMailAcctType = new AccountType();
                    yahooMailAcctType.setDisplayName("Yahoo Mail");
                    yahooMailAcctType.setEnabled(false);
                    yahooMailAcctType.setAccountClass("com.belraria.mail.EmailAccount");
                    yahooMailAcctType.setDomain("yahoo");
                    yahooMailAcctType.setLunaSetupServiceMethod("luna://com.belraria.mail/accountCreateFromCredentials");
                    yahooMailAcctType.setAccountDeleteMethod("luna://com.belraria.mail/accountRemove");
                    yahooMailAcctType.setIcons("{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}");
                    yahooMailAcctType.setBackupID(-9999986L);
                    
                    AccountTypeService yahooMailService = new AccountTypeService();
            		yahooMailService.setServiceType("EMAIL");
            		yahooMailService.setBackupID(-9999975L);

            		try
                    {
                        yahooMailAcctType.services.push(yahooMailService);
                    	yahooMailAcctType.save();
                    }
                    catch(ActiveRecordException e)
                    {
                        logger.severe("Unable to save yahoo mail account type", e);
                    }
                    
                    
                    // setup disabled Yahoo IM as an AccountType
                    AccountType yahooIMAcctType = new AccountType();
                    yahooIMAcctType.setDisplayName("Yahoo IM");
                    yahooIMAcctType.setEnabled(false);
                    yahooIMAcctType.setAccountClass("com.belraria.messaging.accounts.IMAccount");
                    yahooIMAcctType.setDomain("yahoo");
                    yahooIMAcctType.setLunaSetupServiceMethod("luna://com.belraria.messaging/createAccountAndLogin");
                    yahooIMAcctType.setIcons("{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}");
                    yahooIMAcctType.setIconClass("yahoo");
                    yahooIMAcctType.setBackupID(-9999985L);
                    
                    AccountTypeService yahooIMService = new AccountTypeService();
            		yahooIMService.setServiceType("IM");
            		// This IM service is addressed by a D-Bus name instead of an interface name.
            		yahooIMService.setDbusAddress("com.nokia.imtransport");
            		yahooIMService.setBackupID(-9999974L);
            		
            		try
                    {
                        yahooIMAcctType.services.push(yahooIMService);
                        yahooIMAcctType.save();                        
                    }
                    catch(ActiveRecordException e)
                    {
                    	logger.severe("Unable to save yahoo im account type", e);                    	
                    }
				}
				
				// Version 14 looks the types up by name instead of reusing the objects from step
				// 13, so it also works when those types were created in an earlier run. Only the
				// hasSharedAuthToken column is written, and a type that is not found is skipped
				// without an error.
				if (cv.oldVersion < 14 && cv.newVersion >= 14) {
				    try {
    				    // Yahoo IM shares its auth token
    				    AccountType yahooIM = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", "Yahoo IM"));
    				    if (yahooIM != null) {
    				        yahooIM.setHasSharedAuthToken(true);
    				        yahooIM.update(new String[] { "hasSharedAuthToken" });
    				    }

    				    // Yahoo Mail shares its auth token
    				    AccountType yahooMail = ActiveRecord.findFirst(Sql.all(AccountType.class).where("name = ?", "Yahoo Mail"));
    				    if (yahooMail != null) {
    				        yahooMail.setHasSharedAuthToken(true);
    				        yahooMail.update(new String[] { "hasSharedAuthToken" });
    				    }
				    } catch (ActiveRecordException e) {
				        logger.severe("unable to migrate Yahoo Account Types to version 14", e);
				        RdxReport.ReportAppFatal(e);
				    }
				}

				// Version 16 merges repeated LinkedIn, Yahoo IM and Yahoo Mail rows into one row
				// each; see keepFirstAccountType.
				if (cv.oldVersion < 16 && cv.newVersion >= 16) {
				    try {
                        removeDuplicateAccountTypes();
				    } catch (ActiveRecordException e) {
				        logger.severe("unable to removed AccountType dupes in version 16", e);
				        RdxReport.ReportAppFatal(e);
				    }
				}
				
				// Version 17 matches a type only when it has both the given name and an attached
				// service of the given type. When none matches, the full type is inserted with its
				// services; otherwise only the acctTypeEnabled column, which is where setEnabled
				// is stored, is written.
				if (cv.oldVersion < 17 && cv.newVersion >= 17) {
				    try {
				        // Enable Yahoo contacts if already exists
				        AccountType yahooContacts = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "Yahoo!"),
				                Sql.all(AccountTypeService.class).where("serviceType = ?", "CONTACTS")));
				        if (null == yahooContacts) {
				            addYahooContacts();
				        } else {
				            yahooContacts.setEnabled(true);
				            yahooContacts.update(new String[] { "acctTypeEnabled" });
				        }
				        // Enable Facebook Feed if already exists
				        AccountType facebookFeed = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "FacebookFeed"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "FEED")));
				        if (null == facebookFeed) {
				            addFacebookFeed();
				        } else {
				            facebookFeed.setEnabled(true);
				            facebookFeed.update(new String[] { "acctTypeEnabled" });
				        }
				    } catch (ActiveRecordException e) {
                        logger.severe("unable to migrate Yahoo Contacts and Facebook Feed Account Type to version 17", e);
                        RdxReport.ReportAppFatal(e);
                    }
				}
				
				// Version 18 fills accountAuthenticateMethod on five built-in types only where it
				// is still null, so values that are already set are kept. A missing type is logged
				// and skipped without stopping the others. The IM and mail types get their own
				// services' authenticate URIs, and types inserted by step 17's helpers get theirs
				// filled here in the same pass.
				if (cv.oldVersion < 18 && cv.newVersion >= 18) {
				    // initialize new authentication column in the database
                    // for each builtin account type
				    try {
                        // Yahoo! Contacts
                        AccountType yahooContacts = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "Yahoo!"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "CONTACTS")));
                        if (null == yahooContacts) {
                            logger.severe("couldn't find Yahoo Contacts Account Type in version 18");
                        } else {
                            if (yahooContacts.getAccountAuthenticateMethod() == null) {
                                yahooContacts.setAccountAuthenticateMethod("luna://com.belraria.pimsync/authenticateAccount");
                                yahooContacts.update(new String[] { "accountAuthenticateMethod" });
                            }
                        }
                        // Facebook Feed
                        AccountType facebookFeed = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "FacebookFeed"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "FEED")));
                        if (null == facebookFeed) {
                            logger.severe("couldn't find Facebook Feed Account Type in version 18");
                        } else {
                            if (facebookFeed.getAccountAuthenticateMethod() == null) {
                                facebookFeed.setAccountAuthenticateMethod("luna://com.belraria.pimsync/authenticateAccount");
                                facebookFeed.update(new String[] { "accountAuthenticateMethod" });
                            }
                        }
                        // LinkedIn
                        AccountType linkedIn = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "LinkedIn"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "CONTACTS")));
                        if (null == linkedIn) {
                            logger.severe("couldn't find LinkedIn Account Type in version 18");
                        } else {
                            if (linkedIn.getAccountAuthenticateMethod() == null) {
                                linkedIn.setAccountAuthenticateMethod("luna://com.belraria.pimsync/authenticateAccount");
                                linkedIn.update(new String[] { "accountAuthenticateMethod" });
                            }
                        }
                        // Yahoo IM
                        AccountType yahooIM = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "Yahoo IM"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "IM")));
                        if (null == yahooIM) {
                            logger.severe("couldn't find Yahoo IM Account Type in version 18");
                        } else {
                            if (yahooIM.getAccountAuthenticateMethod() == null) {
                                yahooIM.setAccountAuthenticateMethod("luna://com.belraria.messaging/authenticateAccount");
                                yahooIM.update(new String[] { "accountAuthenticateMethod" });
                            }
                        }
                        // Yahoo Mail
                        AccountType yahooMail = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "Yahoo Mail"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "EMAIL")));
                        if (null == yahooMail) {
                            logger.severe("couldn't find Yahoo Mail Account Type in version 18");
                        } else {
                            if (yahooMail.getAccountAuthenticateMethod() == null) {
                                yahooMail.setAccountAuthenticateMethod("luna://com.belraria.mail/authenticate");
                                yahooMail.update(new String[] { "accountAuthenticateMethod" });
                            }
                            // The Yahoo Mail account class is replaced whenever the type is found,
                            // whether or not its authenticate method was already set.
                            yahooMail.setAccountClass("com.belraria.mail.imap.YahooAccount");
                            yahooMail.update(new String[] { "accountClass" });
                        }
				    } catch (ActiveRecordException e) {
				        logger.severe("unable to migrate Yahoo Contacts and Facebook Feed Account Type to version 18", e);
				        RdxReport.ReportAppFatal(e);
				    }
				}
				
				// Version 19 works like step 17 but for a "Yahoo!" type with a CALENDAR service; a
				// missing one is created by addYahooCalendar.
				if (cv.oldVersion < 19 && cv.newVersion >= 19) {
                    try {
                        // Enable Yahoo calendar if already exists
                        AccountType yahooCal = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "Yahoo!"),
                            Sql.all(AccountTypeService.class).where("serviceType = ?", "CALENDAR")));
                        if (null == yahooCal) {
                            addYahooCalendar();
                        } else {
                            yahooCal.setEnabled(true);
                            yahooCal.update(new String[] { "acctTypeEnabled" });
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to migrate Yahoo Calendar to version 19", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }
                
                // Version 20 renames the feed type's display name to "Facebook". Because the
                // display name is stored in the name column that every name = ? lookup here
                // queries, later steps that look up "Facebook" also match this former feed type.
                if (cv.oldVersion < 20 && cv.newVersion >= 20) {
                    try {
                        AccountType facebookFeed = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class).where("name = ?", "FacebookFeed"),
                                Sql.all(AccountTypeService.class).where("serviceType = ?", "FEED")));
                        if (null == facebookFeed) {
                            logger.severe("couldn't find Facebook Feed Account Type in version 18");
                        } else {
                            facebookFeed.setDisplayName("Facebook");
                            facebookFeed.update(new String[] { "name" });
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to migrate FacebookFeed to version 20", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }			
				
				// Version 21 sets hasSharedAuthToken on every type named "Facebook". When step 20
				// ran in the same pass, this includes the renamed feed type.
				if (cv.oldVersion < 21 && cv.newVersion >= 21) {
                    try {
                        // Update Facebook Builtin Account Types
                        List<AccountType> facebookAccountTypes = ActiveRecord.find(
                                Sql.all(AccountType.class).where("name = ?", "Facebook"));
                        // The list and each element are null-checked, so an empty or null result
                        // simply writes nothing.
                        if (null != facebookAccountTypes) {
                            for (AccountType accountType : facebookAccountTypes) {
                                if (accountType != null) {
                                    accountType.setHasSharedAuthToken(true);
                                    accountType.update(new String[] { "hasSharedAuthToken" });
                                }
                            }
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to migrate Facebook Account Types to version 21", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }
            }

            cv = types.get(FacebookAccount.class);
            if(cv != null) {
                // FacebookAccount version 4 creates a companion feed account for each Facebook
                // account whose type is named "Facebook". The try wraps the whole loop, so an
                // exception thrown for one account skips the remaining accounts.
                if (cv.oldVersion < 4 && cv.newVersion >= 4) {
                    try {
                        List<FacebookAccount> accts = ActiveRecord.find(Sql.join(Sql.all(FacebookAccount.class), Sql.all(AccountType.class).where("name = ?", "Facebook")));
                        for (FacebookAccount acct : accts) {
                            createFacebookFeedAccount(acct);
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to add facebook feed service to existing facebook accounts in version 4", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }
                
                // Version 5 renames account rows named FacebookFeed to "Facebook" by setting the
                // public name field and writing only the name column.
                if (cv.oldVersion < 5 && cv.newVersion >= 5) {
                    try {
                        List<FacebookAccount> accts = ActiveRecord.find(Sql.all(FacebookAccount.class).where("name = ?", "FacebookFeed"));
                        for (FacebookAccount acct : accts) {
                            acct.name = "Facebook";
                            acct.update(new String[] { "name" });
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to set facebook feed name in version 5", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }
                
                // Version 6 copies the old token into authToken only when it is non-empty;
                // accounts with a null or empty old token keep their current authToken. Accounts
                // renamed by step 5 in the same pass are included here.
                if (cv.oldVersion < 6 && cv.newVersion >= 6) {
                    try {
                        List<FacebookAccount> accts = ActiveRecord.find(Sql.all(FacebookAccount.class).where("name = ?", "Facebook"));
                        for (FacebookAccount acct : accts) {
                            String authToken = acct.getOldAuthToken();
                            if (null != authToken && !"".equals(authToken)) {
                                acct.setAuthToken(authToken);
                                acct.update(new String[] { "authToken" });
                            }
                        }
                    } catch (ActiveRecordException e) {
                        logger.severe("unable to set authToken from fbAuthToken version 6", e);
                        RdxReport.ReportAppFatal(e);
                    }
                }         
            }
        }

        // reset Migration helper table at the end
        Migration.resetMigratedClasses();
	}
	
	/**
	 * Builds a "Yahoo!" type with a calendar sync service and a login service. The pushes and the
	 * save are all queued on one batch, so nothing is written until execute, and a failure before
	 * that point writes none of the rows. Errors are caught and reported here, so the caller's
	 * catch block never sees them.
	 */
	private static void addYahooCalendar()
	{
        try {
            // Create in a batch
            Batch b = Batch.create();
            
            // Yahoo Calendar needs the login service
            AccountType yahooCal = new AccountType();
            yahooCal.setDisplayName("Yahoo!");
            yahooCal.setHasSharedAuthToken(true);
            yahooCal.setAccountClass("com.belraria.accounts.Account");
            yahooCal.setDomain("yahoo");                  
            yahooCal.setLunaSetupServiceMethod("luna://com.belraria.pimsync/createAccount");
            yahooCal.setAccountDeleteMethod("luna://com.belraria.pimsync/removeAccount");
            yahooCal.setAccountAuthenticateMethod("luna://com.belraria.pimsync/authenticateAccount");
            yahooCal.setIconClass("yahoo");
            yahooCal.setIcons("{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}");
            yahooCal.setBackupID(-9999982L);

            AccountTypeService yahooCalService = new AccountTypeService();
            yahooCalService.setInterfaceName("com.belraria.pimsync.services.YahooCalendarSyncService");
            yahooCalService.setServiceType("CALENDAR");
            yahooCalService.setBackupID(-9999969L);

            AccountTypeService yahooCalLoginService = new AccountTypeService();
            yahooCalLoginService.setInterfaceName("com.belraria.pimsync.services.YahooCalendarLoginService");
            yahooCalLoginService.setServiceType("LOGIN");
            yahooCalLoginService.setBackupID(-9999968L);

            // Services are pushed on the same batch before the type's save, so the type and its
            // links are written together by execute.
            yahooCal.services.push(b, yahooCalService);
            yahooCal.services.push(b, yahooCalLoginService);
            yahooCal.save(b);
            
            b.execute();
        }
        catch(ActiveRecordException e) {
            logger.severe("unable to migrate Yahoo Calendar Account Type to version 19", e);
            RdxReport.ReportAppFatal(e);
        }
	}
	
	/**
	 * Same pattern as addYahooCalendar, but read-only, with a different account class and no
	 * authenticate method. That method is filled later by AccountType step 18 when it is null.
	 * Errors are reported here and not rethrown.
	 */
	private static void addYahooContacts() {
        try {
            // Create in a batch
            Batch b = Batch.create();
            
            // Yahoo Contacts needs the login service
            AccountType yahooContacts = new AccountType();
            yahooContacts.setDisplayName("Yahoo!");
            yahooContacts.setDataIsReadOnly(true);
            yahooContacts.setAccountClass("com.belraria.pimsync.data.YahooAccount");
            yahooContacts.setDomain("yahoo");                  
            yahooContacts.setLunaSetupServiceMethod("luna://com.belraria.pimsync/createAccount");
            yahooContacts.setAccountDeleteMethod("luna://com.belraria.pimsync/removeAccount");
            yahooContacts.setIconClass("yahoo");
            yahooContacts.setIcons("{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}");
            yahooContacts.setBackupID(-9999984L);

            AccountTypeService yahooContactsService = new AccountTypeService();
            yahooContactsService.setInterfaceName("com.belraria.pimsync.services.YahooContactSyncService");
            yahooContactsService.setServiceType("CONTACTS");
            yahooContactsService.setBackupID(-9999973L);

            AccountTypeService yahooContactsLoginService = new AccountTypeService();
            yahooContactsLoginService.setInterfaceName("com.belraria.pimsync.services.YahooLoginService");
            yahooContactsLoginService.setServiceType("LOGIN");
            yahooContactsLoginService.setBackupID(-9999972L);

            yahooContacts.services.push(b, yahooContactsService);
            yahooContacts.services.push(b, yahooContactsLoginService);
            yahooContacts.save(b);
            
            b.execute();
        }
        catch(ActiveRecordException e) {
            logger.severe("unable to migrate Yahoo Contacts Account Type to version 17", e);
            RdxReport.ReportAppFatal(e);
        }
	}
	
	/**
	 * Inserts the "FacebookFeed" type with a FEED service and a login service in one batch. No
	 * delete or authenticate method is set here. Step 18 fills the authenticate method, and step
	 * 20 renames the type to "Facebook".
	 */
	private static void addFacebookFeed() {
        try {
            // Create in a batch
            Batch b = Batch.create();
            
            // Facebook Feed needs the login service
            AccountType facebookFeed = new AccountType();
            facebookFeed.setDisplayName("FacebookFeed");
            facebookFeed.setDataIsReadOnly(true);
            facebookFeed.setAccountClass("com.belraria.pimsync.data.FacebookAccount");
            facebookFeed.setDomain("facebook");
            facebookFeed.setLunaSetupServiceMethod("luna://com.belraria.facebook/createAccount");
            facebookFeed.setIconClass("facebook");
            facebookFeed.setIcons("{\"32x32\":\"images/accounts/facebook-32x32.png\", \"48x48\":\"images/accounts/facebook-48x48.png\"}");
            facebookFeed.setBackupID(-9999983L);

            AccountTypeService facebookFeedService = new AccountTypeService();
            // The FEED service has only a service type and no interface name.
            facebookFeedService.setServiceType("FEED");
            facebookFeedService.setBackupID(-9999971L);

            AccountTypeService facebookLoginService = new AccountTypeService();
            facebookLoginService.setInterfaceName("com.belraria.pimsync.services.FacebookLoginService");
            facebookLoginService.setServiceType("LOGIN");
            facebookLoginService.setBackupID(-9999970L);

            facebookFeed.services.push(b, facebookFeedService);
            facebookFeed.services.push(b, facebookLoginService);
            facebookFeed.save(b);
            
            b.execute();
        }
        catch(ActiveRecordException e) {
            logger.severe("unable to migrate Faceook Feed Service Account Type to version 17", e);
            RdxReport.ReportAppFatal(e);
        }		
	}
	
    /**
     * Returns without writing anything when the account, its credentials, or its login is null or
     * empty. Otherwise it finds or creates a feed account for the same login and password, copies
     * the user id and auth token onto it, and saves it. A null result is reported as fatal but
     * returns normally, so the caller's loop goes on to the next account. The cast assumes the
     * manager returns a FacebookAccount for the facebook domain.
     */
    private static void createFacebookFeedAccount(FacebookAccount acct) throws ActiveRecordException {
        if (acct == null)
            return;
        
        Credentials cred = acct.getCredentials();
        if (cred == null)
            return;
        
        String login = cred.getLogin();
        
        if (login == null || login.length() == 0)
            return;
        
        FacebookAccount fb = (FacebookAccount) AccountManager.findOrCreateAccount("facebook", "FEED", login, cred.getPassword());
        if (fb == null) {
            logger.severe("unable to create Facebook Feed account in version 4");
            RdxReport.ReportAppFatal(new Exception("unable to create Facebook Feed account for existing facebook acct"));
            return;
        }
        
        fb.setUserId(acct.getUserId());
        fb.setAuthToken(acct.getAuthToken());
        fb.save();
    }

    /**
     * The LinkedIn survivor stays as it is, while the surviving Yahoo IM and Yahoo Mail rows are
     * disabled. The disabling happens only when duplicates were actually merged.
     */
    public static void removeDuplicateAccountTypes() throws ActiveRecordException {
        List<AccountType> acctTypeList;
        acctTypeList = ActiveRecord.find(Sql.all(AccountType.class).where("name = ?", "LinkedIn"));
        keepFirstAccountType(acctTypeList, false);
        
        acctTypeList = ActiveRecord.find(Sql.all(AccountType.class).where("name = ?", "Yahoo IM"));
        keepFirstAccountType(acctTypeList, true);
        
        acctTypeList = ActiveRecord.find(Sql.all(AccountType.class).where("name = ?", "Yahoo Mail"));
        keepFirstAccountType(acctTypeList, true);
    }

    /**
     * Keeps the first row and merges each later row into it; an empty or single-item list returns
     * without writing. Each duplicate is handled in its own batch, so duplicates merged before a
     * failure stay merged. For example, LinkedIn rows [A, B, C] keep A, merge B and then C, and
     * disable A only if setDisabled is true.
     */
    public static void keepFirstAccountType(List<AccountType> acctTypeList, boolean setDisabled) throws ActiveRecordException {
        if(acctTypeList.size() <= 1)
            return; //the assumption here is that if there is more than one item, they are all dups of each other
        
        //keep the first item in the list, move accounts to it, blow away the rest
        AccountType keptType = acctTypeList.get(0);

        // ids of deleted types and services are also purged from the sync delete tables
        final String acctTypeDeletedTableName = "com_belraria_accounts_AccountType_sync_delete";
        List<Long> idsToPurgeFromAcctTypeDeletedTable = new ArrayList<Long>();
        final String acctTypeServiceDeletedTableName = "com_belraria_accounts_AccountTypeService_sync_delete";
        List<Long> idsToPurgeFromAcctTypeServiceDeletedTable = new ArrayList<Long>();
        
        // Index 0 is the row being kept, so the loop starts at 1.
        for (int acctTypeIndex = 1; acctTypeIndex < acctTypeList.size(); acctTypeIndex++) {
        	AccountType duplicateType = acctTypeList.get(acctTypeIndex);
            Batch batch = Batch.create();
            //swap accounts to kept AccountType. Also swap AccountType services to the kept AccountType service
            List<Account> accountsToMove = duplicateType.accounts.findAll();
            for(Account account : accountsToMove)
            {
                // The move is queued on the batch; the account rows change only when batch.execute
                // runs after the duplicate is deleted.
                account.templateAccountType().set(batch, keptType);
                
                //link each account service to the kept AccountType's service of the same type
                List<AccountTypeService> svcs = account.getAccountServices().findAll();
                for(AccountTypeService accountTypeService : svcs)
                {
                    // Matches by service type against the kept type's services. A service type the
                    // kept type lacks leaves that account service unlinked.
                    AccountTypeService service = ActiveRecord.findFirst(keptType.services.sqlAll().where("serviceType = ?", accountTypeService.getServiceType()));
                    if(service != null) //there is a service of the same type in the new AccountType keptType
                    {
                        account.getAccountServices().push(batch, service);
                    }
                }
            }
            //hold onto a list of ids in the AccountTypeService table for the purge later
            List<AccountTypeService> t2Services = duplicateType.services.findAll();
            
            //delete obsolete type
            duplicateType.delete(batch);
            // The moves, links and delete are written before the purge below, which runs in a
            // separate batch.
            batch.execute();
            
            //hold onto a list of ids in the AccountType table for the purge later
            idsToPurgeFromAcctTypeDeletedTable.add(duplicateType.getId());
            for(AccountTypeService t2Service : t2Services)
            {
            	idsToPurgeFromAcctTypeServiceDeletedTable.add(t2Service.getId());
            }
            
            //purge the ids of the items in their respective sync delete tables
            Batch b = Batch.create();
            // Each sync delete table is purged only if it exists in this database. The id lists
            // span all iterations, so ids of earlier duplicates are deleted again; those rows are
            // already gone, so the repeats remove nothing.
            Table table = new Table(acctTypeDeletedTableName);
            if (table.exists(Database.getDatabase())) {
                for (Long idToPurge : idsToPurgeFromAcctTypeDeletedTable)
                {
                    // The table name is a fixed constant, and the id is passed as a bound
                    // parameter.
                    b.sqlWrite("DELETE FROM " + acctTypeDeletedTableName + " where id = ?", new Object[] { idToPurge });
                }
            }
            table = new Table(acctTypeServiceDeletedTableName);
            if (table.exists(Database.getDatabase())) {
                for (Long idToPurge : idsToPurgeFromAcctTypeServiceDeletedTable)
                {
                    b.sqlWrite("DELETE FROM " + acctTypeServiceDeletedTableName + " where id = ?", new Object[] { idToPurge });
                }
            }
            b.execute();
        }
        
        //if we're dealing with an AccountType we want to keep it around and just disable it, disable it
        if(setDisabled)
        {
            keptType.setEnabled(false);
            keptType.update(new String[] { "acctTypeEnabled" });
        }           
    }

	/**
	 * Recomputes names for contacts of gmail, simphonebook and local accounts that have a CONTACTS
	 * service. Contact.DISABLE_AUTOLINK is a static flag held true for the whole run and reset to
	 * false in finally, even when an account fails. Non-Gmail accounts are reparsed directly
	 * without marking a sync change.
	 */
	private static void reparseContactNames() throws ActiveRecordException {
		List<Account> accounts = null;

		accounts = ActiveRecord.find(Sql.join(Sql.all(Account.class).where(
				"accountDomain = ? OR accountDomain = ? OR accountDomain = ?",
				"gmail", "simphonebook", "local"), Sql.all(
				AccountTypeService.class).where("serviceType = ?", "CONTACTS")));

		try {
			Contact.DISABLE_AUTOLINK = true;

			for (Account account : accounts) {
				if (!"gmail".equals(account.getAccountDomain())) {
					reparseExistingContacts(account, false);
					continue;
				}

				// record the changed and deleted Gmail contacts during the
				// SyncSession and process them once the SyncSession has
				// finished
				List<FakeGmailContact> changedContacts = new ArrayList<FakeGmailContact>();

				// A Gmail account with no GmailContactSet in its folder is skipped entirely, and
				// its contact names are not reparsed.
				GmailContactSet contactSet = ActiveRecord.findFirst(account
						.getFolder()
						.sqlAll(GmailContactSet.class));
				if (null == contactSet)
					continue; 

				// Order inside the session: local edits pending since the last sync mark are
				// captured, contacts are reparsed as sync changes, and the mark is moved to the
				// current modification number. Moving the mark hides both the reparse writes and
				// the captured edits from the sync service, which is why the captured edits are
				// replayed afterwards.
				SyncSession syncSession = null;
				try {
					SyncService sync = SyncService.getSyncService(Database
							.getDatabase(), contactSet.getIdAsString());
					syncSession = SyncSession.begin(sync);
					addChangedContacts(changedContacts, account, contactSet,
							syncSession);
					reparseExistingContacts(account, true);
					syncSession.setLastSyncModificationNumber(
							GmailContact.class, syncSession
									.getCurrentModificationNumber());
				} finally {
					// The session is ended even when capturing or reparsing throws, but in that
					// case the replay below is skipped.
					if (syncSession != null)
						syncSession.end();
				}

				// The replay runs after the session has ended, so its writes land after the
				// advanced mark and are picked up as new local changes.
				retouchChangedContacts(changedContacts);
			}
		} finally {
			Contact.DISABLE_AUTOLINK = false;
		}
	}

	/**
	 * Replays captured events in batches of 50. A change reloads the contact by id and saves it
	 * unmodified. A deletion builds a fresh GmailContact with the stored etag and selfLink, links
	 * it into its original set and deletes it in the same batch. For 120 records the batch
	 * executes at 50 and 100, then the last 20 after the loop. For exactly 100 records the
	 * trailing check skips the empty batch.
	 */
	private static void retouchChangedContacts(List<FakeGmailContact> contacts)
			throws ActiveRecordException {
		// save changed contacts again without changes and recreate deleted
		// ones as deletions so they are picked up by the sync service
		Batch batch = Batch.create();
		int count = 0;

		for (FakeGmailContact fakeContact : contacts) {
			if (!fakeContact.isDeletion) {
				Contact contact = ActiveRecord.findFirst(Sql.all(Contact.class)
						.where("id = ?", fakeContact.arId));
				contact.save(batch);
			} else {
				GmailContact contact = new GmailContact();
				contact.setEtag(fakeContact.etag);
				contact.setSelfLink(fakeContact.selfLink);
				GmailContactSet contactSet = ActiveRecord.findFirst(Sql.all(
						GmailContactSet.class).where("id = ?", fakeContact.setId));
				contactSet.getAssociation().push(batch, contact);
				contact.delete(batch);
			}
			count++;

			if (0 == count % BATCH_SIZE) {
				batch.execute();
				batch = Batch.create();
			}
		}

		if (0 != count % BATCH_SIZE)
			batch.execute();
	}

	/**
	 * Snapshot of one pending sync event. isDeletion selects the replay path; arId is used only
	 * for changes; etag, selfLink and setId are used only for deletions and are left null or 0 for
	 * changes.
	 */
	private static class FakeGmailContact {
		public FakeGmailContact(boolean isDeletion, long arId, String etag,
				String selfLink, long setId) {
			this.isDeletion = isDeletion;
			this.arId = arId;
			this.etag = etag;
			this.selfLink = selfLink;
			this.setId = setId;
		}

		public boolean isDeletion;
		public long arId;
		public String etag;
		public String selfLink;
		public long setId;
	}

	/**
	 * Pages through the contacts in the account folder's contact sets, 50 at a time by offset.
	 * Each contact's full name is regenerated, and only the name-part and displayText columns are
	 * written, with one batch per page. Paging stops at the first short page: 120 contacts read
	 * pages at offsets 0, 50 and 100, the last holding 20 rows, while exactly 100 contacts need
	 * one extra empty query.
	 */
	private static void reparseExistingContacts(Account account, boolean setSyncChangeTrue)
			throws ActiveRecordException {

        int offset = 0;
        while (true) {
            List<Contact> contacts = ActiveRecord.find(Sql.join(Sql.all(Contact.class), account.getFolder().sqlAll(
                    ContactSet.class)).limit(offset, BATCH_SIZE));

            // retouch all contacts to run the name parsing code
            Batch batch = Batch.create();
            for (Contact contact : contacts) {
            	// The Gmail path marks these writes as sync changes so they are not collected as
            	// local edits.
            	if (setSyncChangeTrue)
            		contact.setSyncChange(true);

                String fullName = contact.generateFullName();
                contact.setFullName(fullName);              
                contact.update(batch, new String[]{"prefix", "firstName", "middleName", "lastName", "suffix", "displayText"});
            }
            batch.execute();
            if (contacts.size() < BATCH_SIZE)
                break;
            offset += contacts.size();
        }
    }

	/**
	 * Collects GmailContact events between the last synced and current modification numbers,
	 * skipping events that are themselves sync changes. It stops once more than 15000 entries are
	 * collected, so at most 15001 are kept. Event types other than CHANGED and DELETED are
	 * ignored.
	 */
	private static void addChangedContacts(List<FakeGmailContact> changedContacts,
			Account account, ContactSet contactSet, SyncSession syncSession)
			throws ActiveRecordException {
		long lastModNum = syncSession
				.getLastSyncModificationNumber(GmailContact.class);
		long currModNum = syncSession.getCurrentModificationNumber();
		List<SyncEvent.Record> events = syncSession.getEvents(
				GmailContact.class, lastModNum, currModNum);
		for (SyncEvent.Record event : events) {
			if (event.isSyncChange()) {
				continue;
			}

			if (changedContacts.size() > 15000) {
				return;
			}

			if (event.getType() == SyncEvent.Type.CHANGED) {
				changedContacts.add(new FakeGmailContact(false,
						event.getId(), null, null, 0));
			} else if (event.getType() == SyncEvent.Type.DELETED) {
				List<Attribute> attrs = new ArrayList<Attribute>();
				Attribute selfLinkAttr = new Attribute("selfLink", String.class);
				Attribute etagAttr = new Attribute("etag", String.class);
				// The foreign-key column name is taken from the contact-set relationship, so it
				// follows any change to that mapping.
				Attribute contactSetIdAttr = new Attribute(
						Contact.contactSetRelationship
								.getForeignKeyColumnName(), Long.class);
				attrs.add(selfLinkAttr);
				attrs.add(etagAttr);
				attrs.add(contactSetIdAttr);

				// A deletion is skipped when its fields cannot be read, when it has no set, when
				// the set no longer exists or belongs to another account, or when it has no
				// selfLink because it was never uploaded. An exception on one event is logged and
				// the loop goes on.
				try {
					boolean success = syncSession.readFields(
							GmailContact.class, event, attrs);
					if (!success) {
						logger
								.warning("got failure from SyncSession.readFields on event id="
										+ event.getId());
						continue;
					}

					Long setId = (Long) contactSetIdAttr.getValue();
					if (setId == null) {
						logger
								.info("found contact deleted event with NO contact set at all, skipping");
						continue;
					}

					ContactSet setOfDeletedRecord = ActiveRecord.findById(
							ContactSet.class, setId);
					if (setOfDeletedRecord == null) {
						logger
								.info("found contact deleted event with no valid contact set, skipping");
						continue;
					}

					if (contactSet.getId() != setId.longValue()) {
						logger
								.info("got deleted event but it's for a different contact set, skipping");
						continue;
					}

					String etag = (String) etagAttr.getValue();
					String selfLink = (String) selfLinkAttr.getValue();

					if (selfLink == null) {
						logger
								.info("ignoring deleted event; this record was never uploaded to begin with");
						continue;
					}

					changedContacts.add(new FakeGmailContact(true,
							event.getId(), etag, selfLink, setId));
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				}
			}
		}
	}

	/**
	 * Loads id slices of Gmail contacts joined with non-freeform locations, so one contact id can
	 * appear once for each such address. The list is walked in windows of 50 positions, and a
	 * contact is loaded only the first time its id appears. Then every physical address of the
	 * contact, including any that are already freeform, is replaced by a FreeformLocation holding
	 * the formatted full address, and the contact is saved.
	 */
	public static void changeGmailAddressesToFreeform()
			throws ActiveRecordException {
		ActiveRecordCollection<FreeformLocation> collection = ActiveRecordCollection
				.getCollection(FreeformLocation.class);
		long freeformClassId = collection.getClassId();

		SqlFind<ActiveRecordSlice> sql = Sql.join(Sql.all(GmailContact.class),
				Sql.all(Location.class).where("_class_id != ?", freeformClassId))
				.slices();
		List<ActiveRecordSlice> contactIDs = ActiveRecord.find(sql);
		HashMap<Long, Boolean> finishedContacts = new HashMap<Long, Boolean>();

		int size = contactIDs.size();
		if (size == 0)
			return;

		FreeformLocation newLocation = null;
		int windowSize = BATCH_SIZE;
		int offset = 0;

		// One batch, set to autoExecute, spans all windows; the execute after the loop writes
		// whatever is still queued.
		Batch b = new Batch();
		b.autoExecute(true);
		while (offset < size) {
			// build a list of IDs, and since we get duplicates across columns,
			// eliminate them
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			sb.append("id IN (");
			// The last window may be partial: 120 ids give windows 0 to 49, 50 to 99 and 100 to
			// 119.
			for (int i = offset; i < offset + windowSize && i < size; i++) {
				long id = contactIDs.get(i).getId();
				// finishedContacts removes repeats both within and across windows; for example,
				// ids [7, 7, 9] in one window produce "id IN (7, 9)".
				if (finishedContacts.get(id) != null)
					continue;

				finishedContacts.put(id, true);
				if (first)
					first = false;
				else
					sb.append(", ");
				sb.append(id);
			}
			sb.append(")");

			SqlFind<GmailContact> contactsSql = Sql.all(GmailContact.class)
					.where(sb.toString());
			List<GmailContact> contacts = ActiveRecord.find(contactsSql);

			// now look at the locations from each
			for (GmailContact gmailContact : contacts) {
				List<Location> locations = gmailContact.getPhysicalAddresses()
						.findAll();

				for (Location location : locations) {
					// Each old location is deleted and its replacement is pushed in the same
					// batch, so the number of addresses stays the same.
					newLocation = new FreeformLocation();
					newLocation.setFreeformAddress(LocationFormatter
							.getFullAddress(location));
					location.delete(b);
					gmailContact.getPhysicalAddresses().push(b, newLocation);
				}
				gmailContact.save(b);
			}

			offset += windowSize;
		}

		b.execute();
	}
}
