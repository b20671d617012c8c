package com.belraria.accounts;

import com.belraria.luna.service.LunaServiceThread;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * This is a static class with helper methods to manage accounts.
 */
public final class AccountManager {

    private static DebugLogger logger = new DebugLogger(AccountManager.class);

    public final static int TYPE_ACCOUNT_TYPE = 0;
    public final static int TYPE_ACCOUNT = 1;
    
    private static String configurationFile = "accounts.xml";
    private static boolean initialized = false;
    
    // this hash keeps track of services being removed from an account so that if anyone tries to look them
    // up while another account is in the midst of deleting them, they get notified back that the service is not
    // found, and then they can remove it once all is said and done and there aren't any threads still reading
    // from the service to be removed
    private static HashMap<Account,List<AccountTypeService>> servicesBeingRemoved = null;
    

    public synchronized static void setInitialized( boolean init)
    {
    	initialized = init;
    }
    
	public synchronized static void setConfigurationFile(String configFile)
	{
		configurationFile = configFile;
	}
	
	public synchronized static void setupAccountManager()
	{
		setupAccountManager( false );
	}
	
	// You must always call the following method prior to calling any of the functions in this class
	public synchronized static void setupAccountManager( boolean atBuildTime ) 
	{
		// Runs its body only once per process until setInitialized(false) is called. initialized
		// is set even when parsing fails, so a failed parse is not retried.
		if (!initialized)
		{
			try {
			    ActiveRecordCollection<AccountType> acctTypes = ActiveRecordCollection.getCollection(AccountType.class);
			    // A class id of 0 is treated as "no account types stored yet"; only then is the
			    // bundled configuration file parsed to seed them.
			    if (acctTypes.getClassId() == 0)
			    {
					// parse it
					InputStream inStream = AccountManager.class.getClassLoader().getResourceAsStream(configurationFile);
					SAXParser saxParser = new SAXParser();
					AccountsParser parser = new AccountsParser();
					parser.parsingAtBuildTime = atBuildTime;
					saxParser.setSAXHandler( parser );
					saxParser.parse(inStream,null);
			    }	
			}
			catch (ActiveRecordException e) {
				logger.warning( "Unable to parse accounts.", e);
			} catch (ParseException e) {
				logger.warning( "Unable to parse accounts.", e);
			}
			initialized = true;
		}
	}
	
	
	static AccountType findAccountType( String serviceType, String acctDomain, String appID )
	{
		setupAccountManager();
		AccountType type = null;
		
		// A null appID is swapped for a placeholder before the query, because the query binds
		// appID as a value.
		if (appID == null)
			appID = "nullAppId";
		
		boolean useType = (serviceType != null && serviceType.length() > 0);
		boolean useDomain = (acctDomain != null && acctDomain.length() > 0);
		
		try {
			// find the account type for this domain and service name
			
			if (useType && useDomain) {
				type = ActiveRecord.findFirst( Sql.join( Sql.all( AccountType.class ).where("domain = ? AND appID = ?", acctDomain, appID), 
					Sql.all( AccountTypeService.class ).where("serviceType = ?", serviceType) ) );
				
				// A type that exists but is disabled is handled the same as no type at all. Only
				// the default app asking for EMAIL falls back to the catch-all type; every other
				// caller gets back the disabled type or null.
				if (type == null || !type.isEnabled() )
				{
					if (appID.equals("defaultAppId") && serviceType.equals( "EMAIL" ))
					{
						// if this is the default app and the user is looking for an email account and there is no AccountType specified for it,
						// then we will just use the "Other Email account type"
						type = getOtherEmailAccountType();
					}
				}
			}
		
		} catch (ActiveRecordException e) {
			logger.warning("ARException in findAccountType", e);
		}
	
		return type;
	}
	
	
	private static AccountType getOtherEmailAccountType() throws ActiveRecordException
	{
		AccountType type = ActiveRecord.findFirst( Sql.join( Sql.all( AccountType.class ).where("domain = ? AND appID = ?", "default", "defaultAppId"), 
				Sql.all( AccountTypeService.class ).where("serviceType = ?", "EMAIL") ) );
		
		// Creates and saves the catch-all email type on first use, so later lookups find it in the
		// store.
		if (type == null )
		{
			type = new AccountType();
			type.setDisplayName("Email");
			type.setDomain("default");
			
			type.setAccountClass("com.belraria.mail.EmailAccount");
			
			// The fixed negative backup IDs are kept exactly as written, so that the created type
			// and its service always get the same IDs.
			type.setBackupID( -9999988L );
			type.setCrudAccount( false );		// false = a regular account - not an account template for create, read, update, and delete
			type.setUserCreatable( true );		// true = this template is user creatable
			type.setDataIsReadOnly(false);
			
			type.setAccountDeleteMethod( "luna://com.belraria.mail/accountRemove" );
			
			type.setIcons("{}");
			
			AccountTypeService service = new AccountTypeService();
			service.serviceType = "EMAIL";
			service.setBackupID( -9999978L );
			type.services.push(service);		
			
			type.save();
		}
		
		return type;
		
	}

