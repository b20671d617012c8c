/*
 * Logs in to LinkedIn for an account, then pulls its contacts in pages and stores them under the
 * account's first contact set, creating a read-only set if none exists. syncPrv drives the paging
 * loop. Each page goes through processContactDataFromConnection, which parses the response and
 * raises the shared currSyncTime, and then through saveContacts, which replaces each contact's
 * contact points in one batch. After the last page, the highest update time seen becomes the set's
 * sync key. A final pass downloads square pictures for stored contacts that still lack one.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.HttpHelper;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.LinkedInContact;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.transports.LinkedInContactParser;
import com.belraria.pimsync.transports.LinkedInTransport;
import com.belraria.service.login.LoginResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LinkedInContactSyncService extends BaseContactSyncService {
	private static final ServiceLogger logger = new ServiceLogger(LinkedInContactSyncService.class.getName());
    
	public static final String LINKEDIN_SYNC_SOURCE = "LINKEDIN";
	
	/**
	 * Page size for each request; a page that returns fewer contacts than this ends the paging
	 * loop in syncPrv.
	 */
	private static final int MAX_CONTACT_WINDOW = 100;
	/**
	 * Counted per saveContacts call with a pre-increment, so for 100 contacts the refresh runs
	 * before saving the 50th and the 100th, then once more after the loop.
	 */
	private static final int MAX_CONTACT_SAVES_BEFORE_DB_REFRESH = 50;
			
	private ContactSet defaultSet;
	/**
	 * Shared by syncPrv and processContactDataFromConnection; reset at the start of each sync and
	 * only ever raised by parsed pages.
	 */
	private Long currSyncTime; // latest sync time detected from the sync data
	
	@Override
	public Class<? extends Contact> getContactClass() {
	    return LinkedInContact.class;
    }
	
	/**
	 * Returns true whenever syncPrv finishes, including when login fails and nothing is synced.
	 * IO, fatal-sync and login exceptions pass through unchanged; any other exception, such as a
	 * non-numeric sync key, is wrapped in FatalSyncException.
	 */
	public boolean sync(Account baseAccount) throws IOException,FatalSyncException,LoginException {
        try {
            syncPrv(baseAccount);
            return true;
        } catch(IOException e) {
            throw e; // note: pass through
        } catch(FatalSyncException e) {
            throw e; // note: pass through
        } catch(LoginException e) {
            throw e; // note: pass through
        } catch(Exception e) {
            throw new FatalSyncException(e);
        }
	}
	
	private void syncPrv(Account account) throws Exception {
		LoginResult login = LinkedInTransport.login(account, account.getPassword());
		if(null == login || !login.isSuccess()) {
			logger.warning("ERROR LOGGING IN TO LINKEDIN, not syncing");
			return;
		}
		
		// Uses the first contact set in the account folder as the target for every contact in this
		// sync.
		defaultSet = ActiveRecord.findFirst(account.getFolder().sqlAll(ContactSet.class));
		if(null == defaultSet) {
			defaultSet = new ContactSet();
			defaultSet.isReadOnly = true;
			account.getFolder().push(defaultSet);
		}
		
		logger.info("LinkedIn: getting contacts...");
		int offset = 0;
		int max = MAX_CONTACT_WINDOW;
		int count = 0;
		
		long initialSyncKey = 0;
		String initialSyncKeyStr = defaultSet.getSyncKey();
		currSyncTime = null;
		// Example: a stored key of 1000000000000 becomes 999827200000, which is both the start
		// time sent to LinkedIn and the floor for currSyncTime; a key of 0 stays 0.
		if (null != initialSyncKeyStr) {
		    initialSyncKey = Long.valueOf(initialSyncKeyStr);
		    if(initialSyncKey > 0) {
		    	// we track the last updated from LinkedIn and run incremental changes.  subtract
		    	// two days so that consecutive syncs overlap.
		    	initialSyncKey -= 172800000L;
		    }
		    currSyncTime = initialSyncKey;
		}
		logger.info("Entering LinkedInContactSyncService, initialSyncKey: " + initialSyncKey + " currSyncTime: " + currSyncTime);
		
		logger.info("Linkedin: starting batch sync: " + new Date().toString());
		
		// Every page uses the same start time; only the offset moves.
		HttpURLConnection request = 
			LinkedInTransport.getContacts(
				account, 
		        initialSyncKey,
		        offset,
		        max);

		int contactCount = processContactDataFromConnection(request, defaultSet);
		// With max 100, pages of 100, 100 and 37 contacts are requested at offsets 0, 100 and 200,
		// and the short page stops the loop; an empty page also stops it.
		while(contactCount > 0) {
			logger.info("LinkedIn contact count: " + contactCount);
			count += contactCount;
			
			if (contactCount < max) {
				break;
			}
			
			offset += contactCount;
			
			logger.info("Linkedin: starting batch sync: " + new Date().toString());
			request = 
				LinkedInTransport.getContacts(
					account, 
			        initialSyncKey,
			        offset,
			        max);
			
			contactCount = processContactDataFromConnection(request, defaultSet);
		}
		
		// This point is reached only if every page was fetched and saved without an exception.
		// currSyncTime is still null only when there was no stored key and no page reported an
		// update time.
		if (null != currSyncTime) {
			logger.info("Successful sync, setting new linkedin sync key: " + currSyncTime);
			defaultSet.setSyncKey(String.valueOf(currSyncTime));
		}
	
	    // The retry covers the whole set, not only the contacts fetched in this sync.
	    fetchMissingPhotos(defaultSet);
	}
	
	/*
	 * Returns the contact count processed  
	 */
	private int processContactDataFromConnection(HttpURLConnection request, ContactSet defaultSet) throws IOException, ParseException, FatalSyncException, ActiveRecordException {
		Long maxSyncTime = null;
		
		// Any status other than 200 aborts the whole sync before the body is read.
		int code = request.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new FatalSyncException ("LinkedIn: bad response: " + code + " " + request.getResponseMessage());
		}
		
		InputStream socketIn = request.getInputStream();
		if(null == socketIn) {
			throw new IOException("unable to open socket for reading");
		}
		
		//if the content is gzipped - wrap it with the gzip input stream
		if ("gzip".equalsIgnoreCase(request.getContentEncoding())) {
            socketIn = new GZIPInputStream(socketIn);
        }
		
		InputStream in = new BufferedInputStream(socketIn);

		// parse the data
		LinkedInContactParser cbModel = new LinkedInContactParser();
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(cbModel);
		// The whole page is parsed before anything is saved, so a parse error leaves this page
		// unsaved while earlier pages stay stored.
		parser.parse(in);
		in.close();
	    
	    logger.info ("Linkedin done syncing batch: " + new Date().toString());
	    
		maxSyncTime = cbModel.getMaxUpdateTime();
		// Example: with currSyncTime 500, a page maximum of 400 leaves it at 500, and a page
		// maximum of 700 raises it to 700.
		if(null != maxSyncTime){
			// Only updating global currSyncTime if we have a max higher than the current one.
			if (currSyncTime == null || maxSyncTime > currSyncTime) {	
				currSyncTime = maxSyncTime;
				logger.info("LinkedIn: for subsequent requests, using current sync time=" + currSyncTime);
			}
		}
		
		// save items
		List<LinkedInContact> contacts = cbModel.getResults();
		saveContacts(contacts);
		// The raw parsed count, which the caller compares with the page size.
		return contacts.size();
	}
	
	
	private void saveContacts(List<LinkedInContact> contacts) throws ActiveRecordException {
		int mCount = 0;
		for(LinkedInContact c : contacts) {
			if(++mCount >= MAX_CONTACT_SAVES_BEFORE_DB_REFRESH) {
				mCount = 0;
				notifyAndPostProcess();
			}
			
			// save contact points
			List<ContactPoint> queuedContactPoints = c.getQueuedContactPoints();
			Batch b = new Batch();
			// Existing contact points are deleted before the queued ones are pushed, so stored
			// points are replaced rather than merged; a contact with no queued points ends up with
			// none.
			deleteAssociates(b, c.getContactPoints());
			c.clearPicture(Contact.PictureType.SQUARE);
			
			if (null != queuedContactPoints) {
		    	for(ContactPoint cp : queuedContactPoints) {
		    		c.getContactPoints().push(b, cp);
		    	}
		    }
			
			// save contact
			if(!c.isNewRecord()) {
	            // update always
	            c.save(b);
	        } else {
	            // New records are pushed onto the default set's association in the same batch
	            // instead of being saved directly.
	            defaultSet.getAssociation().push(b, c);
	        }
			
			// The deletes, the point inserts and the contact save for this one contact go out
			// together.
			b.execute();
		}
	    
	    // Runs even when the list is empty.
	    notifyAndPostProcess();
	}
	
    /**
     * Queues a delete into the given batch for every record the relation currently finds; nothing
     * is removed until the batch executes.
     */
    private void deleteAssociates(Batch b, Association.Many<? extends ActiveRecordBase> relation) throws ActiveRecordException {
		List<? extends ActiveRecordBase> associates = relation.findAll();
		for(ActiveRecordBase a : associates) {
			a.delete(b);
		}
	}

	private void notifyAndPostProcess() throws ActiveRecordException {
		Database.notifyClassRefreshEvent(LinkedInContact.class);
    	Contact.postProcess(false);
	}
	
	private void fetchMissingPhotos(ContactSet set) throws ActiveRecordException, IOException {
		// find all contacts for this set with no picture but with a square picture url
        SqlFind<ActiveRecordSlice> sql = Sql.all(LinkedInContact.class).where(
                          Sql.whereIs(LinkedInContact.contactSetRelationship, set.getId())
                          + " AND (pictureLoc = '' AND picSquareUrl NOTNULL)").slices();
        List<ActiveRecordSlice> photoless = ActiveRecord.find(sql);
        boolean anyChange = false;
		for(ActiveRecordSlice slice : photoless) {
			// pull the full record each time.
			LinkedInContact c = 
				ActiveRecord.findById(LinkedInContact.class, slice.getId());
			boolean changed = false;
			
			// Linkedin cards will come with only one photo size (picSquareUrl) 
			if (c.getPicSquareUrl() != null) {
			    // Both conditions are checked again on the full record, and here a null pictureLoc
			    // also counts as missing.
			    if (c.getPictureLoc() == null || c.getPictureLoc().length() == 0) {
			        changed |= fetchAndStorePic(c, c.getPicSquareUrl(), Contact.PictureType.SQUARE);
			    }
			}
			
			// save out the change we made.
			if (changed) {
			    logger.info("LinkedIN: RETRY - fetched photos for " + c.getId());
				// Writes only the three picture location columns.
				c.update(new String[] { 
	            	"pictureLoc",
	            	"pictureLocBig", 
	            	"pictureLocSquare"});
				if (!anyChange) { // Optimization
					anyChange = true;
				}
			} else {
				logger.info("LinkedIN: RETRY - SKIPPED photos for " + c.getId());
			}
		}
		
		// A single refresh event covers every updated contact, and none is sent when nothing
		// changed.
		if (anyChange) { // Optimization
			Database.notifyClassRefreshEvent(LinkedInContact.class);
		}
	}
	
	private boolean fetchAndStorePic(Contact c, String srcUrl, Contact.PictureType type) throws IOException {
	    // The path is generated before downloading. On failure, any file left at that path is
	    // deleted and the contact's picture path is not set.
	    Contact.ContactPicture cp = c.generatePicturePath(type);
	    boolean success = downloadImage(srcUrl, cp.getPath());
	    if(success) {
	         c.setPicturePath(cp);
	    } else {
	        logger.warning("linkedin picture failure: friend='" + c.getId() + "', type=" + type);
	        File f = new File(cp.getPath());
	        if(f.exists()) {
	            f.delete();
	        }
	    }
	    
	    return success;
	}
	
	/*
	 * Downloads a full size image to a given dest path.
	 */
	public static boolean downloadImage(String srcUrl, String destPath) throws IOException {
		// A null URL or path logs a warning with a stack trace and returns false without
		// connecting.
		if (null == srcUrl || null == destPath) {
			logger.warning("Invalid parameter", new Exception());
			return false;
		}
		
		BufferedOutputStream outputStream = null;
		BufferedInputStream inputStream = null;
		
		try {
			HttpURLConnection connection = HttpHelper.getConnection(new URL(srcUrl));
			connection.connect();
			
			// The file is opened before the status is checked, so a non-200 response leaves an
			// empty file that fetchAndStorePic then deletes.
			outputStream = new BufferedOutputStream(new FileOutputStream(destPath));
			
			int result = connection.getResponseCode();
			
			// check to see that we have success
			if (result == HttpURLConnection.HTTP_OK) {	
				inputStream = new BufferedInputStream (connection.getInputStream());
				byte[] buffer = new byte[1024];
				int numRead;
				long numWritten = 0;
				// Copies in 1024-byte chunks until the end of the stream.
				while ((numRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer,0,numRead);
					numWritten += numRead;
				}
				
				
				return true; // success
			}
			else {
				logger.warning("Failed to download image: " + result);
				return false; // failed		
			}
			
		} catch (IOException e) {
			throw e;			
		} 
		finally {
			// Runs on every path, including both returns, so the streams that were opened are
			// closed before the result or the rethrown IOException leaves.
			if (null != inputStream) {
				inputStream.close();
			}
			if (null != outputStream) {
				outputStream.close();
			}
		}
	}
}
