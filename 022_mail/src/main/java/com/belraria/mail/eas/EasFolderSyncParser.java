/*
 * Parses one WBXML FolderSync response from the stream and applies it to the account's folder
 * records. decode walks the top-level events, hands each Changes element to parseChanges, and that
 * dispatches each Add, Delete or Update to its own method. Each of those consumes events up to its
 * own closing tag and throws if the document ends first. Record changes made during parsing go
 * through one Batch that runs only after the whole response is read. If anything changed, a second
 * pass links every folder to its parent or to the account and re-sorts the folders. Contact,
 * calendar and task collections created along the way are reported to the listener at the end.
 */
package com.belraria.mail.eas;

import com.belraria.accounts.AccountType;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.MailLogger;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.eas.EasParserUtilities;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parser class takes an InputStream and parses the WBXML FolderSync response contained within,
 * creating folder related Eas records, including EasFolder.
 */

public class EasFolderSyncParser {
    private EmailAccount acct;
    private InputStream stream;
    private MailLogger logger;
    /**
     * Set by a SyncKey element, or to "0" when Status is 9; whichever comes later in the response
     * wins, and it stays null if neither appears.
     */
    private String nextSyncKey;
    private final SyncListener listener;
    
    /**
     * Filled by parseAdd when it creates a contact, calendar or task collection, drained to the
     * listener at the end of decode, then cleared so a later decode does not report them again.
     */
    private List<EasCollection> collectionsAdded;

    // Folder types in the Eas protocol
    static final int TYPE_INBOX = 2;
    static final int TYPE_DRAFTS = 3;
    static final int TYPE_DELETED = 4;
    static final int TYPE_SENT = 5;
    static final int TYPE_OUTBOX = 6;
    static final int TYPE_TASKS = 7;
    static final int TYPE_CONTACTS = 9;
    static final int TYPE_CALENDAR = 8;
    static final int TYPE_USER_CREATED_MAIL = 12;
    
    /**
     * Types up to this value, plus TYPE_USER_CREATED_MAIL, become mail folders in parseAdd; any
     * larger type is handled as a non-mail collection.
     */
    static final int TYPE_MAX_DEFAULT_BOX = 6;

    /** 
     * Initialize fields
     * 
     * @param acct the account to which this parser is attached
     * @param stream the InputStream that this parser reads from
     * @param log the logger
     * @param listener notified of added collections and of folder list changes
     */
    public EasFolderSyncParser(EmailAccount acct, InputStream stream, MailLogger log, SyncListener listener) {
        collectionsAdded = new ArrayList<EasCollection>();
        this.acct = acct;
        this.stream = stream;
        this.listener = listener;
        logger = log;
    }
    
    /**
     * Only meaningful after decode has run.
     */
    public String getNextSyncKey() {
    	return nextSyncKey;
    }
    
