/*
 * Builds the WBXML body of one EAS Sync request for a single collection and returns it as bytes.
 * getCommand checks that the collection has a server id, then writes Sync/Collections/Collection
 * with the sync key, collection id, deletes-as-moves flag and window size. It then chooses
 * per-class Options from the account's protocol version, and finally lets the collection append
 * its pending local changes. The modification number returned by that last step is kept for
 * getNextModificationNumber, so it is only meaningful after getCommand has run.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.MailLogger;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.WbxmlSerializer;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.SyncSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParserException;

/**
 * EAS sync request.
 * 
 */
public class EasSyncCommand
{
	private EmailAccount account;
	private EasCollection collection;
	/**
	 * Kept as a string and written unchanged into the WindowSize element.
	 */
	private String windowSize;
	/**
	 * A count of days; zero means the account's email lookback is used instead, and only Email
	 * collections read it.
	 */
	private int lookback;
	private static final MailLogger logger = MailLogger.getLogger();
	private SyncSession session;
	/**
	 * Stays 0 until getCommand calls serializeLocalChanges.
	 */
	private long nextModificationNumber = 0;

	/**
	 * Create a EAS sync command request.
	 * @param account
	 * @param collection
	 * @param windowSize
	 * @param lookback
	 * @param session 
	 */
	public EasSyncCommand(EmailAccount account, EasCollection collection,
		String windowSize, int lookback, SyncSession session)
	{
		this.account = account;
		this.collection = collection;
		this.windowSize = windowSize;
		this.lookback = lookback;
		this.session = session;
	}

