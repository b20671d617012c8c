/*
 * Keeps a local task collection in step with an Exchange ActiveSync server. serializeItem writes
 * one local task as WBXML ApplicationData, while parseAdd, parseChange and parseDelete read server
 * commands and create, update or delete local EasTask rows matched by their remote id. parseTask
 * fills a task from the ApplicationData elements and keeps the fields it does not model in a
 * "name=value;" string, which serializeItem later replays through nextExtra. Adds and changes
 * queue their writes in a Batch that runs when the command's closing tag is reached, while deletes
 * are written at once.
 */
package com.belraria.mail.eas;

import com.belraria.mail.MailLogger;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.eas.EasParserUtilities;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.RemoteTask;
import com.belraria.pim.TaskSet;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EasTaskSet extends TaskSet implements EasCollection {
    private static final long serialVersionUID = 1L;
    /**
     * Server-side collection id, loaded from the serverId column when built from a ResultSet.
     */
    String serverId;
    
    // Zone used when parsing dates that Exchange sends in UTC
    static SimpleTimeZone gmtTimeZone = new SimpleTimeZone(0, "GMT");
    protected static final MailLogger logger = MailLogger.getLogger();
 
    public EasTaskSet() {
        super();
    }

    /**
     * The ResultSet must already be on a row; TaskSet reads its own columns before serverId is
     * read here.
     */
    public EasTaskSet(ResultSet rs) throws SQLException {
        super(rs);
        serverId = rs.getString("serverId");
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCollectionName() {
        return "Tasks";
    }

    public void setSyncListener(SyncListener listener) {}

    /**
     * A null value writes nothing, so unset task fields are left out of the request rather than
     * sent empty.
     */
    void updateField(WbxmlSerializer s, String tag, String val) throws IOException {
        if (val != null) {
        	s.wbxText(tag, val);
        }
    }

    public void serializeItem(EasItem item, WbxmlSerializer s, Double asVersion)
    throws XmlPullParserException, IOException, ActiveRecordException {
        EasTask task = (EasTask)item;
        String id = task.getRemoteTaskId();
        // A task the server has not yet given an id is sent with a ClientId. If none is stored,
        // the current time in milliseconds becomes the id and is saved to the clientId column, so
        // later serializations send the same value.
        if (id == null) {
	        id = task.getClientId();
	        if (id == null || id.length() <= 0) {
	        	id = Long.valueOf(System.currentTimeMillis()).toString();
	            task.setClientId(id);
	            task.update(new String[] {"clientId"});
	        }
        	s.wbxText("ClientId", id);
        } else {
            s.wbxText("ServerId", id);
        }
		s.wbxStart("ApplicationData");
        String note = task.getNotes();
        if (note != null) {
        	// Protocols below 12.0 take the notes as a plain TaskBody. From 12.0 on they go in a
        	// Body element with Type 1 and the text in Data.
        	if (asVersion < 12.0) {
                updateField(s, "TaskBody", note);
        	} else {
        		s.wbxStart("Body")
        		 .wbxText("Type", "1")
        		 .wbxText("Data", note)
        		 .wbxEnd("Body");
        	}
        }
        updateField(s, "TaskSubject", task.getSubject());
        int p = task.getPriority();
        updateField(s, "TaskImportance", (p==1)?"2":(p==2)?"1":"0");
        Long d = task.getDueDate();
        if (d != null) {
        	// The due date is sent in both UTC and local form, but parseTask only reads the UTC
        	// one back.
        	String utcdate = EasParser.longToEASDateTimeUTC(d);
        	String date = EasParser.longToEASDateTimeLocal(d);
            updateField(s, "TaskUTCDueDate", utcdate);
            updateField(s, "TaskDueDate", date);
        }
        updateField(s, "Complete", task.isCompleted() ? "1" : "0");
        if (task.isCompleted()) {
        	String date = EasParser.longToEASDateTimeLocal(task.getCompletedDate());
        	updateField(s, "DateCompleted", date);
        }
        // Replays the stored extras in order. For example,
        // "ReminderSet=1;Categories=;Category=Work;" writes ReminderSet and then a Categories
        // element that wraps Category Work.
        if (task.getExtraCrap() != null) {
        	String[] pair;
        	StringBuffer extra = new StringBuffer(task.getExtraCrap());
        	while ((pair = nextExtra(extra)) != null) {
        		if ("Categories".equals(pair[0])) {
        			s.wbxStart("Categories");
                    while ((pair = nextExtra(extra)) != null && "Category".equals(pair[0])) {
                    	updateField(s, pair[0], pair[1]);
                    }
        			s.wbxEnd("Categories");
        			if (pair == null) {
        				break;
        			}
        		}
        		updateField(s, pair[0], pair[1]);
        	}
        }
		s.wbxEnd("ApplicationData");
    }

    /**
     * Reads one Add command up to its closing Add tag. The batch runs only there, so if the
     * document ends first nothing queued is written.
     */
    public void parseAdd(WbxmlParser xpp)
    throws ActiveRecordException, IOException, XmlPullParserException {
        int eventType = xpp.next();
        Batch b = new Batch();
        EasTask task = new EasTask();

        do {
            if (eventType == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if (tag.equals("ServerId")) {
                String id = EasParser.getTagValue(xpp, tag);
                EasTask preExisting = ActiveRecord.findFirst(
                		getAssociation().sqlAll(EasTask.class)
                		.where("remoteTasksId = ?", new Object[] {
                				id
                		})
                );
                // If a local task already holds this server id, it is deleted in the same batch,
                // so the add replaces it instead of leaving a duplicate.
                if (preExisting != null) {
        			preExisting.setSyncChange(true);
        			preExisting.delete(b);
                }
                logger.info("EAS adding task with server id: " + id);
        		task.setRemoteTaskId(id);
            } else if (tag.equals("ApplicationData")) {
                parseTask(task, xpp, false, b);
            }
            } else if ((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("Add"))) {
            b.execute();
    		return;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);        
    }

    /**
     * Example: "2009-03-05T14:30:00" gives year 2009, month index 2 (Calendar months start at 0),
     * day 5, and 14:30:00. With local false the fields are taken as GMT; otherwise the default
     * zone is used.
     */
    protected long parseDate2(String date, boolean local) {
    	// Fixed positions of an EAS date such as yyyy-MM-ddTHH:mm:ss
		int year =  (((date.charAt(0) - 0x30)*1000) +
		 ((date.charAt(1) - 0x30)*100 ) +
		 ((date.charAt(2) - 0x30)*10) +
		 (date.charAt(3) - 0x30) );
		int month = ((date.charAt(5) - 0x30)*10) +
		 (date.charAt(6) - 0x30) - 1;
		int day = ((date.charAt(8) - 0x30)*10) +
		 (date.charAt(9) - 0x30);
		int hour = ((date.charAt(11) - 0x30)*10) +
		 (date.charAt(12) - 0x30);
		int minute = ((date.charAt(14) - 0x30)*10) +
		 (date.charAt(15) - 0x30);
		int second = ((date.charAt(17) - 0x30)*10) +
		 (date.charAt(18) - 0x30);
        GregorianCalendar c = new GregorianCalendar();
        c.set(year, month, day, hour, minute, second);
        if (!local) {
        	c.setTimeZone(gmtTimeZone);
        }
		return c.getTimeInMillis();
	}

    /**
     * Walks the children of ApplicationData until its end tag. It then stores the extras, marks
     * the task as a sync change, and queues it in the batch: a new task through the association's
     * push, or an existing one through save.
     */
    private void parseTask(EasTask task, WbxmlParser xpp, boolean change, Batch b)
            throws ActiveRecordException, IOException, XmlPullParserException {
		boolean setUTCDueDate = false;
        int eventType = xpp.next();
        StringBuffer extra = new StringBuffer();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("TaskSubject")) {
                	task.setSubject(EasParser.getTagValue(xpp, tag));
	            } else if (tag.equals("Body") || tag.equals("TaskBody")) {
	            	String str = EasParser.getTagValue(xpp, tag);
	            	// When getTagValue gives null, the body is read with parseBody12 instead, as
	            	// it is for the nested 12.0 Body form.
	            	if (str == null) {
	            		str = EasParser.parseBody12(xpp);
	            	}
	            	task.setNotes(str);
	            } else if (tag.equals("Complete")) {
	            	task.setCompleted((EasParser.getTagValue(xpp, tag)).equals("1"));
	            } else if (tag.equals("DateCompleted")) {
	            	task.setCompletedDate(parseDate2(EasParser.getTagValue(xpp, tag), true));
	            } else if (tag.equals("ReminderTime")) {
	            	task.setReminder(parseDate2(EasParser.getTagValue(xpp, tag), true));
	            } else if (tag.equals("TaskImportance")) {
	            	String val = EasParser.getTagValue(xpp, tag);
	            	// Importance "0" maps to priority 3, "1" maps to 2, and any other value maps
	            	// to 1.
	            	task.setPriority((val.equals("0"))?3:(val.equals("1"))?2:1);
	            } else if (tag.equals("TaskUTCDueDate")) {
	            	setUTCDueDate = true;
	            	task.setDueDate(parseDate2(EasParser.getTagValue(xpp, tag), false));
	            } else if (tag.equals("TaskDueDate")) {
	            	// Only read to move the parser past the element; the due date comes from
	            	// TaskUTCDueDate.
	            	EasParser.getTagValue(xpp, tag);
	            } else if (tag.equals("TasksSensitivity") ||
	            		tag.equals("ReminderSet") ||
	            		tag.equals("TaskUTCStartDate") ||
	            		tag.equals("StartDate")) {
	            	// These fields are kept as raw text in the extras so that serializeItem can
	            	// send them back unchanged.
	            	addExtra(extra, tag, EasParser.getTagValue(xpp, tag));
	            } else if (tag.equals("Categories")) {
        			// An empty Categories marker comes first, then one entry per Category up to
        			// the closing Categories tag. For example, two categories give
        			// "Categories=;Category=A;Category=B;".
        			addExtra(extra, "Categories", "");
	            	while ((eventType != XmlPullParser.END_TAG) ||
	            			!(xpp.getName()).equals("Categories")) {
            			eventType = xpp.next();
            			if (eventType == XmlPullParser.START_TAG) {
            				addExtra(extra, "Category", EasParser.getTagValue(xpp, "Category"));
            			}
	            	}
	            }
            } else if ((eventType == XmlPullParser.END_TAG) &&
            (xpp.getName().equals("ApplicationData"))) {
        		task.setExtraCrap(extra.toString());
        		task.setSyncChange(true);
        		if (!change) {
        			getAssociation().push(b, task);
        		} else {
        			task.save(b);
        		}
        		break;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
		// If no TaskUTCDueDate arrived, the due date is cleared. A change without that element
		// therefore removes any existing due date.
		if (!setUTCDueDate) {
			task.setDueDate(null);
		}
    }

    /**
     * Values are URL-encoded so that a ';' or '=' inside them cannot split an entry.
     */
    private void addExtra(StringBuffer extra, String tag, String val) {
    	extra.append(tag + "=" + URLEncoder.encode(val) + ";");
    }

    /**
     * Removes the first entry from the buffer and returns it as a name and a decoded value, or
     * null once no ';' is left. An entry with an empty value, such as "Categories=", gives a
     * one-element array, because split drops trailing empty strings.
     */
    private String[] nextExtra(StringBuffer extra) {
    	int idx = extra.indexOf(";");
    	if (idx == -1) {
    		return null;
    	}
    	String next = extra.substring(0, idx);
    	extra.delete(0, idx + 1);
		String[] r = next.split("=");
		if (r.length == 2) {
			r[1] = URLDecoder.decode(r[1]);
		}
		return r;
    }

    /**
     * Finds the local task by ServerId. ApplicationData is applied only when a match was found;
     * otherwise the change is skipped. The queued saves run at the closing Change tag.
     */
    public void parseChange(WbxmlParser xpp, String cmd)
    throws ActiveRecordException, IOException, XmlPullParserException {
        int eventType = xpp.next();
        Batch b = new Batch();
        EasTask c = null;

        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("ServerId")) {
                	String id = EasParser.getTagValue(xpp, tag);
                	c = ActiveRecord.findFirst(
                			getAssociation().sqlAll(EasTask.class)
                			.where("remoteTasksId = ?", new Object[] {
                					id
                			})
                	);
                	logger.info("EAS updating task with server id: " + id);
                } else if (tag.equals("ApplicationData") && (c != null)) {
                    parseTask(c, xpp, true, b);
                }
            } else if (eventType == XmlPullParser.END_TAG &&
            (xpp.getName()).equals("Change")) {
            b.execute();
        	return;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);        
    }

	public void parseResponses(WbxmlParser xpp) throws ActiveRecordException, XmlPullParserException,IOException {
        EasCollectionCommon.parseResponses(xpp, this);
	}

    /**
     * Each matching task is deleted at once, with no batch. Parsing stops at the end tag named by
     * cmd.
     */
    public void parseDelete(WbxmlParser xpp, String cmd)
    throws IOException, XmlPullParserException, ActiveRecordException {
        int eventType = xpp.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("ServerId")) {
                    String id = EasParser.getTagValue(xpp, tag);
                     EasTask c = ActiveRecord.findFirst(
                    		 getAssociation().sqlAll(EasTask.class)
                    		 .where("remoteTasksId = ?", new Object[] {
                    				 id	
                    		 })
                    );
                    if (c!= null) {
                    	logger.info("EAS deleting task with server id: " + id);
                        c.setSyncChange(true);
                        c.delete();
                        
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG &&
            (xpp.getName()).equals(cmd)) {
            return;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    public void purgeLocalChanges() throws ActiveRecordException {
    }

	public Class<? extends ActiveRecordBase> getItemClass() {
		return EasTask.class;
	}

	public String getItemClassName() {
		return "EasTask";
	}

	/**
	 * This is the column that the remoteTasksId lookups in this class query.
	 */
	public String getItemClassRemoteIdField() {
		return "remoteTasksId";
	}

	@Override
	public Association.Many<RemoteTask> getAssociation() {
		return super.getAssociation();
	}

	public RemoteTask newTask() throws ActiveRecordException {
		return (RemoteTask) tasks.build(EasTask.class);
	}

	public boolean hasLocalChangesPending(SyncSession session)
			throws ActiveRecordException {
        return EasCollectionCommon.hasLocalChangesPending(this, session);
	}

	public long serializeLocalChanges(WbxmlSerializer s, Double protocolVersion, SyncSession session)
    throws ActiveRecordException, IOException, XmlPullParserException {
		// Selects WBXML tag table 9 before the shared routine writes this collection's changes.
		EasParserUtilities.addTagTableS(s, 9);
		return EasCollectionCommon.serializeLocalChanges(this, s, protocolVersion, session);
	}

	public Relationship<? extends ActiveRecordBase> getItemRelationship() {
		return RemoteTask.taskSetRelationship;
	}

	public Class<? extends ActiveRecordBase> getCollectionClass() {
		return EasTaskSet.class;
	}
}
