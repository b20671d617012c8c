/*
 * Extends generic backup for email host definitions by recording, for the incoming and SMTP
 * variants, the backup ID of the email account definition they point to. serializeData appends
 * that ID after the base fields, under the definition class's simple name. deSerialize reads it
 * back and fetches the definition from mInfo's cache of restored objects, so the link is made only
 * when that definition was restored first. Any other record type gets the base behaviour plus
 * completeDeSerialization.
 */
package com.belraria.backup.serializer;

import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.IncomingAccountDefinition;
import com.belraria.mail.smtp.SmtpAccountDefinition;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class EmailHostSerializer extends GenericSerializer
{
	public EmailHostSerializer(SerializedInfo info)
	{
		super(info);
	}
	
	private DebugLogger logger = DebugLogger.getLogger("EmailHostSerializer");

	@Override
	protected <T extends ActiveRecordBase> void serializeData(JSONWriter jwriter, T arbase)
			throws ActiveRecordException
	{
		// The base fields go first, into the JSON object that the caller opened and will close.
		super.serializeData(jwriter, arbase);
		try
		{
			// Incoming Account Definition
			if (arbase instanceof IncomingAccountDefinition)
			{
				IncomingAccountDefinition iad = (IncomingAccountDefinition) arbase;
				EmailAccountDefinition e = iad.emailDefinition.get();
				if ( e != null)
				{
					jwriter.key(EmailAccountDefinition.class.getSimpleName());
					jwriter.value(e.getBackupID());
				}
			}
			// Smtp Account Definition
			else if (arbase instanceof SmtpAccountDefinition)
			{
				SmtpAccountDefinition ead = (SmtpAccountDefinition) arbase;
				EmailAccountDefinition e = ead.emailDefinition.get();
				if ( e != null)
				{
					jwriter.key(EmailAccountDefinition.class.getSimpleName());
					jwriter.value(e.getBackupID());
				}				
			}
		}
		catch(JSONException je)
		{
			// A JSON error here is logged with the record ID and not rethrown, so the record is
			// kept without its link.
			logger.severe(je.getMessage() + arbase.getId());
		}
	}
	
	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception
	{
		
		ActiveRecordBase arbase = super.deSerialize(b, c, data);
		
		// Handle incoming account definition
		if ( arbase instanceof IncomingAccountDefinition )
		{
			long backupid = data.optLong(EmailAccountDefinition.class.getSimpleName());
			IncomingAccountDefinition iad = (IncomingAccountDefinition) arbase;
			// optLong yields 0 for a missing key, so an incoming definition written without a link
			// is left unset.
			if (backupid > 0 ) {
				EmailAccountDefinition ead = (EmailAccountDefinition) mInfo.getCachedObjects(EmailAccountDefinition.class).get(backupid);
				iad.emailDefinition.set(b,ead);
			}
		}
		// Handle smtp account definition
		else if ( arbase instanceof SmtpAccountDefinition )
		{
			SmtpAccountDefinition sad = (SmtpAccountDefinition) arbase;
			long backupid = data.optLong(EmailAccountDefinition.class.getSimpleName());
			EmailAccountDefinition ead = (EmailAccountDefinition) mInfo.getCachedObjects(EmailAccountDefinition.class).get(backupid);
			sad.emailDefinition.set(b,ead);
		}
		
		completeDeSerialization ();
		return arbase;
	}
	

}
