/*
 * Persists a template for an email account: a default name, the address suffix it serves, and
 * one-to-one links to an incoming server definition and an optional SMTP definition.
 * findAccountsFromEmailAddress finds templates from the part of an address after the last '@'.
 * buildAccount turns a template into a saved EmailAccount: it saves the credentials, sets up
 * folders through a static initAccount method on the class the incoming definition names, and adds
 * a hidden linked SMTP account when outgoing credentials exist. createLinkedSmtpAccount reads the
 * inAcct that buildAccount sets, so it must run after it. initTestAccountDefinitions seeds a fixed
 * set of templates in one batch when none exist.
 */
package com.belraria.mail;

import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.mail.eas.EasAccountDefinition;
import com.belraria.mail.imap.ImapAccountDefinition;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.mail.pop.PopAccountDefinition;
import com.belraria.mail.smtp.SmtpAccountDefinition;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This class is created for auto completion of accounts.
 */
public class EmailAccountDefinition extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 2L;
	/**
	 * Used as the name of the account buildAccount creates and of its linked SMTP account; the
	 * address-based constructor derives it from the address.
	 */
	String defaultName;
	/**
	 * Compared with an address's suffix by findAccountsFromEmailAddress, which uses the address's
	 * suffix as the LIKE pattern.
	 */
	String emailSuffix;
	
	/**
	 * One-to-one link to the incoming server definition; buildAccount and initFolders read it, and
	 * the constructors and setIncomingAccountDefinition write it.
	 */
	public Association.One<IncomingAccountDefinition> incomingAccount=hasOne(IncomingAccountDefinition.class,"IncomingEmailAccount");
	
    String accountTypeName;
    boolean supportsPush; // does this account support the push mechanism
    /**
     * Set true only by a constructor that receives a non-null SMTP definition; the seeded EAS
     * templates, built without one, keep it false.
     */
    boolean smtpIncluded;
	public Association.One<SmtpAccountDefinition> smtpAccount=hasOne(SmtpAccountDefinition.class,"SmtpEmailAccount");
	
	/**
	 * Accounts built from this template; buildAccount pushes each new incoming account here, but
	 * not its linked SMTP account.
	 */
	public Association.Many<EmailAccount> accounts = hasMany(EmailAccount.class);
	
	/**
	 * Copied from the constructor's smtpAuth argument only when an SMTP definition is given;
	 * initTestAccountDefinitions also sets it directly on the templates that have one.
	 */
	boolean useIncomingAuthForSmtp;
	
	// used as a local temporary reference to previously created account.
	transient EmailAccount inAcct;

	
	static Annotation._Sync _sync_backupID;

	/**
	 * Identity required by Annotation.Backup; the constructors seed it from System.nanoTime(), and
	 * initTestAccountDefinitions replaces it with fixed negative values.
	 */
	private long backupID;
	
	/**
	 * First ID given to a seeded account definition; each later seeded definition gets the next
	 * higher value.
	 */
	public static final long backupIDStart = -10000000;
	
    protected static final MailLogger logger = MailLogger.getLogger();

	
	/**
	 * Leaves every field at its default and the associations unset, assigning only backupID.
	 */
	public EmailAccountDefinition(){
		backupID=System.nanoTime();
	}
	
	/**
	 * Batch-based constructor: both association writes are passed b, the same batch that
	 * initTestAccountDefinitions executes once at the end.
	 */
	public EmailAccountDefinition(String nm,String suffix,IncomingAccountDefinition incomingAct,SmtpAccountDefinition smtpAct,boolean doesPush,boolean smtpAuth, Batch b){
		defaultName=nm;
		emailSuffix=suffix;
		supportsPush = doesPush;
		
		try {
			// simple hack, probably wouldn't work if IncomingAccountDefinition were abstract
			try {
				IncomingAccountDefinition.class.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
			
    		incomingAccount.set(b, incomingAct);
    		// With a null smtpAct the SMTP link, smtpIncluded and useIncomingAuthForSmtp all keep
    		// their defaults; the seeded EAS templates are built this way.
    		if (smtpAct != null) {
    			smtpAccount.set(b, smtpAct);
    			useIncomingAuthForSmtp=smtpAuth;
    			smtpIncluded=true;
    		}
		} catch (ActiveRecordException e) {
		}
		
		// An ActiveRecordException from the association writes is caught above, so construction
		// still reaches this point and assigns an ID.
		backupID=System.nanoTime();
	}
	
/**
 * incomingAct must be non-null because its protocol name is read to tell EAS from other protocols
 * when the name is generated; push support is set to true, and the associations are set without a
 * batch.
 */
public EmailAccountDefinition(String mailAddr, IncomingAccountDefinition incomingAct,SmtpAccountDefinition smtpAct,boolean smtpAuth, String gmailLocalized){
		defaultName = EmailAccount.generateNameFromEmailAddress(mailAddr, incomingAct.getProtocolName().equals("EAS"), gmailLocalized);
		// Null when the address has no '@' or starts with one; see getSuffix.
		emailSuffix = getSuffix(mailAddr);		
		supportsPush = true;
		
		try {
			// simple hack, probably wouldn't work if IncomingAccountDefinition were abstract
			try {
				IncomingAccountDefinition.class.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
			
    		incomingAccount.set(incomingAct);
    		if (smtpAct != null) {
    			smtpAccount.set(smtpAct);
    			useIncomingAuthForSmtp=smtpAuth;
    			smtpIncluded=true;
    		}
		} catch (ActiveRecordException e) {
		}
		
		backupID=System.nanoTime();
	}
	
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException{
		// A null object leaves the record unchanged; otherwise ActiveRecord's reflection helper
		// fills the fields, and any ActiveRecordException it throws propagates.
		if (null == jsonObject) return;
		
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject); // using the helper function in ActiveRecord to set myself using reflection
	}
	
	// created the linked SMTP account
	void createLinkedSmtpAccount(String name, SmtpAccountDefinition smtp, Credentials iCred, boolean ssl, boolean tls, int sortIndex) throws ActiveRecordException, ClassNotFoundException {
		// Precondition: inAcct must already hold the incoming account, as buildAccount arranges,
		// because the new account is linked to it at the end. The outgoing account gets no address
		// or domain, is marked not incoming and hidden from the accounts app, and has its outbox
		// created before it is saved.
		EmailAccount smtpAcct = EmailAccount.createEmailAccount(name, null, null, smtp, iCred, ssl, tls);
		smtpAcct.setIncoming(false);
		smtpAcct.setSortIndex(sortIndex);
		smtpAcct.setHiddenFromAccountsApp(true);
		smtpAcct.createOutbox();
		smtpAcct.save();
		// link the outgoing account to the incoming account
		inAcct.linkedOutgoingAccount.set(smtpAcct);
	}
	
	
	/**
	 * creates, saves and returns a new EmailAccount.
	 * 
	 * @return new account, or null if it could not be created
	 * @throws LSException
	 */
	public EmailAccount buildAccount(String emailAddr, Credentials inCredentials, Credentials outCredentials, String signature) throws LSException {
    	try{
    		// The incoming definition supplies the server settings and the SSL/TLS flags for the
    		// new account.
    		IncomingAccountDefinition in=incomingAccount.get();
    		
    		String accountName = defaultName;
    		
    		String domain = emailAddr.substring(emailAddr.lastIndexOf("@") + 1);
    		
    		// Kept in the inAcct field rather than a local because createLinkedSmtpAccount links
    		// the outgoing account to it.
    		inAcct = EmailAccount.createEmailAccount(accountName, emailAddr, domain, in, inCredentials, in.isSsl(), in.isTls());
    		
    		// could not create account.  This is probably a duplicate account.
    		if (inAcct == null) {
				logger.log(Level.WARNING, "Attempt to create a duplicate account: " + emailAddr);
    			return null;
    		}
    		inAcct.setLoggedIn(true);
			inAcct.setSignature(signature);
    		// add account to accounts app
			int maxSortIndex = EmailAccount.lookupMaxSortIndex();
			// Puts the incoming account after every existing one and keeps the next slot for its
			// SMTP account: with a current maximum of 4, the incoming account gets 5 and the SMTP
			// account 6.
			inAcct.setSortIndex(maxSortIndex + 1);
			inAcct.save();
			// Only the incoming account is recorded in accounts; the SMTP account is reached
			// through the incoming account's linkedOutgoingAccount.
			accounts.push(inAcct);
			
			//save the credentials to db
			inCredentials.save();
			
			// A failure to find or run initAccount is logged inside initFolders, so the saved
			// account is still returned.
			initFolders(in, inAcct, true);
			
			// create a linked SMTP account
			SmtpAccountDefinition smtp = smtpAccount.get();
			// The SMTP account is created only when both outgoing credentials and an SMTP
			// definition exist; a template built without SMTP skips it.
			if (outCredentials != null && smtp != null) {
				createLinkedSmtpAccount(defaultName, smtpAccount.get(),
					outCredentials, smtp.isSsl(), smtp.isTls(), maxSortIndex + 2);
			}
						
    		return inAcct;
    	} catch (ActiveRecordException e){
			// Only these three exception types become a logged null result; any other exception
			// propagates to the caller.
			logger.log(Level.WARNING, "ActiveRecordException", e);
    	} catch (ClassNotFoundException e){
			logger.log(Level.WARNING, "ClassNotFoundException", e);
    	} catch (SecurityException e){
			logger.log(Level.WARNING, "SecurityException", e);
    	}

		logger.log(Level.WARNING, "Exception while trying to create account: " + emailAddr);
    	return null;
	}
	
	/**
	 * Reads the incoming definition itself; only that association read can throw, because the
	 * three-argument form logs its own failures.
	 */
	protected void initFolders( EmailAccount a, boolean isNewAccount) throws ActiveRecordException {
		IncomingAccountDefinition in=incomingAccount.get();
		if ( in != null ) {
			initFolders( in, a, isNewAccount );
		} else {
			logger.warning("IncomingAccountDefinition is null in initFolders");
		}
	}
	
	protected void initFolders( IncomingAccountDefinition in, EmailAccount a, boolean isNewAccount ) {
		if ( in == null || a == null ) {
			logger.warning("either IncomingAccountDefinition or EmailAccount is null in initFolders");
			return;
		}
		
		try {
			
			// The incoming definition names the class that sets up folders. That class must itself
			// declare initAccount(EmailAccount, EmailAccountDefinition, boolean), since
			// getDeclaredMethod does not see inherited methods, and the method must be static,
			// since it is invoked with a null receiver.
			Class<?> f = Class.forName( in.getFolderClassName() );
			
			Class<?>[] params = new Class []{EmailAccount.class,EmailAccountDefinition.class, boolean.class};
			Method m = f.getDeclaredMethod("initAccount", params);
			
			// Exceptions thrown inside initAccount arrive wrapped in InvocationTargetException and
			// are only logged.
			m.invoke(null,new Object[]{a,this,isNewAccount});
		} catch (NoSuchMethodException e) {
			logger.log(Level.WARNING, "NoSuchMethodException", e);
		} catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "IllegalArgumentException", e);
		} catch (InvocationTargetException e) {
			logger.log(Level.WARNING, "InvocationTargetException", e);
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "IllegalAccessException", e);
		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, "ClassNotFoundException", e);
		}

	}
	
	// find an email account definition from the db via the e-mail address
	public static EmailAccountDefinition findAccountFromEmailAddress(String addr) {
		// Returns the first matching template, in whatever order the query yields, or null when
		// none matches; the list passed in is never null.
		List<EmailAccountDefinition> list = findAccountsFromEmailAddress(addr);
		if (list.size()>=1) {
			return list.get(0);
		}
		return null;		
	}

	// TODO:  get the right portion of the address
	public static String getSuffix(String addr) {
		int ats = addr.lastIndexOf('@');
		if (ats > 0) {
			return addr.substring(ats + 1);
		}
		return null;
	}
	
	public static List<EmailAccountDefinition> findAccountsFromEmailAddress(String addr) {
		String suffix = getSuffix(addr);
		try {
			// The address's suffix is the pattern side of LIKE, so any '%' or '_' in it acts as a
			// wildcard against stored suffixes.
			return ActiveRecord.find(Sql.all(EmailAccountDefinition.class).where("emailSuffix LIKE ?", suffix));
		}
		catch (ActiveRecordException e) {}
		
		// A failed query yields a new empty list, so callers see no matches rather than an
		// exception.
		return new ArrayList<EmailAccountDefinition>();
	}

	public void setIncomingAccountDefinition (IncomingAccountDefinition inAcctDef) {
		// An ActiveRecordException from the association write is caught and dropped, here and in
		// setOutgoingAccountDefinition.
		try {
			incomingAccount.set(inAcctDef);
		} catch (ActiveRecordException e) {
		}
	}

	public void setOutgoingAccountDefinition (SmtpAccountDefinition outAcctDef) {
		try {
			smtpAccount.set(outAcctDef);
		} catch (ActiveRecordException e) {
		}
	}

	/**
	 * Seeds the built-in templates only when no EmailAccountDefinition rows exist, so once any row
	 * exists, later calls add nothing.
	 */
	public static void initTestAccountDefinitions() throws ActiveRecordException {
		// check to see if the test acccounts already exist
		
		int cnt=ActiveRecord.countAll(EmailAccountDefinition.class);
		if (cnt>0)
			return ;
		
		// Every save below, and each constructor's association writes, goes to this one batch,
		// which is executed at the end.
		Batch b=new Batch();
		IncomingAccountDefinition in;
		SmtpAccountDefinition out;
		EmailAccountDefinition acct;

		
		// Server definitions take IDs counting up from -9999999 and account definitions from
		// backupIDStart, each raised by one per object; the first incoming server gets -9999999
		// and its SMTP server -9999998.
		long initialEmailHostBackupID = -9999999L;
		long initialEmailAcctDefBackupID = backupIDStart;
		
		//using nextobject.com for testing imap
		in = new ImapAccountDefinition("imap.everyone.net");
		in.setSslParameters(true, false);
		in.setBackupID(initialEmailHostBackupID++);
		
		out=new SmtpAccountDefinition("smtp.everyone.net");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		// Each SMTP-backed template follows the same steps: incoming host, SMTP host, then the
		// account definition with useIncomingAuthForSmtp set and the next ID, saved into b.
		acct=new EmailAccountDefinition("Nextobject","nextobject.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		
		//using chatteremail.com for testing pop
		in=new PopAccountDefinition("pop.everyone.net");
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.everyone.net");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Chatteremail","chatteremail.com",in, out,false,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		//yahoo
		YahooPrefs prefs = new YahooPrefs();
		in=new ImapAccountDefinition(prefs.getImapHost());
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition(prefs.getSmtpHost());
		out.setSslParameters(true, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Yahoo","yahoo.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		//aol
		in=new ImapAccountDefinition("imap.aol.com");
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.aol.com");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("AOL","aol.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		//aol
		in=new ImapAccountDefinition("imap.aim.com");
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.aol.com");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("AOL","aim.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);

		//mac
		in=new ImapAccountDefinition("mail.mac.com");		
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.mac.com");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Mac","mac.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		//me
		in=new ImapAccountDefinition("mail.me.com");	
		in.setSslParameters(false, false);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.me.com");
		out.setSslParameters(false, false);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Me","me.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		//gmail
		in=new ImapAccountDefinition("imap.gmail.com");
		in.setSslParameters(true, true);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.gmail.com");
		out.setSslParameters(true, true);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Gmail","gmail.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		in=new ImapAccountDefinition("imap.gmail.com");
		in.setSslParameters(true, true);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		out=new SmtpAccountDefinition("smtp.gmail.com");
		out.setSslParameters(true, true);
		out.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;

		acct=new EmailAccountDefinition("Gmail","googlemail.com",in, out,true,true,b);
		acct.useIncomingAuthForSmtp=true;
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		acct.save(b);
		
		in=new EasAccountDefinition("https://owa.acme.example", "ACME1", "(\\w+)\\.(\\w+)@acme.example","$1 $2");
		in.setSslParameters(true, true);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;
		// EAS templates have no SMTP definition, so buildAccount creates no linked outgoing
		// account for them; their incoming definition is saved into b before the account
		// definition.
		acct=new EmailAccountDefinition("Acme","acme.example",in, null, false, true, b);
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		in.save(b);
		acct.save(b);

		in=new EasAccountDefinition("https://eas.northwind.example", "BRAVO", "(\\w+)\\.(\\w+)@northwind.example","$1.$2");
		in.setSslParameters(true, true);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;
		acct=new EmailAccountDefinition("Northwind","northwind.example",in, null, false, true, b);
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		in.save(b);
		acct.save(b);
		
		in=new EasAccountDefinition("https://mail.fabrikam.example", "fabrikam", "(\\w+)\\.(\\w+)@fabrikam.example","$1.$2");
		in.setSslParameters(true, true);
		in.setBackupID(initialEmailHostBackupID);
		initialEmailHostBackupID++;
		acct=new EmailAccountDefinition("Fabrikam","fabrikam.example",in, null, false, true, b);
		acct.setBackupID(initialEmailAcctDefBackupID);
		initialEmailAcctDefBackupID++;
		in.save(b);
		acct.save(b);

		// Runs the batch that every save and association write above was added to.
		b.execute();
	}
	
	public boolean isSupportsPush() {
		return supportsPush;
	}

	public void setSupportsPush(boolean supportsPush) {
		this.supportsPush = supportsPush;
	}

	public String getEmailSuffix() {
		return emailSuffix;
	}

	@Override
	public long getBackupID() {
		return backupID;
	}
	
	@Override
	public void setBackupID(long backupId) {
		this.backupID = backupId;
	}	
}