    /**
     * Called with the parser on an Add start tag and reads its children until the matching Add end
     * tag, filling one EasFolder.
     */
    private void parseAdd(WbxmlParser xpp, Batch b) throws XmlPullParserException, IOException, ActiveRecordException {
    	int type = xpp.next();
    	EasFolder f = new EasFolder();
        
        do {
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("ServerId")) {
                	String serverId = getTagValue(xpp, name);
                	f.setServerId(serverId);
                	// A folder already stored with this server id is reused, so a repeated Add
                	// updates it instead of duplicating it; anything parsed before ServerId was
                	// set on the discarded new object and is lost.
                	EasFolder preExisting = ActiveRecord.findFirst(acct.getFolder().sqlAll(EasFolder.class).where("serverId = ?", serverId));
                	if (preExisting != null) {
                		f = preExisting;
                	}
                } else if (name.equals("ParentId")) {
                	f.setParentId(getTagValue(xpp, name));
                } else if (name.equals("DisplayName")) {
                	String n = getTagValue(xpp, name);
                	f.setName(n);
                	f.setFolderName(n);
                	// This name is hidden, but the folder is otherwise handled like any other.
                	if (n.equals("Sync Issues")) { // known Exchange special folder, kept hidden
                		f.setInvisible(true);
                	}
                } else if (name.equals("Type")) {
                    // A non-numeric or empty Type makes parseShort throw NumberFormatException,
                    // which aborts the whole decode.
                    short type2 = Short.parseShort(getTagValue(xpp, name));
                    // Returning before the Add end tag leaves the rest of this Add to
                    // parseChanges, which ignores tags other than Add, Delete, Update and the
                    // Changes end tag.
                    if (type2 == TYPE_OUTBOX) 
                    {
                    	// ignore the server's Outbox folder
                    	return;
                    }
                    f.setType(type2);
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                if (name.equals("Add")) {
                	// If no Type element was present, t is whatever EasFolder holds by default.
                	short t = f.getType();
                	logger.info("EAS added folder server id: " + f.serverId + " (type = " + t + ")");
            		// Example: type 9 (contacts) is above 6 and not 12, so it takes this branch;
            		// type 12 is a user mail folder and falls to the else branch with GENERIC use.
            		if (t > TYPE_MAX_DEFAULT_BOX && t != TYPE_USER_CREATED_MAIL) {
            			// For collections that are not one of the standard mail boxes, we create
            			// an EasCollection struct to track them instead
            			if (t == TYPE_CONTACTS) {
                        	// The account gets at most one contact set; if one exists, no new set
                        	// is made, but the folder is still hidden and renamed.
                        	EasContactSet c = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasContactSet.class));
                        	f.setInvisible(true);
                        	f.setName("[EAS Contacts]");
                        	if (c == null) {
                        		c = new EasContactSet();
                        		c.account.set(b, acct);
                            	c.setServerId(f.getServerId());
                            	c.save(b);
                            	collectionsAdded.add(c);
                        	}	
                        } else if (t == TYPE_CALENDAR) {
                        	EasCalendar c = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasCalendar.class));
                        	f.setInvisible(true);
                        	f.setName("[EAS Calendar]");
                        	if (c == null) {
                        		c = new EasCalendar();
                            	// Capitalises the first letter of the inferred domain, e.g.
                            	// "example.com" becomes "Example.com"; a null or empty domain
                            	// leaves the calendar name unset.
                            	String domain = AccountType.inferDomainFromEmailAddress(acct.getOriginalLogin());
                            	if (domain != null && domain.length() > 0) {
                            		if (domain.length() > 1)
                            			domain = domain.substring(0, 1).toUpperCase() + domain.substring(1);
                            		else
                            			domain = domain.toUpperCase();
                            		c.setName(domain);
                            	}
                        		c.account.set(b, acct);
                            	c.setServerId(f.getServerId());
                            	c.save(b);
                            	collectionsAdded.add(c);
                        	}	
                        } else if (t == TYPE_TASKS) {
                        	// Same pattern as contacts and calendar: at most one task set per
                        	// account, created only when none is found.
                        	EasTaskSet c = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasTaskSet.class));
                        	f.setInvisible(true);
                        	f.setName("[EAS Tasks]");
                        	if (c == null) {
                        		c = new EasTaskSet();
                        		c.account.set(b, acct);
                            	c.setServerId(f.getServerId());
                            	c.save(b);
                            	collectionsAdded.add(c);
                        	} 
                        }
            		} else {
	        			// Defaults for every mail folder; the inbox below overrides the sync type
	        			// with 1 and also gets sort index -3 and favourite status.
	        			f.setSyncType(3);
		        		f.setSyncFrequencyMins(30);
		                f.setInitialLoad(5000);
		                f.setAccount(acct, b);
		                if (t == TYPE_INBOX) {
		        			f.setSyncType(1);
		                	f.setSortIndex(-3);
		                	f.useFor(EmailFolder.Use.INBOX);
		                	f.setFavorite(true);
		                } else if (t == TYPE_DRAFTS) {
		                	f.useFor(EmailFolder.Use.DRAFTS);
		                } else if (t == TYPE_SENT) {
		                	f.useFor(EmailFolder.Use.SENT);
		                } else if (t == TYPE_DELETED) {
		                	f.useFor(EmailFolder.Use.TRASH);
		                } else {
		                	f.useFor(EmailFolder.Use.GENERIC);
		                }
	            	}
	                // Returns on the Add end tag, so the caller resumes right after this element.
	                return;
                }
            }

            type = xpp.next();
        } while (type != XmlPullParser.END_DOCUMENT);
       
        // Reaching the end of the document inside an element means the response was truncated.
        throw new XmlPullParserException("End of document reached");
    }
    
    /**
     * Each ServerId inside the Delete is looked up among the account's folders; unknown ids are
     * skipped silently, and found ones are deleted through the shared batch.
     */
    private void parseDelete(WbxmlParser xpp, Batch b) throws XmlPullParserException, IOException, ActiveRecordException {
    	int type = xpp.next();
            
        do {
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("ServerId")) {
                	String serverId = getTagValue(xpp, name);
                	EasFolder f = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasFolder.class).where("serverId = ?", serverId));
                	if (f != null) {
                		f.delete(b);
                    	// The log reads fields from the in-memory object, which are still there
                    	// after delete is queued.
                    	logger.info("EAS deleting folder " + f.getIdAsString() + " (server id: " + f.serverId + ")");
                	}
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                if (name.equals("Delete")) {
                	return;
                }
            }

            type = xpp.next();
        } while (type != XmlPullParser.END_DOCUMENT);
       
        throw new XmlPullParserException("End of document reached");
    }

    /**
     * f stays null until ServerId is seen, so a ParentId or DisplayName that comes before it is
     * read and dropped.
     */
    private void parseUpdate(WbxmlParser xpp, Batch b) throws XmlPullParserException, IOException, ActiveRecordException {
    	int type = xpp.next();
    	EasFolder f = null;
            
        do {
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("ServerId")) {
                	String serverId = getTagValue(xpp, name);
                	f = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasFolder.class).where("serverId = ?", serverId));
                	if (f != null) {
                    	logger.info("EAS updating folder " + f.getIdAsString() + " (server id: " + serverId + ")");
                	} else {
                    	// An update for an unknown server id creates the folder instead of
                    	// failing.
                    	logger.warning("EAS cant't find folder with server ID " + serverId + " to update, creating new one.");
                		f = new EasFolder();
                		f.serverId = serverId;
                		f.setAccount(acct, b);
                	}
                } else if (name.equals("ParentId")) {
                	if (f != null) {
                    	String parent = f.getParentId();
                    	String newParent = getTagValue(xpp, name);
                    	f.setParentId(newParent);
                    	// A folder is moved only when its parent really changes; if the new parent
                    	// is not found, only parentId is updated and the relinking pass in decode
                    	// attaches it later.
                    	if (!newParent.equals(parent)) {
                    		// Parent has changed, we need to move this folder into that parent
	                    	EasFolder pf = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasFolder.class).where("serverId = ?", newParent));
	                    	if (pf != null) {
	                    		pf.addChild(f, b);
	                    	}
	                    }
                	}
                } else if (name.equals("DisplayName")) {
                	String n = getTagValue(xpp, name);
                	if (f != null) {
	                	f.setName(n);
	                	f.setFolderName(n);
	                }
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                if (name.equals("Update")) {
                	// Saved once at the Update end tag, after all its fields are applied.
                	if (f != null)
                		f.save(b);
                	return;
                }
            }

            type = xpp.next();
        } while (type != XmlPullParser.END_DOCUMENT);
       
        throw new XmlPullParserException("End of document reached");
    }
    
    /**
     * Returns true if at least one Add, Delete or Update was seen, even when it changed no record,
     * such as an ignored Outbox add or a delete of an unknown id.
     */
    private boolean parseChanges(WbxmlParser xpp, Batch b) throws XmlPullParserException, IOException, ActiveRecordException {
    	int type = xpp.next();
    	boolean changes = false;
        
        do {
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("Add")) {
                	parseAdd(xpp, b);
                	changes = true;
                } else if (name.equals("Delete")) {
                	parseDelete(xpp, b);
                	changes = true;
                } else if (name.equals("Update")) {
                	parseUpdate(xpp, b);
                	changes = true;
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                if (name.equals("Changes")) {
                	return changes;
                }
            }

            type = xpp.next();
        } while (type != XmlPullParser.END_DOCUMENT);
       
        throw new XmlPullParserException("End of document reached");
    }

    /**
     * Returns the text when the next event is TEXT followed by this tag's end; if the element has
     * no text it returns null, having already consumed that non-text event; unlike
     * EasParser.getTagValue, it never returns "".
     */
    private String getTagValue(WbxmlParser xpp, String tag) throws XmlPullParserException, IOException {
    	int ev, eventType = xpp.next();
    	if (eventType == XmlPullParser.TEXT) {
    		String txt = xpp.getText();
    		ev = xpp.next();
    		if (ev == XmlPullParser.END_TAG && xpp.getName().equals(tag)) {
        		return txt;
        	}
    		// Text followed by anything other than the matching end tag is treated as malformed.
    		throw new XmlPullParserException("Incomplete tag: " + tag);
    	}
    	return null;
    }

    public boolean decode() throws ActiveRecordException, XmlPullParserException, IOException {
    	EasFolder f;
    	// Holds every record change made while parsing; it runs only at the end, so an exception
    	// during parsing leaves those changes unapplied.
    	Batch b = new Batch();
        WbxmlParser xpp = new WbxmlParser();
        EasParserUtilities.initParser(xpp);
        boolean changes = false;
               
        xpp.setInput(stream, null);
        int eventType = xpp.getEventType();
        
        do {
        	if (eventType == XmlPullParser.START_DOCUMENT) {
        		// no op
            	
            } else if (eventType == XmlPullParser.START_TAG) {
                String name = xpp.getName();
    			if (name.equals("Changes")) {
    				if (parseChanges(xpp, b))
    					changes = true;
    			} else if (name.equals("Status")) {
                	// "1" is logged at fine level and any other status as a warning; only "9"
                	// changes state.
                	String stat = getTagValue(xpp, name);
                	if (stat.equals("1"))
                		logger.fine("EAS folder sync status: " + stat);
                	else
                		logger.warning("EAS folder sync status: " + stat);
                	if (stat.equals("9")) {
                		// receiving this value means that we have an active folder sync that's broken/not recoverable, 
                		// so reset to folder sync key 0 (restart folder sync in other words)	
                		logger.warning("EAS invalid folder sync key, resetting to 0!");
                		// Setting changes to true makes the caller treat the sync as changed and
                		// forces the relinking pass below.
                		nextSyncKey = "0";
                		changes = true;
                	}
                } else if (name.equals("SyncKey")) {
                	nextSyncKey = getTagValue(xpp, name);
                }
            } 

            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        
        // Runs before the relinking pass so that the reload below sees the added, updated and
        // deleted folders.
        b.execute();
        
        // Attach each folder to its parent folder, or to the account when it is top level
        if (changes) {
	        Batch b2 = new Batch();
	        // Loads all of the account's folders once; the parent search below scans this same
	        // list for each folder, which is quadratic in the folder count.
	        List<EasFolder> folders = ActiveRecord.find(acct.getFolders().sqlAll(EasFolder.class));
	        for (EasFolder record : folders) {
	        	if (!(record instanceof EasFolder))
	        		continue;
	        	f = record;
	            // A null parent id or "0" marks a top-level folder, which is pushed onto the
	            // account's folder list.
	            if (f.getParentId() == null || f.getParentId().equals("0")) {
	            	acct.getFolders().push(b2, f);
	            	f.setTopLevel(true);
	            } else {
	            	EasFolder pf = null;
	            	String pid = f.getParentId();
	            	for (EasFolder record2 : folders) {
	            		if (!(record2 instanceof EasFolder))
	            			continue;
	                	EasFolder pf2 = record2;
	                	if (pf2.getServerId().equals(pid)) {
	                		pf = pf2;
	                		break;
	            		}
	            	}
	            	// If no folder has the parent's server id, the folder is not attached anywhere
	            	// in this pass but is still saved.
	            	if (pf != null)
	            		pf.addChild(f, b2);
	            }
	            f.save(b2);
	        }
	        b2.execute();
	        // Sorts only after b2 has run, so the order reflects the new links.
	        acct.sortFolders();
        }
        
        // Now, notify the listener of the collections that were added
    	for (EasCollection collection: collectionsAdded) {
    		// The listener is called even when no changes were found, and onFolderListChanged is
    		// always called.
    		listener.onCollectionAdded(collection);
    	}
    	collectionsAdded.clear();
        listener.onFolderListChanged();
        // True if any change element was parsed or the server returned status 9.
        return changes;
    }
}
