/*
 * Keeps Google calendars and their events in step between an account's local folders and the
 * Google calendar feeds. setup logs in and then runs getCalendarList, which adds, renames and
 * deletes local calendars to match the remote list. The inherited sync loop then calls
 * fetchChanges for each calendar, which pages through that calendar's feed (URLs built by getFeed)
 * into a parser. It then calls sendChanges, which pushes local edits through updateCalendarEvent
 * or addCalendarEvent and local deletions through deleteCalendarEvent. calendarAccount is set in
 * setup and used by every transport call, so setup must run first; numCalendars,
 * numCalendarsFetched and hasNewContent carry state across the per-calendar fetchChanges calls.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.ParseException;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.GoogleCalendar;
import com.belraria.pim.GoogleEvent;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.transports.GDataTransport;
import com.belraria.pimsync.transports.GoogleCalendarAddUpdateParser;
import com.belraria.pimsync.transports.GoogleCalendarListParser;
import com.belraria.pimsync.transports.GoogleCalendarParser;
import com.belraria.service.login.LoginResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class GoogleCalendarSyncService extends GoogleSyncService2 implements CalendarSyncService {
    /**
     * Service name passed to GDataTransport.login when this account logs in.
     */
    private final static String SERVICE = "cl";
    private final static ServiceLogger logger = PIMSyncService.instanceLogger;

    /**
     * Page size requested from the event feed; fetchChanges also advances syncIndex by this amount
     * after each page.
     */
    private static final int MAX_EVENTS_PER_PAGE = 25;
    /**
     * Set by setup and used for authentication by every GDataTransport request in this class.
     */
    private Account calendarAccount;
    /**
     * Set to the size of the remote calendar list by getCalendarList and compared with
     * numCalendarsFetched to spot the last fetchChanges call of a round; both counters are reset
     * when the list is fetched.
     */
    private int numCalendars = 0;
    private int numCalendarsFetched = 0;
    /**
     * Becomes true when a fetched calendar's parser reports table changes, and is cleared once the
     * refresh notification for GoogleEvent has been sent.
     */
    private boolean hasNewContent = false;
    /**
     * Deletes given calendar event
     *
     * @param editUrl
     */
    private boolean deleteCalendarEvent(final String editUrl) {
        try {
            // A successful delete is any call that throws no IOException; failures are logged and
            // reported as false, and the local record is not touched either way.
            GDataTransport.delete(calendarAccount, new URL(editUrl));
            return true;
        } catch (final IOException e) {
        	logger.warning("", e);
            return false;
        }
    }

    /**
     * Adds a new calendar event
     * @param calendar
     * @param newEvent
     */
    private boolean addCalendarEvent(final GoogleCalendar calendar, final GoogleEvent newEvent) throws IOException,
        ActiveRecordException, MalformedURLException, ParseException {
    	logger.warning("Adding Google Calendar Event:"+ newEvent.getId());
    	
        // The event is serialized to Atom XML and POSTed to the calendar's feed URL, which is held
        // in calendar.uid.
        String data = newEvent.toXml();
        
        URL calendarUrl = new URL(calendar.uid);
        HttpURLConnection httpClient = GDataTransport.getHttpPostClient(calendarAccount,calendarUrl,"POST",data,"application/atom+xml");
        httpClient.connect();
        int result = httpClient.getResponseCode();
        // Both 200 and 201 count as success; any other status is only printed and the event is not
        // saved.
        if(result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_CREATED)
        {
        	
        	InputStream ent = httpClient.getInputStream();
	        GoogleCalendarAddUpdateParser parser = new GoogleCalendarAddUpdateParser();
	        // The response entry carries the server-assigned id and edit URL, which are stored on
	        // the event so later updates and deletes can address it.
	        parser.parse(ent);
	        newEvent.setEventId(parser.id);
	        newEvent.setEventEditURL(parser.editURL);
	        // Marking the save as a sync change lets sendChanges skip the change event this save
	        // produces instead of sending it back to the server.
	        newEvent.setSyncChange(true);
	        Boolean needEnable  = false;
	        // Notifications are switched off around the save and switched back on only if they
	        // were on before, so an already-disabled state is left as it was.
	        if(Database.areNotificationsEnabled())
	        {
	        	Database.setNotificationsEnabled(false);
	        	needEnable = true;
	        }
	        newEvent.save();
	        if(true==needEnable)
	        	Database.setNotificationsEnabled(true);
        }
        else
        {
        	System.err.println("Failed to add calendar event: "+result+"("+httpClient.getResponseMessage()+")");
        }
        
        return false;
    }

    private String getFeed(final GoogleCalendar calendar, String lastSyncKey, String lastSyncDate)
    {
    	StringBuffer buffer = new StringBuffer();
    	// A '+' in a timestamp offset such as "+05:30" would be read as a space in a query string,
    	// so it is percent-encoded as %2B in both values.
    	if(lastSyncKey != null && lastSyncKey.contains("+"))
    	{
    		lastSyncKey = lastSyncKey.replace("+", "%2B");
    	}
    	if(lastSyncDate != null && lastSyncDate.contains("+"))
    	{
    		lastSyncDate = lastSyncDate.replace("+", "%2B");
    	}
    	
		// syncIndex is 1-based: fetchChanges sets it to 1 and adds the page size after each page,
		// giving start-index 1, 26, 51 and so on.
		int start_index = calendar.syncIndex;
		
		// On a first sync lastSyncKey holds a date three months back and filters by event start;
		// later syncs filter by update time, e.g.
		// "<uid>?updated-min=<key>&max-results=25&start-index=1".
		String min_arg = (calendar.firstSync) ? "start-min" : "updated-min";
		buffer.append(calendar.uid + "?" + min_arg + "="+ lastSyncKey +"&max-results="+ MAX_EVENTS_PER_PAGE + "&start-index="+ start_index);
    	// updated-max is added only on incremental syncs once the first page has supplied the
    	// server date, so every later page is capped at that same moment.
    	if ((lastSyncDate != null) && (!calendar.firstSync))
        {
    		buffer.append("&updated-max=" + lastSyncDate);
        }
    	
    	return buffer.toString();
    }
    /**
     * Updates given calendar event
     * @param calendar
     * @param newEvent
     */
    private boolean updateCalendarEvent(final GoogleCalendar calendar, final GoogleEvent newEvent) throws IOException,
        ActiveRecordException, ParseException {
        //first check if we have a valid event id...
    	//if so, do an update...
    	if(newEvent.getEventId()==null || newEvent.getEventId().length()<=0)
    	{
    				// An event without an event id has never been uploaded, so it is added instead
    				// of updated; if its parent has no guid the event is left alone and false is
    				// returned.
    				GoogleEvent parent = (GoogleEvent) newEvent.parent.get();
    				if(parent!=null && parent.guid == null)
    				{
    					return false;
    				}
    				
    				// The event is posted first and then each of its children, one POST per child.
    				addCalendarEvent(calendar,newEvent);
    	    		List<CalendarEvent> childEvents = newEvent.children.getAll();
    	    		if(!childEvents.isEmpty())
    	    		{
    	    				 for(CalendarEvent child : childEvents)
    	    				 {
    	    					 addCalendarEvent(calendar,(GoogleEvent)child);
    	    				 }
    	    		}
            return true;
        }
        
       	String data = newEvent.toXml();
       	InputStream entryResult;
       	//the editURL is from the GoogleEvent now
       	if(newEvent.editUrl!=null)
       	{
       		// An existing event is changed through its stored edit URL; without an edit URL
       		// nothing is sent.
       		URL updateURL = new URL(newEvent.editUrl);
       		//use update URL...
       		entryResult = GDataTransport.updateAtomData(calendarAccount, updateURL, data);
       	}
       	else
       	{
       		return false;
       	}
	        
       	// A null result from updateAtomData means no usable response, so the local record is left
       	// unchanged.
       	if (null == entryResult)
       	{
       		return false;
       	}
       	logger.warning("Updating google calendar event:"+ newEvent.getId());
       	
	        GoogleCalendarAddUpdateParser parser = new GoogleCalendarAddUpdateParser();
	        parser.parse(entryResult);

	        // The edit URL returned by the server replaces the stored one so the next update or
	        // delete uses the current address.
	        newEvent.setEventEditURL(parser.editURL);
	        newEvent.setEventId(parser.id);
	        newEvent.setSyncChange(true);
	        Boolean needEnable  = false;
	        if(Database.areNotificationsEnabled())
	        {
	        	Database.setNotificationsEnabled(false);
	        	needEnable = true;
	        }
	        newEvent.save();
	        if(true==needEnable)
	        Database.setNotificationsEnabled(true);

	        return false;
    }

    /**
     * Reconciles local calendars with the remote list: unknown remote calendars are added, names
     * that differ are copied over, and local calendars whose uid is absent remotely are deleted.
     * Counters are reset first, so after a failed request numCalendars stays 0 and the local
     * calendars are left untouched.
     */
    private void getCalendarList() throws IOException, ParseException, ActiveRecordException {
        List<GoogleCalendar> remoteCalendars = new ArrayList<GoogleCalendar>();
        numCalendars = 0;
        numCalendarsFetched = 0;
        // The list URL can be overridden with the system property google.calendar.url.
        HttpURLConnection client = GDataTransport.getHttpClient(calendarAccount, new URL(
                System.getProperty("google.calendar.url", "https://www.google.com/calendar/feeds/default/allcalendars/full")));
        client.setInstanceFollowRedirects(true);
        if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
        	logger.warning("Failed to get list of calendars from Google, HTTP response: " + client.getResponseCode() +
                    " (" + client.getResponseMessage() + ")");
        } else {
        	logger.warning("Got Google CalendarList");

            InputStream ent = client.getInputStream();
            GoogleCalendarListParser feedparser = new GoogleCalendarListParser(remoteCalendars);
            feedparser.parse(ent);

            Association.Many<ActiveRecordFolder> calFolder = calendarAccount.getFolder();
        
            for (GoogleCalendar remoteCalendar : remoteCalendars) {
        	
            	// Calendars are matched by uid only, so a remote calendar is pushed into the
            	// folder just once.
            	if(ActiveRecord.findFirst(calFolder.sqlAll(GoogleCalendar.class).where("uid = ?", remoteCalendar.uid)) == null) 
                {
            		calFolder.push(remoteCalendar);
            		logger.warning("Adding Google calendar:");
                }
            }
            // This count decides when fetchChanges sends its refresh notification.
            numCalendars = remoteCalendars.size();
            // The re-query also returns the calendars pushed above, so they take part in the
            // rename and removal pass.
            List<GoogleCalendar> existingLocalCals = ActiveRecord.find(calFolder.sqlAll(GoogleCalendar.class));
            Boolean calExists = false;

            for (GoogleCalendar  loccal: existingLocalCals) {
            	for (GoogleCalendar remoteCal : remoteCalendars) {
            		if(remoteCal.uid.equals(loccal.uid))
            		{
            			calExists = true;
            			if(!remoteCal.name.equals(loccal.name))
            			{
            				// Renames and deletions are flagged as sync changes so they are
            				// treated as coming from the server.
            				loccal.setSyncChange(true);
            				loccal.setName(remoteCal.name);
            				// Only the name column is written.
            				loccal.update(new String[]
            				    {"name"});
            			}
            			break;
            		}
            	}
            	if(!calExists)
            	{
            		logger.warning("Removing Google calendar:"+loccal.uid);
            		loccal.setSyncChange(true);
            		loccal.delete();
            	}
            	else
            	{
            		// The flag is reset after each matched calendar so the next local calendar
            		// starts from false.
            		calExists = false;
            	}
            }
        }
        
        // notify any changes in list of calendars
        Database.notifyClassRefreshEvent(Calendar.class);

    }
    
    public Class<? extends Calendar> getCalendarClass() {
        return GoogleCalendar.class;
    }

    public Class<? extends CalendarEvent> getCalendarEventClass() {
        return GoogleEvent.class;
    }

    @Override
    protected Class<? extends ActiveRecordBase> getSyncObjectClass() {
        return GoogleEvent.class;
    }

    @Override
    protected List<? extends ActiveRecordFolder> getFolders() throws ActiveRecordException {
        // Each of the account's calendars is one folder for the inherited sync loop.
        return ActiveRecord.find(calendarAccount.getFolder().sqlAll(GoogleCalendar.class));
    }

    @Override
    protected boolean setup(Account account) throws IOException, ActiveRecordException, ParseException, LoginException {
        calendarAccount = account;
        Boolean success = false;
        
        if (account.getLogin() == null || account.getPassword() == null) {
        	logger.warning("Failed to sync Google calendar because login or password is null.");
        	throw new LoginException();
        }
        
        
        LoginResult loginResult = GDataTransport.login(calendarAccount, SERVICE, account.getPassword());
        if (loginResult.isSuccess()) {
            getCalendarList();
            success = true;
        } else {
        	logger.warning("Failed to sync Google calendars for account " + account.getId() + " because login failed.");
            // Only this error message is treated as bad credentials and thrown; other login
            // failures return false and the inherited sync skips the folders.
            if ("AcctMgr_Bad_Authentication".equals(loginResult.getErrorMessage()))
            {
            	throw new LoginException();
            }
        }
        return success;
    }

    /**
     * Collects the stored edit URLs of locally deleted events of calendar c that were not server
     * changes and have an edit URL; fetchChanges hands this list to GoogleCalendarParser.
     */
    private List<String> getEditURLs(final List<SyncEvent.Record> events, final SyncSession session, final GoogleCalendar c)
        throws ActiveRecordException {
        final List<String> urls = new ArrayList<String>();

        for (SyncEvent.Record e : events) {
            if (e.isSyncChange()) {
                continue;
            }
            //check the status of Event
            Attribute editUrlAttribute = new Attribute("editUrl", String.class);
            Attribute calIdAttr = new Attribute(CalendarEvent.calendarRelationship.getForeignKeyColumnName(), Long.class);
            if (e.getType() == SyncEvent.Type.DELETED) {
                // readFields fills the two attributes from the deleted record; if it returns false
                // the event is skipped.
                if (session.readFields(GoogleEvent.class, e, Arrays.asList(editUrlAttribute, calIdAttr))) {
                    Long calId = (Long) calIdAttr.getValue();
                    if (calId == null || c.getId() != calId)
                    {
                    	continue;
                    }
                    String editUrl = (String) editUrlAttribute.getValue();
                    if (editUrl == null) 
                    {
                    	continue;
                    }
                    urls.add(editUrl);
                }
            }
        }

        return urls;
    }

    @Override
    protected String fetchChanges(final ActiveRecordFolder folder, String lastSyncKey, final SyncSession syncSession,
        final List<SyncEvent.Record> events) throws IOException, ActiveRecordException, Exception {
    	// Counted before any request, so a failed fetch still counts toward reaching numCalendars.
    	numCalendarsFetched++;
    	String lastSyncDate, newLastSyncKey = null;
        GoogleCalendarParser parser = null;
        Boolean errorFromGoogleServer = false;
        InputStream ent = null;
        HttpURLConnection client;
        URL calendarUrl;
        GoogleCalendar calendar = (GoogleCalendar) folder;
        //init index
        calendar.syncIndex = 1;
        
        logger.warning("Fetching changes for calendar:"+ calendar.getId());

        lastSyncDate = null;

        // With no stored sync key, the fetch covers events starting from three months before now
        // and is marked as a first sync.
        if (lastSyncKey == null) {
        	lastSyncKey = new DateTime().minusMonths(3).toString(ISODateTimeFormat.dateTimeNoMillis());
        	calendar.firstSync = true;
        }
        else
        {
        	calendar.firstSync = false;
        }
        
        // Paging continues while the next start index is within totalResults: with 60 results the
        // pages start at 1, 26 and 51, after which syncIndex is 76 and the loop stops.
        do
        {
        	
        	calendarUrl = new URL(getFeed(calendar, lastSyncKey, lastSyncDate));
        	
        	client = GDataTransport.getHttpClient(calendarAccount,calendarUrl);

        	client.setInstanceFollowRedirects(true);
        
        	if(client.getResponseCode() == HttpURLConnection.HTTP_OK)
        	{
        		logger.warning("Downloaded next batch of "+ MAX_EVENTS_PER_PAGE+".Start Index:"+calendar.syncIndex);
        		ent = client.getInputStream();
        		// A new parser is made for each page, and the deleted-event edit URLs are gathered
        		// again for each one.
        		parser = new GoogleCalendarParser(calendar,this.getEditURLs(events, syncSession,calendar));
        		parser.parse(ent);

        		//now we only know the getdate after a fetch so can't possibly know
        		//if there are no results. We have to fetch atleast once..
        		if (lastSyncDate == null) {
        			// The HTTP Date header of the first successful page becomes both the
        			// updated-max cap for later pages and the next sync key.
        			lastSyncDate = new DateTime(client.getDate()).toString(ISODateTimeFormat.dateTimeNoMillis());
        		}
        		calendar.syncIndex += MAX_EVENTS_PER_PAGE;
        	}
        	else
        	{
        		// Any non-200 page stops paging and prevents the sync key from advancing.
        		errorFromGoogleServer = true;
        		logger.warning("error in fetching !!!");
        		logger.warning("client Response Code:"+client.getResponseCode());
        		break;
        	}
        
        } while (parser != null && calendar.syncIndex <= parser.totalResults);
     
        // Only the parser of the last page fetched is checked for table changes.
        if(parser!=null && parser.tableChanged)
        	hasNewContent = true;
        // The GoogleEvent refresh is sent once, on the call that reaches the calendar count and
        // only if some calendar changed.
        if(numCalendarsFetched>=numCalendars && hasNewContent) {
        	//do a clean up
        	hasNewContent = false;
            Database.notifyClassRefreshEvent(GoogleEvent.class);
        }
        // After an error, or when no page succeeded, the old key is returned so the next sync
        // starts again from the same point.
        if(lastSyncDate != null && !errorFromGoogleServer)
        		newLastSyncKey = lastSyncDate;
        else
        	newLastSyncKey = lastSyncKey;
        return newLastSyncKey;
    }

    @Override
    protected void sendChanges(final ActiveRecordFolder folder, final SyncSession session, final List<SyncEvent.Record> events)
        throws IOException, ActiveRecordException, Exception
    {
    	GoogleCalendar cal = (GoogleCalendar) folder;
    	for (SyncEvent.Record event : events)
    	{
    		// Changes written by the sync itself are skipped so server data is not sent back to
    		// the server.
    		if (event.isSyncChange()) {
    			logger.finer(event.getType()+": "+event.getId()+" - Last change was a server change, discard");
    			// last change was a sync change, so skip it
    			continue;
    		}

    		logger.warning(event.getType()+": "+event.getId());

    		if (event.getType() == SyncEvent.Type.CHANGED) {
    			
    			// added or modified, all are handled the same way
    			GoogleEvent existingEvent = null;
    			try {
					// The lookup is limited to this calendar, so changes to events of other
					// calendars, or to events that no longer exist, are skipped.
					existingEvent = ActiveRecord.findFirst(Sql.all(GoogleEvent.class).where(Sql.whereIs(GoogleEvent.calendarRelationship, cal.getId()) + " AND id = ?", event.getId()));
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				}

    			if (existingEvent == null) {
    				continue;
    			}

    			if (logger.isFinerLoggable) {
    				logger.finer("_mod_num: "+event.getModNum()+", _flags: "+event.getFlags());
    			}

    			logger.info("updating calendar event, id=" + event.getId());
    			// Uploads a new event or updates an existing one, depending on whether it has an
    			// event id.
    			updateCalendarEvent(cal, existingEvent);
    			
    		} else
            {
                // deleted, read the edit URL so we can identify which event to delete
                //check this is the right event
                Attribute editUrlAttribute = new Attribute("editUrl", String.class);
                Attribute calIdAttr = new Attribute(CalendarEvent.calendarRelationship.getForeignKeyColumnName(), Long.class);
                // Deleted records can no longer be loaded, so their edit URL and calendar id are
                // read from the session.
                if (session.readFields(GoogleEvent.class, event, Arrays.asList(editUrlAttribute, calIdAttr))) {
                    String editUrl = (String) editUrlAttribute.getValue();
                    if(editUrl == null)
                    {
                    	logger.info("editURl is null, This event was never synced to server, skipping");
                    	continue;
                    }
                    Long calId = (Long) calIdAttr.getValue();
                    if (calId == null) {
                    	logger.info("found calendar event deleted event with NO calendar at all, skipping");
                        continue;
                    }
                    // The deletion is sent only if the event had been uploaded, its calendar still
                    // exists and it is this calendar.
                    Calendar calOfDeletedRecord = ActiveRecord.findById(Calendar.class, calId);
                    if (calOfDeletedRecord == null) {
                    	logger.info("found calendar event deleted event with no valid calendar, skipping");
                        continue;
                    }
                    if (cal.getId() != calId) {
                    	logger.info("got deleted event but it's for a different calendar, skipping");
                    	continue;
                    }
                    
                    logger.info("deleting calendar event, id=" + event.getId());
                    // A failed delete is only logged; the loop carries on with the next event.
                    deleteCalendarEvent(editUrl);
                }
            }
        }       
    }
}