	static AccountType findCrudTemplateAccountType( String serviceType )
	{
		setupAccountManager();
		AccountType type = null;

		try {
			// find the account type for this domain and service name
			type = ActiveRecord.findFirst( Sql.join( Sql.all( AccountType.class ).where("isCrudAccount = ?", true), 
				Sql.all( AccountTypeService.class ).where("serviceType = ? AND isCrudService = ?", serviceType, true ) ) );
		} catch (ActiveRecordException e) {
			logger.warning("ARException in findCrudTemplateAccountType", e);
		}
	
		return type;
	}


	static boolean copyAccountTypeFromTemplate( AccountType template, AccountType newType, boolean backup )
	{
		newType.setAccountClass(template.getAccountClass());
		newType.setCrudAccount(template.isCrudAccount() );
		newType.setUserCreatable(template.isUserCreatable());
			
		try {
			
			List<AccountTypeService> services = ActiveRecord.find( template.services.sqlAll() );
			
			for( Iterator i = services.iterator(); i.hasNext(); )
			{
				AccountTypeService accountTypeService = ( AccountTypeService)i.next();
				AccountTypeService svc = new AccountTypeService();
				
				// When backup is false, each copied service gets backupID 0. When it is true, the
				// service keeps whatever a new AccountTypeService defaults to. The template's own
				// backupID is never copied.
				if (!backup)
					svc.setBackupID(0);
				
				svc.isCrudService = accountTypeService.isCrudService;
				svc.serviceType = accountTypeService.serviceType;
				
				newType.services.push( svc );
			}
			
			return true;
		} catch (ActiveRecordException e) {
			// Returns false on a store failure; newType may already hold the copied class and
			// flags, and any services pushed before the failure.
			logger.warning("ARException in findCrudTemplateAccountType", e);
		}
		
		return false;
	}
		

	public static Account findLoggedInAccount(Class<? extends Account> acctClass)
	{
		Account account = null;
		
		try {
			account = ActiveRecord.findFirst( Sql.all(acctClass).where("isLoggedIn = ?", 1) );
		} catch (ActiveRecordException e) {
		    logger.warning("", e);
		}
		
		return account;
	}

	public static Account findLoggedInAccountForService(String domain, String serviceType)
	{
		// findAccountType may return null, and then no account is found.
		AccountType type = findAccountType(serviceType, domain, "defaultAppId" );
		if (type == null)
			return null;
		Account account = null;
		
		try {
		    account = ActiveRecord.findFirst( type.accounts.sqlAll().where("isLoggedIn = ?", 1) );
		    
		} catch (ActiveRecordException e) {
		    logger.warning("", e);
		}

		return account;
	}	
	
	
	public static Account findAccountForService(String domain, String serviceType ) {
		AccountType type = AccountManager.findAccountType(serviceType, domain, "defaultAppId");
		if (type == null)
			return null;
		Account account = null;
		
		try {
			account = ActiveRecord.findFirst (Sql.join(type.accounts.sqlAll(),
					Sql.all( AccountTypeService.class ).where("serviceType = ?", serviceType ) ) );
		} catch (ActiveRecordException e) {
		    logger.warning("", e);
		}
		return account;
	}
        
        public static Account findAccountByDomainUsernameAndService( String domain, String username, String serviceType ) throws ActiveRecordException
        {
                return findAccountByDomainUsernameAndServiceInternal( domain, username, serviceType, "defaultAppId" );
        }

        public static Account findAccountByTagAndService( String accountTag, String serviceType ) throws ActiveRecordException
        {
                Account account = null;

                // try to find by tag
                account = ActiveRecord.findFirst( Sql.join( Sql.all( Account.class ).where("accountTag = ?", accountTag),
				        Sql.all( AccountTypeService.class ).where("serviceType = ?", serviceType ) ) );
			
	return account;
        }

        
        
