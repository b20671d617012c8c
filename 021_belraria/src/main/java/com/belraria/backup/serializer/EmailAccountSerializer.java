/*
 * Extends account backup with the relations of an email account: its host, the incoming and
 * outgoing accounts it is linked to, and its incoming account definition, each written as a backup
 * ID. The host is also embedded whole as a JSON string when mInfo has a serializer registered for
 * its class. On restore, the host comes from that embedded string or from mInfo's cache, the
 * definition from the cache, and the linked accounts from mAccountMap. A link to an account that
 * is not yet restored is queued in a pending map keyed by the target's backup ID and filled in
 * when that account arrives. Links therefore resolve only between accounts restored by the same
 * instance.
 */
package com.belraria.backup.serializer;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountSerializer;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailHost;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class EmailAccountSerializer extends AccountSerializer
{
	/**
	 * Restored accounts by backup ID, added at the end of each deSerialize call.
	 */
	protected Map<Long,Account> mAccountMap = new HashMap<Long,Account> ();
	
	public EmailAccountSerializer(SerializedInfo info)
	{
		super(info);
	}

	private final DebugLogger logger = DebugLogger.getLogger("EmailAccountSerializer");
	
	@Override
	protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
		throws  ActiveRecordException, JSONException
	{
		// The base account relations are written first, into the same JSON object.
		super.serializeBasicRelations(jwriter, arbase);

		// EmailHost
		EmailAccount e = (EmailAccount)arbase;
		EmailHost h = e.getHost();
		if ( h != null )
		{
			jwriter.key(EmailHost.class.getSimpleName());
			jwriter.value(h.getBackupID());
			
			// Embeds the host's full JSON next to its ID, so a restore can rebuild the host even
			// when it is not cached; with no serializer registered for its class, only the ID is
			// written.
			DataSerializer serializer = mInfo.getSerializer(h.getClass());
			if ( serializer != null ) {
				SerializedInfo.Data data = serializer.serialize(h);
				jwriter.key("EmailHostInclusive");
				jwriter.value(data.serializedData);
			}
		}

		// LinkedIncomingAccount
		try
		{
			if ( e.getLinkedIncomingAccount() != null) {
				EmailAccount eL = e.getLinkedIncomingAccount();
				jwriter.key("linkincomingaccount");
				jwriter.value(eL.getBackupID());
			}
		}
		catch(Exception ex)
		{
			logger.info("Cannot retrieve linkincomingaccount" + e.getClass().getName());
			logger.info("DOMAIN ->" + e.getAccountDomain());
		}
		// LinkedOutgoingAccount
		try
		{
			if ( e.getLinkedOutgoingAccount() != null)
			{
				EmailAccount eL = e.getLinkedOutgoingAccount();
				jwriter.key("linkoutgoingaccount");
				jwriter.value(eL.getBackupID());
			}
		}
		catch(Exception ex)
		{
			logger.info("Cannot retrieve getLinkedIncomingAccount" + e.getClass().getName());
			logger.info("DOMAIN ->" + e.getAccountDomain());
		}
		// IncomingDefintion
		try
		{
			EmailAccountDefinition ead = e.incomingDefinition.get();
			if ( ead != null ) {
				jwriter.key(EmailAccountDefinition.class.getSimpleName());
				jwriter.value(ead.getBackupID());
			}
		}
		catch(Exception ex)
		{
			logger.info("Cannot retrieve email account definition" + e.getClass().getName());
		}
	}

	/**
	 * Accounts waiting for a linked account that is not yet restored, keyed by that account's
	 * backup ID; fixPendingRelations removes an entry once its target arrives.
	 */
	private Map<Long,List<EmailAccount>> pendingIncommingReference = new HashMap<Long, List<EmailAccount>>();
	private Map<Long,List<EmailAccount>> pendingOutgoingReference = new HashMap<Long, List<EmailAccount>>();
	
	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception
	{
		EmailAccount account = (EmailAccount) super.deSerialize(b, c, data);
		
		// Link host to the email account host
		long backupid = data.optLong(EmailHost.class.getSimpleName());
		if ( backupid != 0 ) {
			EmailHost eh = null;
			// optString returns an empty string when the key is missing, so a blank value means
			// the host was written by ID only and must come from mInfo's cache.
			String hostObj = data.optString("EmailHostInclusive");
			if ( hostObj == null || ( "".equals(hostObj.trim())))
				eh = (EmailHost) mInfo.getCachedObjects(EmailHost.class).get(backupid);
			else
			{
				DataSerializer ds = mInfo.getSerializer(EmailHost.class);
				if (ds != null)
				{
					eh = (EmailHost) ds.deSerialize(b, EmailHost.class, new JSONObject(hostObj));
				}
			}
			
			if ( eh != null)
				account.host.set(b,eh);
		}
		
		// Link account-definition (incoming)
		backupid = data.optLong(EmailAccountDefinition.class.getSimpleName());
		if ( backupid != 0 ) {
			EmailAccountDefinition ade = (EmailAccountDefinition) mInfo.getCachedObjects(EmailAccountDefinition.class).get(backupid);
			if ( ade != null)
				account.incomingDefinition.set(b,ade);
		}

		// Link linked-outgoing
		backupid = data.optLong("linkoutgoingaccount");
		if ( backupid != 0 )  {
			// Example: account 5 links outgoing to account 9, which is not yet restored; 5 is
			// queued under 9 in pendingOutgoingReference, and when 9 is restored
			// fixPendingRelations sets 9 as the outgoing link of 5.
			EmailAccount ea = (EmailAccount) mAccountMap.get(backupid);
			if ( ea != null)
			{
				account.linkedOutgoingAccount.set(b,ea);
			}
			else
			{
				List<EmailAccount> peoa = pendingOutgoingReference.get(backupid);
				if ( peoa == null)
				{
					peoa = new ArrayList<EmailAccount>();
					pendingOutgoingReference.put(backupid, peoa);
				}
				peoa.add(account);
			}
		}
		
		// Link Linked Incoming
		backupid = data.optLong("linkincomingaccount");
		if ( backupid != 0 ) {
			EmailAccount ea = (EmailAccount) mAccountMap.get(backupid);
			if ( ea != null)
			{
				account.linkedIncomingAccount.set(b,ea);
			}
			else
			{
				List<EmailAccount> peia = pendingIncommingReference.get(backupid);
				if ( peia == null)
				{
					peia = new ArrayList<EmailAccount>();
					pendingIncommingReference.put(backupid, peia);
				}				
				peia.add(account);				
			}
		}
		
		// Fix pending relations
		fixPendingRelations(b,account);
		
		// Registered after the pending fix, so any later account that links here is linked
		// directly.
		mAccountMap.put(account.getBackupID(),account);
		
		completeDeSerialization();
		
		return (ActiveRecordBase)account;
	}
	
	private void fixPendingRelations(Batch b, EmailAccount emailaccount) throws ActiveRecordException
	{
		// Fix linked incoming account
		List<EmailAccount>  paccounts = pendingIncommingReference.remove(emailaccount.getBackupID());
		if ( paccounts != null)
		for (EmailAccount acc: paccounts )
		{
			acc.linkedIncomingAccount.set(b,emailaccount);
		}

		// Fix linked outgoing account
		paccounts = pendingOutgoingReference.remove(emailaccount.getBackupID());
		if ( paccounts != null)
		for (EmailAccount acc: paccounts )
		{
			acc.linkedOutgoingAccount.set(b,emailaccount);
		}
	}
	
	
}