	/**
	 * Get the EAS sync request command.
	 * @return The raw request command.
	 * @throws ActiveRecordException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws SyncFailedException
	 */
	public byte[] getCommand()
		throws ActiveRecordException, IOException, XmlPullParserException, SyncFailedException
	{
		// A missing or empty server id aborts before anything is serialized, since CollectionId
		// could not be filled.
		if(collection.getServerId() == null || collection.getServerId().length() <= 0){
			throw new SyncFailedException("EAS collection id is NULL for collection "+collection.getCollectionName()+" - "+collection.getId());
	    }
		
		WbxmlSerializer ser = new WbxmlSerializer();
		EasParserUtilities.initSerializer(ser);
		
		// Double.valueOf throws NumberFormatException if the stored version string is not numeric,
		// so all the version checks below depend on this parse.
		double protocolVersion = Double.valueOf(account.getProtocolVersion());
		
		String collClass = collection.getCollectionName();
			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ser.setOutput(baos, null);
		ser.startDocument("UTF-8", true);
		
		String syncKey = collection.getSyncKey();
		logger.log(Level.FINER, "EAS sending "+collClass+" syncKey: "+syncKey);
		
		logger.log(Level.FINER, "EAS asking for "+windowSize+" "+collClass);

		ser
		  .wbxStart("Sync")
		    .wbxStart("Collections")
		      .wbxStart("Collection");
		
		// Class only seems to show up in pre-EAS 12.1
		if(protocolVersion < 12.1d) {
		    ser.wbxText("Class", collClass);
		}
		
	    ser.wbxText("SyncKey", syncKey)
	       .wbxText("CollectionId", collection.getServerId());
		
		// Below 12.1 the flag is an empty DeletesAsMoves tag that is left out for trash; from 12.1
		// it is an explicit value, 0 for trash and 1 otherwise.
		if(protocolVersion < 12.1d) {
			if(!isTrashFolder(collection))
			{
				ser.wbxTag("DeletesAsMoves");
			}
		} else {
			String delsAsMoves = (isTrashFolder(collection))?"0":"1";
			ser.wbxText("DeletesAsMoves", delsAsMoves);
		}
		
		ser.wbxTag("GetChanges")
           .wbxText("WindowSize", windowSize);
		
		// Stays 0 for classes other than Email and Calendar.
		int filter = 0;
		
	    if (collClass.equals("Email")) {
	    	// The per-command lookback wins over the account setting, so lookback 7 gives filter 3
	    	// whatever the account holds.
	    	if(this.lookback != 0) {
	    		filter = getLookbackCode(this.lookback);
	    	} else {
	    		filter = getLookbackCode(account.getSyncLookback());
	    	}
	    } else if (collClass.equals("Calendar")) {
	    	filter = getLookbackCode(account.getCalendarSyncLookback());
		}
		
	    if(collClass.equals("Email")) {
	        // From 12.0 the body type is 2 when the account uses HTML and 1 otherwise, with
	        // TruncationSize 0.
	        if(protocolVersion >= 12.0d) {
	            ser.wbxStart("Options")
                   .wbxText("FilterType", Integer.toString(filter))
                   .wbxStart("BodyPreference").wbxText("Type", (account.isUseHTML()?"2":"1"));
                ser.wbxText("TruncationSize", "0");
                ser.wbxEnd("BodyPreference")
                   .wbxEnd("Options");
	        } else {
	            ser.wbxStart("Options");
	            ser.wbxText("FilterType", Integer.toString(filter));
	            // Truncation is written only when the account's HTML truncation is zero or more.
	            if(account.getHtmlTruncation() >= 0) {
	           	 	ser.wbxText("Truncation", "0");
	            }
	            if (protocolVersion >= 2.5d) {
	            	ser.wbxText("MIMESupport", "0");
	            }
	            ser.wbxEnd("Options");
	        }
	    } else if (!collClass.equals("Contacts")) {
	        if(protocolVersion >= 12.0d) {
	            ser.wbxStart("Options")
                   .wbxText("FilterType", Integer.toString(filter))
                   .wbxStart("BodyPreference").wbxText("Type", "1").wbxEnd("BodyPreference")
                   .wbxEnd("Options");
	        } else {
	            ser.wbxStart("Options")
                   .wbxText("FilterType", Integer.toString(filter))
                   .wbxEnd("Options");
	        }
	    }
	    else if (protocolVersion >= 12.0d) {
	    	// Explicitly request plain text bodies for contacts
	        ser.wbxStart("Options")
               .wbxStart("BodyPreference").wbxText("Type", "1").wbxEnd("BodyPreference")
               .wbxEnd("Options");
	    }
		
		// Local changes must be written inside Collection, before the closing tags; the returned
		// number is kept for getNextModificationNumber.
		nextModificationNumber = collection.serializeLocalChanges(ser, protocolVersion, session);
		
		// Closing order mirrors the opening order of the three elements.
		ser.wbxEnd("Collection")
	      .wbxEnd("Collections")
		.wbxEnd("Sync");
		ser.endDocument();
		baos.flush();

		return baos.toByteArray();
	}

    /**
     * Only an EasFolder whose use is TRASH counts; any other collection type is never treated as
     * trash.
     */
    private boolean isTrashFolder(EasCollection collection2)
    {
        if(collection2 instanceof EasFolder)
        {
            EasFolder f = (EasFolder) collection2;
            if(f.getUse() == EmailFolder.Use.TRASH)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * If this sync command gets sent to the server, this is the next modification number
     * that that updates will be sent through.
     * @return The next modification number.
     */
    public long getNextModificationNumber()
    {
        return nextModificationNumber;
    }
    
    /**
     * Maps days to filter codes 1→1, 3→2, 7→3, 14→4 and 30→5; zero, negative or unlisted counts
     * such as 10 all give 0.
     */
    private int getLookbackCode(int laInDays) {
    	 // Set lookback to the number needed by EAS
        return laInDays <= 0 ? 0 :
            laInDays ==  1? 1 :
            laInDays ==  3? 2 :
            laInDays ==  7? 3 :
            laInDays == 14? 4 :
            laInDays == 30? 5 : 0;
    }
}