        static Account findAccountByDomainUsernameAndServiceInternal( String domain, String username, String serviceType, String appID ) throws ActiveRecordException
        {
        	Account account = null;
        	
        	// Logins for the "eas" domain are matched as given; all other domains normalise the
        	// login first, so the unique login matches the one built when the credentials were
        	// saved.
        	if (!domain.equals("eas"))
        		username = Credentials.getNormalizedLogin( username, domain );
        	
			String uniqueName = Credentials.createUniqueLogin(username, domain, appID);
			
			// try to find by domain
			AccountType type = null; 

			type = AccountManager.findAccountType( serviceType, domain, appID );
			
			if (type != null)
			{
				account = ActiveRecord.findFirst( Sql.join( type.accounts.sqlAll(), Sql.all( Credentials.class ).where("uniqueLogin = ?", uniqueName) ) );
			}
			
        	return account;
        }

    
	/**
	 * Removes duplicate accounts based on unique login and the services that the account has
	 * registered for.  When there are two accounts that fit this criteria, the one with the greatest backupID value is 
	 * kept and the other(s) are deleted.  Accounts hidden from the accounts app are not considered.
	 * 
	 * @throws ActiveRecordException
	 */
	public synchronized static void removeDuplicateAccounts( ) throws ActiveRecordException
	{
		logger.info( "in removeDuplicateAccounts: checking for dupes");
		// Groups visible accounts by uniqueLogin and keeps only the logins that occur more than
		// once. Accounts hidden from the accounts app are never candidates.
		List<ActiveRecordSlice> accountsWithDupUsernames = ActiveRecord.find( Sql.join( Sql.all( Account.class).slices().where("hiddenFromAccountsApp = 0"), 
				Sql.all( Credentials.class ).slices("uniqueLogin") ).groupBy("uniqueLogin HAVING count(*) > 1") );
	
		if (accountsWithDupUsernames.size() > 0)
		{
	
			// Build a list of placeholders and the unique logins that have dups
			StringBuilder usernameList = new StringBuilder();
			List<Object> logins = new ArrayList<Object>();
			for (ActiveRecordSlice activeRecordSlice : accountsWithDupUsernames) 
			{
				String login = (String)activeRecordSlice.getField("uniqueLogin");
				
				usernameList.append("?,");
				logins.add(login);
			}
			
			// Drops the trailing comma, e.g. three logins give "?,?,?". The list is never empty
			// here, because the size check above ensures at least one dup group.
			String usernameListString = usernameList.substring( 0, usernameList.length()-1 );
			Column uniqueLogin = Column.create( "Credentials.uniqueLogin", String.class).alias( "uniqueLogin" );
			Column backupID = Column.create( "Account.backupID", long.class).alias( "backupID" );
			Column hidden = Column.create( "Account.hiddenFromAccountsApp", long.class).alias( "hidden" );
			
			// Now find all accounts that have unique logins in the list
			List<ActiveRecordSlice> accts = ActiveRecord.find( Sql.join( 
							Sql.allAs( Account.class, "Account").slices(backupID, hidden), 
							Sql.allAs( Credentials.class, "Credentials" ).slices(uniqueLogin) ).where("hidden = 0 AND uniqueLogin IN (" + usernameListString + ")", logins.toArray()).orderBy("uniqueLogin, backupID DESC") );
			
			String noServiceIndicator = "UNIQUESERVICE";
			
			// Builds a list of accounts that are dupes that will be deleted
			String lastUniqueLogin = null;
			List<String> servicesForAccount = null;
			List<Account> accountsToDelete = new ArrayList<Account>();
			for (ActiveRecordSlice acct : accts) {
				
				// If unique login matches, then these are the accounts we want to keep checking
				String uniqueLoginStr = (String)(acct.getField("uniqueLogin"));
				// Rows after the first in a login group are deleted if they share any non-LOGIN
				// service type with an earlier row of the group, or if both they and an earlier
				// row have no services at all.
				if (lastUniqueLogin != null && uniqueLoginStr.equals(lastUniqueLogin))
				{
					Account account = ActiveRecord.findById(Account.class, acct.getId());
					
					List<AccountTypeService> services = account.getAccountServices().findAll();	
					
					if (services.size() > 0 )
					{
						for( Iterator j = services.iterator(); j.hasNext(); )
						{
							AccountTypeService accountTypeService = ( AccountTypeService)j.next();
							String serviceType = accountTypeService.getServiceType();
							
							// LOGIN is ignored, so two accounts that share only LOGIN are never
							// treated as duplicates.
							if (serviceType.equals("LOGIN")) 
								continue;
							
							// If we've got the service in our list, use this guy for deletion,
							// otherwise add it to our list.
							if (servicesForAccount.contains(serviceType))
							{
								accountsToDelete.add(account);
								break;
							}
							else
								servicesForAccount.add(serviceType);
						}
					}
					else
					{
						if (servicesForAccount.contains(noServiceIndicator) )
						{
							accountsToDelete.add(account);
						}
					}
						
				}
				else
				{
					lastUniqueLogin = uniqueLoginStr;
					
					servicesForAccount = new ArrayList<String>();
					Account account = ActiveRecord.findById(Account.class, acct.getId());
					
					List<AccountTypeService> services = account.getAccountServices().findAll();	
					
					if (services.size() > 0 )
					{
						for( Iterator j = services.iterator(); j.hasNext(); )
						{
							AccountTypeService accountTypeService = ( AccountTypeService)j.next();
							String serviceType = accountTypeService.getServiceType();
							
							if (serviceType.equals("LOGIN")) 
								continue;
							
							servicesForAccount.add(serviceType);
						}
					}
					else
					{
						// Marker for an account with no services. A later no-service account with
						// the same login matches it and is deleted. An account that does have
						// services is never matched against the marker.
						servicesForAccount.add(noServiceIndicator);
					}
				}

				
			}
			
			// Deletes all the accounts that are actually dupes
			for (Account acctToDelete : accountsToDelete) {
				logger.info( "in removeDuplicateAccounts: deleting account with backupID: " + acctToDelete.getBackupID() + " and domain: " + acctToDelete.accountDomain );
				acctToDelete.delete();
			}
		
		}
	
	}
	
	
	/**
	 * DEPRECATED.  Do not use!!!
	 *   
	 * @param origAcct
	 * @return
	 * @throws ActiveRecordException
	 */
	@Deprecated
	public static String getAuthTokenFromAssociatedAccount( Account origAcct ) throws ActiveRecordException {
		if (origAcct == null)
			return null;
		
		Credentials creds = origAcct.getCredentials();
		if (creds == null )
			return null;
		
		List<Account> associatedAccounts = ActiveRecord.find( creds.accounts.sqlAll().where( "hiddenFromAccountsApp = ?", false) );
		
		for( Iterator i = associatedAccounts.iterator(); i.hasNext(); )
		{
			// go through all the associated accounts
			Account account = ( Account)i.next();
			
			if (account.getId() == origAcct.getId())
				continue;
			
			String authToken = account.getAuthToken();
			if (authToken != null && authToken.trim().length() > 0 )
			{
				// return the first auth token we find
				return authToken;
			}
			
		}
		
		// couldn't the find a token
		return null;
	}
	
	/**
	 * Sets the authToken on the specified account.  If the account uses a shared authentication, then the
	 * auth token is also set on all accounts that share the authentication (do it in a batch of course)
	 * 
	 * @param account
	 * @param authToken
	 * @throws ActiveRecordException
	 */
	public static void setAuthToken( Account account, String authToken ) throws ActiveRecordException
	{
		if (account == null)
			return;
		
		// With no template account type, the token is written to this account only.
		AccountType template = account.templateAccountType().get();
		if ( template == null)
		{
			// no template, then just set the auth token and move on
			account.setAuthToken( authToken );
			account.update( new String[] {"authToken"});
			return;
		}
		
		if ( template.hasSharedAuthToken() )
		{
			// get the credentials for the account
			Credentials cred = account.getCredentials();
			if (cred == null)
			{
				// no associated credentials, then just set the auth token on this account
				account.setAuthToken( authToken );
				account.update( new String[] {"authToken"});
				return;
			}
			
			// All writes below go in one batch: the token on every account sharing these
			// credentials and the blanked password. Nothing is written until execute().
			Batch batch = new Batch();

			// Only other accounts whose type also shares the token are updated; this account is
			// excluded here and written separately below.
			List<Account> allAccountsForCreds = ActiveRecord.find( Sql.join( cred.accounts.sqlAll().where("id != ?", account.getId() ),
					Sql.all( AccountType.class ).where("hasSharedAuthToken = ?", true) ) );
			
			// go through all the accounts using these creds and set the auth token on them
			for( Iterator i = allAccountsForCreds.iterator(); i.hasNext(); )
			{
				Account other = ( Account)i.next();
				
				other.setAuthToken( authToken );
				other.update( batch, new String[] {"authToken"} );
			}
			
			// don't forget to set the auth token on this account too
			account.setAuthToken( authToken );
			account.update( batch, new String[] {"authToken"} );
			
			// clear the password
			String password = cred.getPassword();
			
			if (password != null)
			{
				cred.setPassword( AccountManager.getClearedPassword( password ) );
				cred.update( batch, new String[] {"password"});
			}
			
			batch.execute();
		}
		else
		{
			account.setAuthToken( authToken );
			account.update( new String[] {"authToken"});
		}
	}
	
	/**
	 * Gets the authToken for an account.
	 * 
	 * @param account
	 * @return the auth token, or null if the account is null
	 */
	public static String getAuthToken( Account account )
	{
		if (account == null)
			return null;
		
		return account.getAuthToken();
	}
	
	/**
	 * Returns a string of spaces as long as the input; the stored length is kept but the
	 * characters are not.
	 */
	private static String getClearedPassword( String password )
	{
		int len = password.length();
		StringBuilder buf = new StringBuilder();
		
		for (int ndx = 0; ndx < len; ndx++)
		{
			buf.append(" ");
		}
		
		return buf.toString();
	}
	

	/**
	 * If a Credentials object already exists for the specified account, it is found and used to set the credentials 
	 * of the account.  If it doesn't exist, then a new Credentials object is created and used to set the credentials 
	 * of the account.  After save() is called on the Account it is returned to the caller.
	 * 
	 * @param acctType
	 * @param userName
	 * @param password
	 * @return
	 */
	public static synchronized Account findOrCreateAccount( AccountType acctType, List<String> serviceTypes, String userName, String password )
	{
		return findOrCreateAccount( acctType, serviceTypes, userName, password, true );
	}
	
	public static synchronized Account findOrCreateAccount( AccountType acctType, List<String> serviceTypes, String userName, String password, boolean backup ) 
	{
		AccountAndCreds aAndC = null;

		// Null type returns null right away; the later null check on acctType therefore never
		// fails.
		if (acctType == null) return null;
		Class<? extends Account> acctClass = acctType.getAccountClass();

		if (acctType != null && acctClass != null) {
			aAndC = findOrCreateAccount( acctType, serviceTypes, acctClass, userName, password, acctType.getAppID(), backup );
		}
		
		if (aAndC != null) {
			return aAndC.a;
		} else {
			return null;
		}
		
	}
	
	/**
	 * If a Credentials object already exists for the specified account, it is found and used to set the credentials 
	 * of the account.  If it doesn't exist, then a new Credentials object is created and used to set the credentials 
	 * of the account.  After save() is called on the Account it is returned to the caller.
	 * 
	 * @param acctDomain
	 * @param userName
	 * @param password
	 * @param serviceType
	 * @return
	 */
	public static synchronized Account findOrCreateAccount( String acctDomain, String serviceType, String userName, String password )
	{
		AccountType type = findAccountType( serviceType, acctDomain, "defaultAppId" );
		// Wraps the single service type in a list for the list-based overload. A type lookup that
		// gives null makes the result null.
		List<String> serviceTypes = new java.util.ArrayList<String>();
		serviceTypes.add( serviceType );
		return findOrCreateAccount( type, serviceTypes, userName, password);
	}
	
	/**
	 * Returns true if the specified service is enabled for the specified domain.  The domain/serviceType combo will only
	 * be enabled if there is an account type enabled for the specified domain, otherwise, it will return false.
	 * 
	 * @param domain
	 * @param serviceType
	 * @return
	 */
	public static boolean isServiceEnabled( String domain, String serviceType ) throws ActiveRecordException
	{
		// Unlike findAccountType, this requires acctTypeEnabled in the query and has no EMAIL
		// fallback.
		AccountType type = ActiveRecord.findFirst( Sql.join( Sql.all( AccountType.class ).where("domain = ? AND appID = ? AND acctTypeEnabled = ?", domain, "defaultAppId", true ), 
			Sql.all( AccountTypeService.class).where("serviceType = ?", serviceType ) ) );
		
		if (type != null)
			return true;
		
		return false;
	}

	
	/**
	 * Sets the account type on the specified Account a for the given service.
	 *
	 * @param a
	 * @param serviceType
	 */

	public static AccountType setAccountTypeOnAccount( Account a, String serviceType ) throws ActiveRecordException
	{
		AccountType type = AccountManager.findAccountType( serviceType, a.getAccountDomain(), "defaultAppId" );
		// The template is set even when type is null.
		a.templateAccountType().set( type );
		
		if (type != null)
		{
			if (type.hasSharedAuthToken())
			{
				// if the type uses a shared auth token, steal the auth token from another account and set it on us
				Credentials credentials = a.getCredentials();
				if (credentials != null)
				{
					// Takes the token from any account on the same credentials that has a token
					// and whose type shares tokens.
					Account linkedAcct = ActiveRecord.findFirst( Sql.join(credentials.accounts.sqlAll().where("authToken NOT NULL"),
								Sql.all( AccountType.class).where("hasSharedAuthToken = ?", true) ) );
					
					if (linkedAcct != null)
					{
						a.setAuthToken(linkedAcct.getAuthToken());
					}
				}
			}
			
			// copy over the services from the AccountType onto the Account
			List<AccountTypeService> services = type.services.findAll();
			
			for( Iterator i = services.iterator(); i.hasNext(); )
			{
				AccountTypeService accountTypeService = ( AccountTypeService)i.next();
				
				a.getAccountServices().push( accountTypeService );
				
			}
		}
		
		return type;
	}
	
	/**
	 * Puts the specified AccountTypeServices on the list of services that are in the process of being removed.
	 * 
	 * @param a
	 * @param svcs
	 */
	public static synchronized void setServicesBeingRemoved( Account a, List<AccountTypeService> svcs )
	{
		if (servicesBeingRemoved == null )
		{
			servicesBeingRemoved = new HashMap<Account,List<AccountTypeService>>();
		}
		
		List<AccountTypeService> svcsForAccount = servicesBeingRemoved.get( a );
		
		if (svcsForAccount == null)
		{
			// we don't have a list - if the incoming list is null, then just return
			if (svcs == null) return;
			
			// add the list so if anyone tries to find a service, they are told that it isn't there
			servicesBeingRemoved.put( a, svcs );
		}
		else
		{
			// if the incoming list is null, then remove the account from the list
			if (svcs == null)
			{
				servicesBeingRemoved.remove( a );
			}
			else
			{
				// add the services to the existing list and we're done
				svcsForAccount.addAll( svcs );
			}
		}
	}
	
	/**
	 * Returns true if the specified service is on the list of services that are currently being removed.
	 * 
	 * @param a
	 * @param svc
	 * @return
	 */
	public static synchronized boolean isServiceBeingRemoved( Account a, AccountTypeService svc )
	{
		if (servicesBeingRemoved == null || a == null || svc == null) return false;
		
		List<AccountTypeService> svcsForAccount = servicesBeingRemoved.get( a );
		
		if (svcsForAccount == null) return false;
		
		for (AccountTypeService accountTypeService : svcsForAccount) 
		{
			// Services are compared by record id, not by object identity.
			if (accountTypeService.getId() == svc.getId()) return true;
		}
		
		return false;
	}
	
	
	/**
	 * Looks at the specified Account a to see if it has the specified service.  If it does, then the service it
	 * removed from the account.
	 * 
	 * @param a
	 * @param serviceType
	 * @return true if the service was removed from the Account
	 */
	public static synchronized boolean removeService( Account a, String serviceType ) throws ActiveRecordException
	{	
		AccountTypeService svc = ActiveRecord.findFirst( a.getAccountServices().sqlAll().where("serviceType = ?", serviceType ) );
		
		if (svc != null)
		{
			// Saving the account is what makes the removal stick in the store.
			a.getAccountServices().remove( svc );
			a.save();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks at the specified Account a to see if it has the specified service.  If it does, then the service is returned.
	 * 
	 * @param acct
	 * @param serviceType
	 * @return service if found, null if not
	 */
	public static AccountTypeService findAccountService( Account acct, String serviceType )
	{
		return findAccountService( acct, serviceType, false );
	}

	public static AccountTypeService findAccountService( Account acct, String serviceType, boolean includeCrud )
	{
		if (acct == null || serviceType == null)
			return null;
		
		// find the service
		AccountTypeService service = null;
		
		try {
			SqlFind<AccountTypeService> query = acct.getAccountServices().sqlAll();
			
			if (includeCrud)
			{
				query.where("serviceType = ?", serviceType);
			}
			else
			{
				// By default CRUD template services are left out, so only a real service on the
				// account is returned.
				query.where("serviceType = ? AND isCrudService = ?", serviceType, false );
			}
			
			service = ActiveRecord.findFirst( query );
		} catch (ActiveRecordException e) {
			logger.warning( "couldn't find service on this account", e );
		}
		
		// return the service unless it is on the list of services being removed
		if (service != null)
		{
			boolean serviceBeingRemoved = false;
			
			// This reads the shared map directly; the method is not synchronized, unlike
			// setServicesBeingRemoved and isServiceBeingRemoved.
			if (servicesBeingRemoved != null) {

				List<AccountTypeService> svcsForAccount = servicesBeingRemoved.get( acct );
				
				if (svcsForAccount != null)
				{
					for (AccountTypeService accountTypeService : svcsForAccount) {
						if (accountTypeService.getId() ==  service.getId() ) {
							serviceBeingRemoved = true;
							break;
						}
					}
				}
			}
					
			if (serviceBeingRemoved) {
				// if this service has been added to the list of services being removed, it is on the way out, then return null
				// just like it wasn't there
				service = null;
			}
		}
		
		return service;
	}

	/**
	 * Performs the account setup for an account indicated by the acctType parameter.
	 * 
	 * @param service The LunaServiceThread to use for the service call.
	 * @param callbackMethod The method to call when the service is done setting up the account.  If this parameter is
	 * NULL, then no callback is requested.
	 * @param acctType The account type to use for setting up the account.  If the account type is null or not enabled
	 * then the method just returns.
	 * @param username The login id.
	 * @param password The password.
	 * @param credentials The credentials object to use for the account.  This is an optional object that is passed to
	 * the account setup service as an id so it can set values on the object.
	 * @return true if the account was setup, false if it wasn't
	 * @throws ActiveRecordException if something wrong in database
	 */
	public static boolean setupAccount(LunaServiceThread service, String callbackMethod, AccountType acctType, String username, String password, Credentials credentials) throws ActiveRecordException
	{
		if (service != null && acctType != null) {
			
			// A disabled type is never set up. With no setup method configured, false is returned
			// and the caller makes a plain account instead.
			if (!acctType.isEnabled()) return false;

			String lunaSetupServiceMethod = acctType.getLunaSetupServiceMethod();
			if (lunaSetupServiceMethod != null && lunaSetupServiceMethod.length() > 0) {
				
			    StringBuilder payload = new StringBuilder();
				// username and password are escaped so a quote or backslash cannot end the quoted
				// field early. The keys are written without quotes.
				payload.append ("{accountTypeId:\""+acctType.getId()+"\", username:"+"\""+escapePayloadValue(username)+"\", password:"+"\""+escapePayloadValue(password)+"\""); 

				if (credentials != null) {
					// The closing brace goes on in both branches, so the payload is closed whether
					// or not credentialsId is added.
					payload.append( ", credentialsId:\"" + credentials.getId() + "\"}" );
				} else {
					payload.append("}");
				}
				
				service.sendMessage(lunaSetupServiceMethod, payload.toString(), callbackMethod);
				return true;
			}


		} 
		return false;
	} 

	// escapes backslashes and quotes so the value stays inside its quoted payload field
	private static String escapePayloadValue( String value )
	{
		if (value == null)
			return null;
		
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash added in front of each quote. For example a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}


	/** 
	 * Finds or creates all related accounts for the specified credentials.
	 * 
	 * @param acct
	 * @throws AccountException
	 * @throws ActiveRecordException
	 */
	@Deprecated
	public static void setupRelatedAccounts(LunaServiceThread service, Account acct, String myServiceType ) throws AccountException, ActiveRecordException
	{
		// when the domain is null on the account, then we have to fail - caller needs to set it properly
		
		if ( acct.getAccountDomain() == null )
		{
			throw new AccountException("cannot create related accounts if the domain is not set on the account");
		}

		// get the template account type for the domain for this service 
		AccountType thisType = AccountManager.findAccountType( myServiceType, acct.getAccountDomain(), "defaultAppId" );
		
		List<AccountType> allTypesForDomain = ActiveRecord.find( Sql.all( AccountType.class ).where("domain = ? AND acctTypeEnabled = ?", acct.accountDomain, true) );
		
		// If the domain has one enabled type or none, there is nothing related to create.
		if (allTypesForDomain != null && allTypesForDomain.size() <= 1) return;
		
		// try to find the Credentials for the specified account
		Credentials credentials = acct.getCredentials();
		
		if (credentials == null)
			throw new AccountException("cannot create related accounts if there is no associated credentials object");
		
		findOrCreateAllRelatedAccounts(service, allTypesForDomain, thisType, credentials);
		
	}
	/**
	 * @param service 
	 * @param domain
	 * @param userName
	 * @param password
	 * @throws AccountException
	 * @throws ActiveRecordException
	 */
	@Deprecated
	public static void setupAllRelatedAccounts(LunaServiceThread service, String domain, String userName, String password) throws AccountException, ActiveRecordException
	{
		// when the domain is null, then we have to fail - caller needs to set it properly
		
		if ( domain == null || domain.length() == 0 )
		{
			throw new AccountException("cannot create all related accounts if the domain is null or empty");
		}
				
		List<AccountType> allTypesForDomain = ActiveRecord.find( Sql.all( AccountType.class ).where("domain = ? AND acctTypeEnabled = ?", domain, true) );
		
		// try to find the Credentials for the specified account
		userName = Credentials.getNormalizedLogin(userName, domain);
		String uniqueName = Credentials.createUniqueLogin(userName, domain, "defaultAppId");
		Credentials credentials = ActiveRecord.findFirst( Sql.all( Credentials.class).where("uniqueLogin = ?", uniqueName ) );

		if (null == credentials) {
			
			credentials = new Credentials();
			if (null != credentials) {
				credentials.setLogin(userName);
				credentials.setPassword(password);
				credentials.setAccountDomain(domain);
			}
			credentials.save();
		}
			
			
		findOrCreateAllRelatedAccounts(service, allTypesForDomain, null, credentials);
		
	}

	/**
	 * @param service 
	 * @param allTypesForDomain
	 * @param thisAcctType
	 * @param c
	 * @throws ActiveRecordException
	 */
	private static void findOrCreateAllRelatedAccounts(LunaServiceThread service, List<AccountType> allTypesForDomain, AccountType thisAcctType, Credentials c) throws ActiveRecordException
	{
		findOrCreateAllRelatedAccounts(service, null, allTypesForDomain, thisAcctType, c);
	}

	/**
	 * @param service
	 * @param callbackMethod
	 * @param allTypesForDomain
	 * @param thisAcctType
	 * @param c
	 * @throws ActiveRecordException
	 */
	static void findOrCreateAllRelatedAccounts(LunaServiceThread service, String callbackMethod,
			List<AccountType> allTypesForDomain, AccountType thisAcctType, Credentials c)
			throws ActiveRecordException
	{
		if(c != null  && allTypesForDomain != null)
		{
			// go through each of our related accounts
			for(Iterator<AccountType> iterator = allTypesForDomain.iterator(); iterator.hasNext();)
			{

				AccountType accountType = iterator.next();

				if (accountType.isEnabled()) {
					
					// find or create the account for the specified accountType unless it is the type we started from
					if ((thisAcctType == null) || (thisAcctType != null && (thisAcctType == null || thisAcctType.getId() != accountType.getId()))) {

						String domain = accountType.getDomain();

						String login = c.getLogin();
						String password = c.getPassword();

						// Find the account off this cred with the right domain and accountType
						Account account = ActiveRecord.findFirst( Sql.join( c.accounts.sqlAll( accountType.getAccountClass() ).where("accountDomain = ?", domain), Sql.all( AccountType.class ).where("id = ?", accountType.getId())));
	
						// if the account already exists then skip setting it up
						if (account != null && (account == null || account.getClass().equals(accountType.getAccountClass()))) {
							continue;
						}

						// A null service makes setupAccount return false, so a plain account is
						// created instead.
						boolean setup = setupAccount(service, callbackMethod, accountType, login, password, c);
						if (!setup) {
							// if unable to set it up, create a vanilla account, at least with credential
							// The account class is the one from the account type
							Class<? extends Account> acctClass = accountType.getAccountClass();

							findOrCreateAccount(accountType, null,
									acctClass, login, password, "defaultAppId", true);
						}
					}
				}
			}
		}
	}

	/**
	 * If a Credentials object already exists for the specified account, it is found and used to set the credentials 
	 * of the account.  If it doesn't exist, then a new Credentials object is created and used to set the credentials 
	 * of the account.  After save() is called on the Account it is returned to the caller.
	 * 
	 * @param acctType
	 * @param serviceTypes
	 * @param acctClass
	 * @param userName
	 * @param password
	 * @param appID
	 * @param backup
	 */
	static AccountAndCreds findOrCreateAccount( AccountType acctType, List<String> serviceTypes, Class<? extends Account> acctClass, String userName, String password, String appID, boolean backup ) 
	{
		AccountAndCreds toReturn = new AccountAndCreds(null,null);

        // A disabled type gives an empty pair, with account and credentials both null.
        if (!acctType.isEnabled()) return toReturn;
        String domain = acctType.getDomain();

		userName = Credentials.getNormalizedLogin( userName, domain );
		String uniqueName = Credentials.createUniqueLogin( userName, domain, appID );

		Batch batch = new Batch();

		try {

			// try to find the credentials for the account
			Credentials credentials = ActiveRecord.findFirst( Sql.all( Credentials.class ).where("uniqueLogin = ? AND accountDomain = ?", uniqueName, domain ) );

			if (null == credentials) {
				
				credentials = new Credentials();
				if (null != credentials) {
					if (!backup)
						credentials.setBackupID(0);


					credentials.setLogin(userName);
					credentials.setPassword(password);
					credentials.setAccountDomain(acctType.getDomain());
					credentials.setAppID(appID);
				}
				
			}

			if (null != credentials) {

				// if the credentials have been saved, try to find an account that matches
				if (!credentials.isNewRecord()) {
					Account accountFromDB = ActiveRecord.findFirst( Sql.join (credentials.accounts.sqlAll( acctClass ).where("accountDomain = ?", domain ), Sql.all( AccountType.class ).where("id = ?", acctType.getId())));

					if (accountFromDB != null) {
						// The query also matches subclasses; only an exact class match is reused.
						if (accountFromDB.getClass().equals(acctClass)) {
							accountFromDB.foundInDB = true;
							toReturn.a = accountFromDB;
							toReturn.c = credentials;

							if (serviceTypes != null) {
								for( Iterator i = serviceTypes.iterator(); i.hasNext(); )
								{
									String service = (String)i.next();

									// Add the service to the account this cred.

									AccountTypeService svc = ActiveRecord.findFirst( acctType.services.sqlAll().where("serviceType = ?", service ) );
									// svc is null if the type has no such service, and getId()
									// would then throw.
									AccountTypeService acctSvc = ActiveRecord.findFirst( accountFromDB.getAccountServices().sqlAll().where("id = ?", svc.getId()) );
									if (acctSvc == null) {    
										toReturn.a.getAccountServices().push(batch, svc);
										toReturn.a.save(batch);
										// foundInDB is reset so callers treat an account that
										// gained a service as changed.
										toReturn.a.foundInDB = false;
										accountFromDB.hadToAddService = true;
									}			
								}
							}
						}
					}
				}

				// if we didn't find it above, then create a new account
				if (null == toReturn.a) {
					
					toReturn.a = acctClass.newInstance();

					if (null != toReturn.a) {
						if (!backup)
							toReturn.a.setBackupID(0);


						toReturn.a.setAccountDomain( domain );
						toReturn.a.setAppID(appID);
						toReturn.a.name = acctType.getDisplayName();
						toReturn.a.accountSpecificIcons = acctType.getIcons();
						toReturn.a.dataIsReadOnly = acctType.isDataIsReadOnly();

						// hook up the credentials object
						toReturn.a.setCredentials(batch, credentials );
						toReturn.c = credentials;

						if (acctType.hasSharedAuthToken()) {
							// if the type uses a shared auth token, steal the auth token from another account and set it on us
							Account linkedAcct = ActiveRecord.findFirst( Sql.join(credentials.accounts.sqlAll().where("authToken NOT NULL"),
									Sql.all( AccountType.class).where("hasSharedAuthToken = ?", true) ) );

							if (linkedAcct != null) {
								toReturn.a.setAuthToken(linkedAcct.getAuthToken());
							}										
						}

						// do any custom account setup done by the app
						toReturn.a.setup(batch);

						// The account is saved in the batch before the template type and services
						// are linked, so those links follow the row inside the same batch.
						toReturn.a.save(batch);

						// set the template account type on the account
						toReturn.a.templateAccountType().set(batch, acctType);

						// get the services from AccountType and copy them over so they don't have to be looked up
						List<AccountTypeService> services = acctType.services.findAll();

						for( Iterator i = services.iterator(); i.hasNext(); )
						{
							AccountTypeService accountTypeService = ( AccountTypeService)i.next();

							toReturn.a.getAccountServices().push(batch,accountTypeService);
						}				
					}
				}			
			}

			// Nothing reaches the store until here. Any failure returns a null account, but
			// toReturn.c may still be set.
			batch.execute();

			
		} catch (ActiveRecordException e) {
			logger.warning("ARException in findOrCreateAccount", e);
			toReturn.a = null;
		} catch (InstantiationException e) {
		    logger.warning("", e);
			toReturn.a = null;
		} catch (IllegalAccessException e) {
		    logger.warning("", e);
			toReturn.a = null;
		}

		return toReturn;
	}
	
	
	/**
	 * Returns an array of login, account id, enabled, name, domain and icons fields given a serviceType.
	 * ex) find all accounts that do email service
	 * @param serviceType
	 * @return array of json payload in a string
	 * @throws ActiveRecordException 
	 */
	@Deprecated
	public static String getAllAccountsForService(String serviceType) throws ActiveRecordException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("{\"list\":");
		
		AccountManager.setupAccountManager();
		Column acctId = Column.create( "Account.id", long.class ).alias( "accountId" );
		Column enabled = Column.create( "Account.enabled", long.class ).alias( "enabled" );
		// Joins credentials, account, account type and service. Only visible accounts offering the
		// service are listed, as a JSON array under "list".
		SqlFind<ActiveRecordSlice> query = Sql.join (Sql.join (Sql.join( Sql.all( Credentials.class ).slices("login"), Sql.allAs( Account.class, "Account" ).slices(acctId, enabled) ), Sql.all( AccountType.class ).slices( "name", "domain", "icons") ), 
		                                             Sql.all( AccountTypeService.class).where("serviceType = ?", serviceType) ).where("Account.hiddenFromAccountsApp = ? ", "0");
		ActiveRecord.findAsArrayIntoStringBuilder(sb, query);
		sb.append("}");
		    
		return sb.toString();
	}

	/**
	 * Returns an array of name, domain and icons fields of the account types given a serviceType.
	 * ex) find all account types that do email service
	 * @param serviceType
	 * @return array of json payload in a string
	 * @throws ActiveRecordException 
	 */
	@Deprecated
	public static String getAllAccountTypesForService(String serviceType) throws ActiveRecordException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("{\"list\":");
		
		AccountManager.setupAccountManager();
		SqlFind<ActiveRecordSlice> query = Sql.join( Sql.all( AccountType.class ).slices( "name", "domain", "icons"), 
		                                             Sql.all( AccountTypeService.class).where("serviceType = ? AND isCrudService = ?", serviceType, false) );
		ActiveRecord.findAsArrayIntoStringBuilder(sb, query);
		sb.append("}");
		    
		return sb.toString();
	}
	
	/**
	 * Carries an account with its credentials; either may be null when lookup or creation failed.
	 */
	public static class AccountAndCreds {
		Account a = null;
		Credentials c = null;
		
		public AccountAndCreds(Account acct, Credentials cred) {
			a = acct;
			c = cred;
		}
	}
	
}
