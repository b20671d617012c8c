/*
 * Serves calendar requests over the service bus: it reads and writes events, calendars,
 * preferences and attendees through ActiveRecord, and answers event and busy-day range queries
 * from a CalendarCache. init registers sub-categories and four database observers. Their callbacks
 * (eventTableChanged, calendarTableChanged, calendarPrefsChanged, accountTableChanged) clear the
 * cache and re-run each stored subscription request so subscribers get a fresh answer.
 * Subscriptions sit in per-method lists that addSubscriber fills and cancelMessage empties. Event
 * creates and changes also schedule or remove reminder tasks with a task-scheduler service, and
 * edits to account-backed events queue a delayed sync for that account.
 */
package com.belraria.calendar;

import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.IcalObject;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;
import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.EasTimezone;
import com.belraria.pim.LocalCalendar;
import com.belraria.pim.VTimezone;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarService extends LunaARService {

    /**
     * Each list holds the open requests that asked to subscribe to one method. addSubscriber adds
     * to them, cancelMessage removes from them by method name, and the table-changed callbacks
     * replay each stored request so it gets a new response on the same message.
     */
    private List<ServiceMessage> GET_EVENT_CHANGE_SUBCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_EVENTS_SUBCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_BUSYDAYS_SUBCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_CALENDARS_SUBSCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_CALENDARS_BY_ACCOUNT_SUBSCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> CALENDAR_PREFS_SUBSCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_CALENDARS_FOR_SYNC_ACCOUNT_SUBSCRIBERS = new ArrayList<ServiceMessage>();
    private List<ServiceMessage> GET_CALENDARS_FOR_SYNC_ACCOUNTLIST_SUBSCRIBERS = new ArrayList<ServiceMessage>();

    /**
     * Notification messages built in init and handed to ActiveRecord as observers; their category
     * "/" and method name route a table change to the matching callback below. cleanup unregisters
     * with these same objects, so they must not be replaced between init and cleanup.
     */
    private SimpleMessage<DatabaseNotification> eventObserverMessage = null;
    private SimpleMessage<DatabaseNotification> calendarObserverMessage = null;
    private SimpleMessage<DatabaseNotification> calendarPrefsObserverMessage = null;
    private SimpleMessage<DatabaseNotification> accountObserverMessage = null;
    /**
     * Holds computed answers for getEvents and getBusyDays. It is initialised in init, cleared on
     * refreshes and time changes, and patched for single event changes and deletions in
     * eventTableChanged.
     */
    private CalendarCache cache = new CalendarCache( this );

    //Json keys
    private final String CALENDAR_ID = "calendarId";

    /**
     * Receipts of the long-lived subscriptions sent in init and subscribeForSystemService; the
     * shown code only assigns them.
     */
    private MessageReceipt subscribeMessage;
    private MessageReceipt subscribeTimeChangeMessage;
    private MessageReceipt systemServiceStatus;

    /**
     * Created in init with this service and also registered as the "/formatter" category;
     * localeChangeCallBack forwards locale changes to it.
     */
    private CalendarDataFormatterService formatter;

    /**
     * super.init runs first so the base service is set up before categories and observers are
     * added. Events, prefs and accounts are observed for both ordinary and custom events, while
     * calendars are registered only for custom events. Every observer uses the same "/" category
     * with its own method name, so renaming a callback means changing its setMethod string too.
     */
    @Override
    public void init() {
        super.init();

        formatter = new CalendarDataFormatterService( this );
        registerCategory( "/formatter", formatter );

        this.registerCategory( "/crud", new CalendarCRUDService() );

        eventObserverMessage = new SimpleMessage();
        eventObserverMessage.setCategory( "/" );
        eventObserverMessage.setMethod( "eventTableChanged" );
        ActiveRecord.addClassObserver( CalendarEvent.class, this, eventObserverMessage );
        ActiveRecord.addClassObserverForCustomEvents( CalendarEvent.class, this, eventObserverMessage );

        calendarObserverMessage = new SimpleMessage();
        calendarObserverMessage.setCategory( "/" );
        calendarObserverMessage.setMethod( "calendarTableChanged" );
        ActiveRecord.addClassObserverForCustomEvents( Calendar.class, this, calendarObserverMessage );

        calendarPrefsObserverMessage = new SimpleMessage();
        calendarPrefsObserverMessage.setCategory( "/" );
        calendarPrefsObserverMessage.setMethod( "calendarPrefsChanged" );
        ActiveRecord.addClassObserver( CalendarPrefs.class, this, calendarPrefsObserverMessage );
        ActiveRecord.addClassObserverForCustomEvents( CalendarPrefs.class, this, calendarPrefsObserverMessage );

        accountObserverMessage = new SimpleMessage();
        accountObserverMessage.setCategory( "/" );
        accountObserverMessage.setMethod( "accountTableChanged" );
        ActiveRecord.addClassObserver( Account.class, this, accountObserverMessage );
        ActiveRecord.addClassObserverForCustomEvents( Account.class, this, accountObserverMessage );

        // Create the local calendar when running hosted.
        if ( ConfigRoot.isHosted() ) {
            // The returned calendar is discarded; the call is made only for what get() does on
            // first use.
            LocalCalendar.get();
        }

        // Subscribe to the system service going up or down.
        systemServiceStatus = sendMessage( "luna://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.palm.systemservice\",\"subscribe\":\"true\"}", "subscribeForSystemService" );

        // A failing cache.init is swallowed so the service still comes up; the cache is used as it
        // stands afterwards.
        try {
            cache.init();
        } catch ( Exception e ) {
            // Ignore
        }
    }

    /**
     * Callback for the server-status subscription sent in init. Each time the system service
     * reports "connected", it subscribes again to the locale preference and to system time, so
     * these subscriptions are renewed whenever that service comes back. Their replies go to
     * localeChangeCallBack and timeChanged. getBoolean throws JSONException when "connected" is
     * missing.
     */
    public void subscribeForSystemService( ServiceMessage msg )
    throws JSONException {
        JSONObject params = msg.getJSONPayload();
        if ( params.getBoolean( "connected" ) ) {
            this.logger.warning( "\n*** com.belraria.systemservice is up, subscribe for locale and time change! : " + msg.toJSONString() );
            // Only the "locale" key is requested, so localeChangeCallBack is driven by locale
            // changes alone.
            subscribeMessage = sendMessage( "luna://com.belraria.systemservice/getPreferences",
                                            "{\"subscribe\":true,\"keys\":[\"locale\"]}", "localeChangeCallBack" );
            subscribeTimeChangeMessage = sendMessage( "luna://com.belraria.systemservice/time/getSystemTime",
                                         "{\"subscribe\":true}", "timeChanged" );
        } else {
            this.logger.warning( "\n*** com.belraria.systemservice went offline! : " + msg.toJSONString() );
        }

    }

    public void doLog( String msg ) {
        logger.warning( msg );
    }

    /**
     * Answers true at once, then rebuilds a reminder task for each local-calendar event that has a
     * due reminder, and finally raises class refresh notifications for calendars, events and
     * prefs. The task payload matches createReminderTask's, except that attendees carry only
     * email, no emailAccountId is added, and the next occurrence is searched from today instead of
     * from the reminder's date. Events with no due reminder get no removeTask call here.
     */
    public void restoreCompleted( ServiceMessage msg ) throws ActiveRecordException, JSONException, LSException {

        msg.respondTrue();
        // Only events of the local calendar are rescheduled; events of other calendars are not
        // touched.
        List<CalendarEvent> localEvents = LocalCalendar.get().events.findAll();

        for ( CalendarEvent calendarEvent : localEvents ) {
            // Same key form as eventTableChanged and scheduleNextReminder use, so the tasks for
            // one event id share one key; changing the form here alone would split an event's
            // reminder across keys.
            String schedulerKey = "calendar-event-" + calendarEvent.getIdAsString();
            JSONObject payload = new JSONObject();
            payload.put( "key", schedulerKey );

            // Returns null when the event has no alarm or its relevant occurrence is already past;
            // such events are skipped.
            DateTime reminder = getReminderTime( calendarEvent, new LocalDate() );
            if ( reminder != null ) {
                // The pattern with Locale.US gives English day and month names with a numeric zone
                // offset, whatever the device locale is.
                String rfc822 = reminder.toString( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US );

                payload.put( "uri", "luna://com.belraria.applicationManager/open" );

                JSONObject arguments = new JSONObject();
                arguments.put( "id", "com.belraria.app.calendar" );

                DateTime startEvent = calendarEvent.getStartTimeInDefaultTimeZone();
                DateTime endEvent = calendarEvent.getEndTimeInDefaultTimeZone();

                if ( calendarEvent.isRecurring() ) {
                    // Only time-of-day is compared; the date parts are ignored. For an event from
                    // 09:00 to 10:30 this gives 5,400,000 ms, which is then added to the next
                    // occurrence's start.
                    long duration = endEvent.getMillisOfDay() - startEvent.getMillisOfDay();
                    // The next occurrence is searched from today; when none is found, the stored
                    // first start is used, so endEvent is still derived from a start time.
                    startEvent = CalendarEventFinder.getStartOfNextOccurrence( calendarEvent, new LocalDate() );
                    if ( startEvent == null ) {
                        startEvent = calendarEvent.getStartTimeInDefaultTimeZone();
                    }
                    endEvent = startEvent.plus( duration );
                }

                JSONObject params = new JSONObject();

                try {
                	// An event with no attendees of its own, such as a recurrence exception, takes
                	// its parent's attendee list.
                	List<CalendarEventAttendee> attendees = calendarEvent.getAttendees();
                	if ( attendees.size() == 0 ) {
                	    CalendarEvent parent = calendarEvent.parent.get();
                	    if ( parent != null ) {
                		    attendees = parent.getAttendees();
                	    }
                	}
                    JSONArray jsonAttendees = new JSONArray();
                    for ( int i = 0 ; i < attendees.size() ; i++ ) {
                        CalendarEventAttendee attendee = attendees.get( i );
                        JSONObject jsonAttendee = new JSONObject();
                        jsonAttendee.put( "email", attendee.email );
                        jsonAttendees.put( jsonAttendee );
                    }
                    params.put( "attendees", jsonAttendees );
                } catch ( ActiveRecordException e ) {
                    e.printStackTrace();
                }

                // The "alarm" value has the form id-startMillis-endMillis, the same form getEvent
                // returns as reminderLongId. parseEventId and parseEventStart read it back:
                // "42-1000-2000" gives id 42 and start 1000.
                params.put( "alarm", calendarEvent.getId() + "-" + startEvent.getMillis() + "-" + endEvent.getMillis() );
                params.put( "subject", calendarEvent.subject );
                params.put( "location", calendarEvent.location );
                params.put( "isAllDay", calendarEvent.isAllDay() );
                arguments.put( "params", params );

                payload.put( "arguments", arguments );

                JSONObject start = new JSONObject();
                start.put( "date", rfc822 );
                payload.put( "start", start );

                // The prerequisite list holds the single entry "MSM_OFF", passed through
                // unchanged.
                JSONArray prereq = new JSONArray();
                prereq.put( "MSM_OFF" );
                payload.put( "prereq", prereq );

                
                // executeNow set to true under misfirePolicy is sent with every task built here.
                JSONObject misfire = new JSONObject();
                misfire.put( "executeNow", true );
                payload.put( "misfirePolicy", misfire );
                

                // Sent with a null callback, so the scheduler's reply is not handled.
                sendMessage( "luna://com.belraria.taskScheduler/updateTask", payload.toString(), null );
            }

        }

        // The observer callbacks in this class clear the cache and replay subscribers when they
        // see a CLASS_REFRESH_NEEDED event, so all three tables are refreshed after a restore.
        Database.notifyClassRefreshEvent( Calendar.class );
        Database.notifyClassRefreshEvent( CalendarEvent.class );
        Database.notifyClassRefreshEvent( CalendarPrefs.class );
    }

    /**
     * Callback for the system-time subscription. It drops all cached results and tells each
     * getEventChange subscriber that data changed; unlike eventTableChanged, it does not replay
     * getEvents or getBusyDays subscribers.
     */
    public void timeChanged( ServiceMessage msg ) throws JSONException {

        JSONObject params = msg.getJSONPayload();

        // A payload that carries an errorCode is an error reply, not a time change, so the cache
        // is left as is.
        if ( params.has( "errorCode" ) ) {
            return;
        }

        try {
            // Cleared before notifying, so any subscriber that queries again in response sees
            // fresh results.
            cache.clear();

            // Each response has its own try so a failed subscriber does not stop the others from
            // being told.
            for ( ServiceMessage subscriber : GET_EVENT_CHANGE_SUBCRIBERS ) {
                try {
                    subscriber.respond( "{\"changed\":true}" );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    //called when the locale preference changes
    public void localeChangeCallBack( ServiceMessage msg ) throws JSONException {
        // The whole message goes to the formatter, which reads the new locale from it.
        this.logger.warning( "\n*** locale changed! : " + msg.toJSONString() );
        formatter.localeChange( msg );
    }

    /**
     * Stores the request only when it asks to subscribe, then answers changed:false at once; later
     * changed:true replies come from timeChanged and eventTableChanged.
     */
    public void getEventChange( ServiceMessage msg ) throws JSONException, LSException {
        addSubscriber( msg, GET_EVENT_CHANGE_SUBCRIBERS );
        msg.respond( "{\"changed\":false}" );
    }

    /**
     * Maps the default locale's first weekday to 1 for Monday and 0 for every other day, so a
     * locale starting on Saturday also gets 0. The number is returned under the key "success".
     */
    public void getStartOfWeek( ServiceMessage msg ) throws JSONException, LSException {
        int localeFirstDay = java.util.Calendar.getInstance().getFirstDayOfWeek();

        int firstDay = 0;

        // java.util.Calendar numbers days with SUNDAY 1 and MONDAY 2, so this test is the only
        // path that yields 1.
        if ( localeFirstDay == java.util.Calendar.MONDAY ) {
            firstDay = 1;
        }

        msg.respond( "{\"success\":" + firstDay + "}" );

    }//end getStartOfWeek

    /**
     * Reads the first CalendarPrefs record and answers its isFirstUse flag.
     */
    public void isFirstUse( ServiceMessage msg ) throws LSException, ActiveRecordException {
        CalendarPrefs prefs = ActiveRecord.findFirst( CalendarPrefs.class );
        if ( prefs.isFirstUse ) {
            msg.respond( "{\"firstUse\": true}" );
        } else {
            msg.respond( "{\"firstUse\": false}" );
        }
    }

    /**
     * Clears the first-use flag on the first prefs record and writes only that column. When no
     * prefs record exists, nothing is written and no response is sent.
     */
    public void setFirstUseToFalse( ServiceMessage msg ) throws LSException, ActiveRecordException {
        CalendarPrefs prefs = ActiveRecord.findFirst( CalendarPrefs.class );
        if ( prefs != null ) {
            prefs.isFirstUse = false;
            // Passing only "isFirstUse" limits the update to that column, so other prefs changed
            // elsewhere are not overwritten.
            prefs.update( new String [] { "isFirstUse" } );            
            msg.respondTrue();
        }
    }

    /**
     * Returns the first prefs record as JSON, creating and saving a default record when none
     * exists. A subscribing request is stored and replayed by calendarPrefsChanged; the contains
     * check in addSubscriber keeps the replay from adding it twice.
     */
    public void getCalendarPrefs( ServiceMessage msg ) throws ActiveRecordException, JSONException, LSException {
        CalendarPrefs prefs = null;
        final String SUBSCRIBE = "subscribe";
        JSONObject params = msg.getJSONPayload();

        prefs = ActiveRecord.findFirst( CalendarPrefs.class );
        // The default record is saved at once, so later calls find it.
        if ( prefs == null ) {
            prefs = new CalendarPrefs();
            if ( prefs != null ) {
                prefs.save();
            }
        } else {

            // Unless the user chose a week start, the locale's first weekday is put into the
            // response. It is not saved, and it uses java.util.Calendar numbering (Sunday 1,
            // Monday 2), unlike getStartOfWeek's 0/1.
            if ( !prefs.userChangedstartOfWeek ) {
                prefs.startOfWeek = java.util.Calendar.getInstance().getFirstDayOfWeek();
            }
        }

        JSONObject record = new JSONObject();

        if ( prefs != null ) {
            record = prefs.toJSONObject();
            // Only an explicit subscribe:true stores the request; a missing or false value answers
            // once.
            if ( params.has( SUBSCRIBE ) && ( params.getBoolean( SUBSCRIBE ) == true ) ) {
                addSubscriber( msg, CALENDAR_PREFS_SUBSCRIBERS );
            }
            msg.respond( record.toString() );
            return;
        }

        msg.respondError( "error", "unable to create a CalendarPrefs record." );
    }

    /**
     * Partial update of the prefs record: only keys present in the request change. The values are
     * read with opt getters, so a wrong type stores the default, for example "startOfWeek":"x"
     * stores 0. The two calendar ids are stored as decimal strings: 7 becomes "7", and a
     * non-numeric value becomes "0".
     */
    public void setCalendarPrefs( ServiceMessage msg ) throws ActiveRecordException, JSONException, LSException {
        JSONObject params = msg.getJSONPayload();

        CalendarPrefs prefs = ActiveRecord.findFirst( CalendarPrefs.class );

        if ( prefs == null ) {
            prefs = new CalendarPrefs();
        }

        // The save is queued in this batch and written by b.execute below.
        Batch b = new Batch();

        if ( prefs != null ) {

            if ( params.has( "userChangedstartOfWeek" ) ) {
                prefs.userChangedstartOfWeek = params.optBoolean( "userChangedstartOfWeek" );
            }

            if ( params.has( "startOfWeek" ) ) {
                prefs.startOfWeek = params.optInt( "startOfWeek" );
            }

            if ( params.has( "startTimeOfDay" ) ) {
                prefs.startTimeOfDay = params.optLong( "startTimeOfDay" );
            }

            if ( params.has( "endTimeOfDay" ) ) {
                prefs.endTimeOfDay = params.optLong( "endTimeOfDay" );
            }

            if ( params.has( "alarmSoundOn" ) ) {
                prefs.alarmSoundOn = params.optInt( "alarmSoundOn" );
            }

            if ( params.has( "defaultEventDuration" ) ) {
                prefs.defaultEventDuration = params.optLong( "defaultEventDuration" );
            }

            if ( params.has( "defaultCalId" ) ) {
                // The id is read as a number and stored as its string form, so "defaultCalId":12
                // is stored as "12", not "id12".
                prefs.defaultCalId = new Long( params.optLong( "defaultCalId" ) ).toString();
            }

            if ( params.has( "autoDefaultCalId" ) ) {
                prefs.autoDefaultCalId = new Long( params.optLong( "autoDefaultCalId" ) ).toString();
            }

            if ( params.has( "defaultEventReminder" ) ) {
                prefs.defaultEventReminder = params.optString( "defaultEventReminder" );
            }

            if ( params.has( "defaultAllDayEventReminder" ) ) {
                prefs.defaultAllDayEventReminder = params.optString( "defaultAllDayEventReminder" );
            }

            if ( params.has( "ringtonePath" ) ) {
                prefs.ringtonePath = params.optString( "ringtonePath" );
            }

            if ( params.has( "ringtoneName" ) ) {
                prefs.ringtoneName = params.optString( "ringtoneName" );
            }

        }

        // For a record created just above, this save is its first write, so the record is created
        // with the given fields.
        prefs.save( b );
        b.execute();

        msg.respond( "{\"returnValue\":true}" );
    }

    /**
     * Deletes an event, a whole series, or one occurrence. A plain event with no parent is
     * deleted. With series:true the series master is deleted: the parent when the id names an
     * exception, otherwise the event itself. With series:false, an exception is deleted, while an
     * occurrence of a master is hidden by appending an EXDATE for the given day. A refresh
     * notification and an account sync follow in every case that gets past the lookup.
     */
    public void deleteEvent( ServiceMessage msg ) throws ActiveRecordException, JSONException, LSException {

        JSONObject params = msg.getJSONPayload();

        long id = -1;
        boolean series = false;

        // optBoolean cannot throw, so the catch covers parseEventId: a missing id (JSONException)
        // or a non-numeric one (NumberFormatException).
        try {
            id = parseEventId( msg );
            series = params.optBoolean( "series" );
        } catch ( Exception e ) {
            msg.respondError( "ErrorGenericInvalidParameter", "id is invalid - must be a positive integer." );
            return;
        }

        CalendarEvent event = ActiveRecord.findById( CalendarEvent.class, id );
        if ( event == null ) {
            msg.respondError( "ErrorGenericInvalidParameter", "id is invalid - failed to find record." );
            return;
        }

        // Parent and account are read before anything is deleted, so the sync at the end still
        // knows the account of a deleted event.
        CalendarEvent parent = event.parent.get();
        Account acct = event.getAccount();

        // Without a parent and without recurrence, the series flag makes no difference.
        if ( parent == null && !event.isRecurring() ) {
            deleteEvent( event, msg );
        } else {
            // The deleted record is the series master; what happens to its exceptions is decided
            // by CalendarEvent.delete.
            if ( series ) {

                if ( parent == null ) {
                    deleteEvent( event, msg );
                } else {
                    deleteEvent( parent, msg );
                }

            } else if ( !series ) {

                // Without a parent, this event is the series master, and one occurrence is removed
                // by excluding its date instead of deleting a record.
                if ( parent == null ) {

                    if ( !params.has( "date" ) ) {
                        msg.respondError( "ErrorGenericInvalidParameter", "date must be supplied when deleting an occurrence from a recurring event" );
                    } else {
                        try {
                            // The millis are read as a local date in the default zone, so a time
                            // anywhere inside that day picks that day.
                            LocalDate date = new LocalDate( params.getLong( "date" ) );

                            // basicDate formats as yyyyMMdd. Each call appends another
                            // CRLF-separated EXDATE line to the stored rule text, and
                            // IcalContentLines.parse reads the combined text elsewhere.
                            event.rrule = event.rrule + "\r\n" + "EXDATE;VALUE=DATE:" + date.toString( ISODateTimeFormat.basicDate() );

                            event.save();
                            msg.respond( "{\"returnValue\":true}" );
                        } catch ( JSONException e ) {
                            msg.respondError( "ErrorGenericInvalidParameter", "date must be a positive integer" );
                        }
                    }
                } else { //The event is a recurring exception, delete the event.
                    // The id names a recurrence exception, so only that record goes; the parent's
                    // rule is not changed here, and the parent is saved again without any field
                    // being changed in this method.
                    deleteEvent( event, msg );
                    if ( parent != null ) {
                        parent.save();
                    }

                }
            }
        }

        // Sent even after the error responses inside the branches above.
        Database.notifyClassRefreshEvent( CalendarEvent.class );

        // Accounts are looked up before deletion; local events have none, so no sync is sent for
        // them.
        if ( acct != null ) {
            sync( acct.getId() );
        }
    }

    /**
     * Sends exactly one response, success or error, so callers must not respond again after
     * calling it.
     */
    private void deleteEvent( CalendarEvent event, ServiceMessage msg ) throws LSException {
        try {
            event.delete();
            msg.respond( "{\"returnValue\":true}" );
        } catch ( ActiveRecordException e ) {
            msg.respondError( "ErrorGenericInvalidParameter", "id is invalid, failed to delete record" );
        }
    }

    /**
     * Changes only the subject of an existing event. A missing id leaves id at -1, which falls
     * through to the not-found error. With no subject in the request nothing is saved or synced,
     * but the id is still returned.
     */
    public void updateEvent( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException {
        final String ID = "id";
        final String SUBJECT = "subject";

        JSONObject params = msg.getJSONPayload();

        CalendarEvent event = null;
        Batch batch = new Batch();

        long id = -1;

        // parseEventId accepts "42" and also "42-start-end" forms, using only the part before the
        // first '-'.
        if ( params.has( ID ) ) {
            try {
                id = parseEventId( msg );
            } catch ( Exception e ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid - must be a positive integer." );
                return;
            }
        }

        // Zero and negative ids, including "-5" which parseEventId returns as -5, are treated as
        // unknown.
        if ( id > 0 ) {
            event = ActiveRecord.findById( CalendarEvent.class, id );

            if ( event == null ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid, failed to find existing record." );
                return;
            }

            // Save, refresh and sync all happen only when a subject is present.
            if ( params.has( SUBJECT ) ) {
                event.subject = params.getString( SUBJECT );
                event.save( batch );
                batch.execute();
                Database.notifyClassRefreshEvent( CalendarEvent.class );

                Account acct = event.getAccount();
                if ( acct != null ) {
                    sync( acct.getId() );
                }
            }

            // The response carries only the numeric id, not the "id-start-end" form.
            msg.respond( "{\"id\":" + event.getId() + "}" );

        } else {
            msg.respondError( "ErrorGenericInvalidParameter", "id is invalid, failed to find existing record." );
            return;
        }

    }

    /**
     * Wraps EasTimezone so setEvent can turn a long encoded zone into a standard zone id string.
     */
    private String getStandardTimeZoneMapping( String EASTimeZoneId ) {
        //convert an EAS timezone id to the standard timezone id
        EasTimezone tz = new EasTimezone( EASTimeZoneId );
        return tz.getTimeZoneID();
    }

    /**
     * Creates or edits an event. An id with no calendarId, or with the event's own calendarId,
     * edits in place and calls updateEvent before saving. An id with another calendarId builds a
     * fresh event of the target calendar's event class from the request fields, recreates the old
     * event's exceptions under it, and deletes the old event, all in one batch. No id creates a
     * new event in the given calendar or in the local calendar. Fields missing from the request
     * keep their current or initialised values.
     */
    public void setEvent( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException {

        boolean newEvent = false;
        boolean calChanged = false;
        Calendar newCalendar = null;
        final String ID = "id";
        final String PARENT_ID = "parentId";
        final String TIMEZONE_ID = "timeZoneId";
        final String SUBJECT = "subject";
        final String LOCATION = "location";
        final String NOTE = "note";
        final String ALL_DAY = "allDay";
        final String RRULE = "rrule";
        final String RRULE_TZ = "rruleTZ";
        final String END_VALIDITY = "endValidity";
        final String ALARM = "alarm";
        final String START = "startTimestamp";
        final String END = "endTimestamp";
        final String ORIGINAL_START = "originalstartTimestamp";
        final String USE_DEFAULTS = "useDefaultsOnParseFailures";

        JSONObject params = msg.getJSONPayload();

        CalendarEvent event = null;
        CalendarEvent oldEvent = null;
        Batch batch = new Batch();
        boolean useDefaults = false;

        // With useDefaultsOnParseFailures true, an invalid endValidity, RRULE or rruleTZ is
        // skipped and the rest of the request still applies, instead of failing the request.
        if ( params.has( USE_DEFAULTS )  )
        {
        	useDefaults = params.optBoolean( USE_DEFAULTS );
        }

        long id = -1;

        if ( params.has( ID ) ) {
            try {
                id = parseEventId( msg );
            } catch ( Exception e ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid - must be a positive integer." );
                return;
            }
        }

        // An id that is missing, zero or negative goes to the create branch below.
        if ( id > 0 ) {
            event = ActiveRecord.findById( CalendarEvent.class, id );
            if ( event == null ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid, failed to find existing record." );
                return;
            }

            // Edits are refused while the event's current calendar is being removed.
            Calendar calendar = ActiveRecord.findById( Calendar.class, event.calendar.getId() );
            if ( calendar.isBeingRemoved() ) {
                msg.respondError( "ErrorGenericInvalidParameter", "calendar is being removed." );
            return;
            }

            // getCalendarId returns -1 when calendarId is absent or unreadable, so the event stays
            // where it is.
            long calendarId = getCalendarId( params );
            if ( calendarId > 0 ) {
                try {
                	// Moving only happens when the ids differ; sending the same calendarId is a
                	// plain edit.
                	if( calendarId != event.calendar.getId() ) {
                        newCalendar = ActiveRecord.findById( Calendar.class, calendarId );
                        if ( newCalendar.isBeingRemoved() ) {
                            msg.respondError( "ErrorGenericInvalidParameter", "calendar is being removed." );
                            return;
                        }
                        // The target calendar supplies its own event class, so the moved event is
                        // of the subclass that calendar uses. Any failure here, including a
                        // missing target calendar, is answered with "Failed to move event."
                        CalendarEvent newEventObj = (CalendarEvent) newCalendar.getCalendarEventClass().newInstance();
                        newEventObj.calendar.set( batch, newCalendar );
						oldEvent = event;
						event = newEventObj;
						// The new object starts from initEvent values; only fields present in the
						// request are filled in below, since oldEvent's fields are not copied onto
						// it.
						event.initEvent();
						calChanged = true;
                	}
                } catch ( Exception e ) {
                    msg.respondError( "ErrorGenericMethodException", "Failed to move event." );
                    return;
                }

            }

        } else {

            // A new event needs a calendar. Any failure to read the calendarId or to build its
            // event class leaves the fallbacks below to apply.
            newEvent = true;

            Calendar calendar = null;
            // When the calendar is found but its event class cannot be built, calendar stays set
            // and the event becomes a plain CalendarEvent in that calendar.
            try {
                long calendarId = getCalendarId( params );
                if ( calendarId > 0 ) {
                    calendar = ActiveRecord.findById( Calendar.class, calendarId );
                    event = (CalendarEvent) calendar.getCalendarEventClass().newInstance();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            // With no usable calendarId the local calendar is used.
            if ( calendar == null ) {
                calendar = LocalCalendar.get();
            }

            if ( calendar.isBeingRemoved() ) {
                msg.respondError( "ErrorGenericInvalidParameter", "calendar is being removed." );
                return;
            }

            // Either no calendarId was given or building the calendar's own class failed, so the
            // base class is used.
            if ( event == null ) {
                event = new CalendarEvent();
            }

            event.initEvent();

            // Only calendars whose syncSource is exactly "Local" give the event a backup id, taken
            // from System.nanoTime.
            if ( calendar.syncSource.equals( "Local" ) ) {
                event.setBackupID( System.nanoTime() );
            }

            // Starts in the device's default zone; a timeZoneId or rruleTZ in the request replaces
            // it below.
            event.timeZoneId = DateTimeZone.getDefault().getID();

            // Both timestamps are required for a new event; for edits they are optional and read
            // further down.
            try {
                event.startTimestamp = params.getLong( "startTimestamp" );
                event.endTimestamp = params.getLong( "endTimestamp" );
            } catch ( JSONException e ) {
                msg.respondError( "ErrorGenericInvalidParameter", "Start/end timestamps are required when creating a new event." );
                return;
            }

            event.calendar.set( batch, calendar );

        }

        // Each field below changes only when its key is present, so an edit can send just the
        // fields it changes.
        if ( params.has( SUBJECT ) ) {
            event.subject = params.getString( SUBJECT );
        }

        if ( params.has( LOCATION ) ) {
            event.location = params.getString( LOCATION );
        }

        if ( params.has( NOTE ) ) {
            event.note = params.getString( NOTE );
        }

        if ( params.has( ALL_DAY ) ) {
            event.setAllDay( params.getBoolean( ALL_DAY ) );
        }

        // endValidity accepts the literal text "Long.MAX_VALUE", meaning no end, or a non-negative
        // number of millis. A value that getLong cannot read keeps -1, as does a negative number
        // such as -5, and both lead to the error below unless defaults are allowed, in which case
        // endValidity is left unchanged.
        if ( params.has( END_VALIDITY ) ) {
            String endValidityString = params.getString( END_VALIDITY );
            long endValidityLong = -1;

            try {
                endValidityLong = params.getLong( END_VALIDITY );
            } catch ( JSONException e ) {
            }

            // The string sentinel is checked before the numeric value, so both the text form and a
            // numeric Long.MAX_VALUE give an endless series.
            if ( endValidityString.equals( "Long.MAX_VALUE" ) ) {
                event.endValidity = Long.MAX_VALUE;
            } else {
                // Zero is accepted as a valid end.
                if ( endValidityLong >= 0 ) {
                    event.endValidity = endValidityLong;
                } else {
                    if ( !useDefaults )
                    {
	                    msg.respondError( "ErrorGenericInvalidParameter", "endValidity must be a positive integer or \"Long.MAX_VALUE\"" );
	                    return;
                    }
                }
            }
        }

        // An empty string, or a request without the key, keeps the zone set so far.
        String strTimeZoneId = "";

        if ( params.has( TIMEZONE_ID ) ) {
            strTimeZoneId = params.getString( TIMEZONE_ID );
        }

        // A timezone id longer than 200 characters is taken as an EAS timezone id
        // and converted to the standard timezone id when the event moved to another calendar.
        if ( strTimeZoneId.length() > 0 ) {
            // A long id on an event that is not being moved is stored as given, without
            // conversion.
            if ( strTimeZoneId.length() > 200 && calChanged )
            {
            	event.timeZoneId = getStandardTimeZoneMapping( strTimeZoneId );
            }
            else
            {
            	event.timeZoneId = strTimeZoneId;
            }
        }

        // Stored verbatim; getReminderTime reads it later as a signed ISO-8601 period.
        if ( params.has( ALARM ) ) {
            event.alarm = params.getString( ALARM );
        }

        // New events already took their timestamps above, so only edits read them here.
        if ( !newEvent ) {
            if ( params.has( START ) ) {
                event.startTimestamp = params.getLong( START );
            }

            if ( params.has( END ) ) {
                event.endTimestamp = params.getLong( END );
            }
        }

        // A missing or empty rrule sets rrule to null, so an edit that omits rrule drops any
        // recurrence the event had.
        if ( params.has( RRULE ) && params.getString( RRULE ).length() > 0 ) {

            String rrule = params.getString( RRULE );
            boolean setRrule = true;

            // parse throws ParseException for text it cannot read, which is handled by the catch
            // below; the parsed objects are not used here.
            try {
                //Validate the rrule
                IcalContentLines.parse( rrule, TimeZone.getDefault(), true );

                //Validate the rrule tz
                if ( params.has( RRULE_TZ ) && ( params.getString( RRULE_TZ ).length() > 0 ) ) {
                    // With a non-empty rruleTZ, the event's zone comes from parseRRuleTZ and
                    // overrides any timeZoneId set above.
                    event.timeZoneId = CalendarCRUDService.parseRRuleTZ( params );

                    // An unreadable rruleTZ resets the zone to the default zone's id; with
                    // defaults allowed the request continues, but the new rule is not stored.
                    if ( event.timeZoneId == null ) {
                        event.timeZoneId = DateTimeZone.getDefault().toString();
                        
                        if ( !useDefaults )
                        {
                           msg.respondError( "ErrorGenericInvalidParameter", "rruleTZ is invalid." );
                           return;
                        }
                        
                        setRrule = false;
                    }
                }
                
                // setRrule is false only after an invalid rruleTZ with defaults allowed, so the
                // event keeps its old rule or its initialised one.
                if ( setRrule )
                {
	                event.rrule = rrule;
                }

            } catch ( ParseException e ) {                
                // With defaults allowed, an unparsable rule is skipped and the event keeps
                // whatever rrule it had.
                if ( !useDefaults )
                {
                	msg.respondError( "ErrorGenericInvalidParameter", "RRULE is invalid." );
                	return;
                }
            }
        } else {
            // An empty rrule string also lands here, clearing the recurrence.
            event.rrule = null;
        }

        //Handle recurring exceptions
        if ( params.has( PARENT_ID ) ) {

            // optLong returns -1 for a value it cannot read as a number, which is rejected. Zero
            // passes this check and the one below skips it, so a parentId of 0 does nothing.
            long parentId = params.optLong( PARENT_ID, -1 );

            if ( parentId < 0 ) {
                msg.respondError( "ErrorGenericInvalidParameter", "parentId is invalid - must be a positive integer." );
                return;
            }

            // parentId is used only when creating an event; on edits it is read and validated but
            // not applied.
            if ( newEvent ) {

                if ( parentId > 0 ) {

                    CalendarEvent parent = ActiveRecord.findById( CalendarEvent.class, parentId );

                    if ( parent == null ) {
                        msg.respondError( "ErrorGenericInvalidParameter", "parentId is invalid, failed to find existing record." );
                        return;
                    }

                    if ( !parent.isRecurring() ) {
                        msg.respondError( "ErrorGenericInvalidParameter", "Parent is not a recurring event -- can not create an exception to a non-recurring event." );
                        return;
                    }


                    // getLong throws JSONException when originalstartTimestamp is missing; it is
                    // not caught here, so it leaves the method and nothing in the batch is
                    // written.
                    event.originalTimestamp = params.getLong( ORIGINAL_START );

                    // The parent gets an EXDATE for the original occurrence's local day in
                    // yyyyMMdd form, so the series skips the day this exception replaces.
                    parent.rrule = parent.rrule + "\r\n" + "EXDATE;VALUE=DATE:" + ( new LocalDate( event.originalTimestamp ) ).toString( ISODateTimeFormat.basicDate() );
                    // Linking and the parent's save go into the same batch as the event's own
                    // save, so they are written together by batch.execute.
                    event.parent.set( batch, parent );
                    parent.save( batch );
                }
            }
        }

        //When the event moved to another calendar, copy its exceptions there and delete the old event.
        if ( oldEvent != null && calChanged ) {
            // Each exception of the old event is rebuilt as a new record of the target calendar's
            // event class, linked to the moved event; the old records are left to oldEvent.delete.
            List<CalendarEvent> children = oldEvent.children.getAll();

            if ( !children.isEmpty() && newCalendar != null ) {
                for ( CalendarEvent oldChild : children ) {
                    try {
                        // Reflection failures stop the request before batch.execute, so nothing
                        // queued so far is written.
                        CalendarEvent newChild = (CalendarEvent) newCalendar.getCalendarEventClass().newInstance();
                        newChild.calendar.set( batch, newCalendar );
                        newChild.parent.set( event );
                        clone( newChild, oldChild );
                        newChild.initEvent();                     	
                        newChild.save( batch );
                    } catch ( IllegalAccessException ex ) {
                        msg.respondError( "ErrorGenericInvalidParameter", "Invalid CalendarId." );
                        return;
					} catch ( InstantiationException ex ) {
                        msg.respondError( "ErrorGenericInvalidParameter", "Invalid CalendarId" );
                        return;
					} 
                }
            }
            // Queued in the same batch as the new event, so the old event is removed in the same
            // execute that writes the new one.
            oldEvent.delete( batch );
        }

		// Only in-place edits call updateEvent; new and moved events are fresh objects that went
		// through initEvent.
		if( ( !newEvent ) && ( !calChanged ) ) {
			event.updateEvent();
		}

        // Everything queued above, including parent, children and the old event's deletion, is
        // written here in one execute.
        event.save( batch );
        batch.execute();
        Database.notifyClassRefreshEvent( CalendarEvent.class );

        // Sent after the save, so a newly created event already has its id.
        msg.respond( "{\"id\":" + event.getId() + "}" );

        Account acct = event.getAccount();
        if ( acct != null ) {
            sync( acct.getId() );
        }
    }

    /**
     * Queues a delayed sync for the account, with the id sent as a string; the call has no
     * callback, so its outcome is not checked.
     */
    private void sync( long accountId ) throws JSONException {
        JSONObject params = new JSONObject();
        params.put( "accountId", "" + accountId );

        sendMessage( "palm://com.belraria.pimsync/delayedSync", params.toString(), null );
    }

    /**
     * Copies timestamps, text fields, all-day, endValidity and originalTimestamp from src to dest.
     * The string fields are copied only when not null, so dest keeps its own value otherwise.
     * rrule and attendees are not copied.
     */
    private void clone( CalendarEvent destEvent, CalendarEvent srcEvent ) throws ActiveRecordException {
        destEvent.startTimestamp = srcEvent.startTimestamp;
        destEvent.endTimestamp = srcEvent.endTimestamp;

        if ( srcEvent.subject != null ) {
            destEvent.subject = new String( srcEvent.subject );
        }

        if ( srcEvent.location != null ) {
            destEvent.location = new String( srcEvent.location );
        }

        if ( srcEvent.note != null ) {
            destEvent.note = new String( srcEvent.note );
        }

        if ( srcEvent.alarm != null ) {
            destEvent.alarm = new String( srcEvent.alarm );
        }

        destEvent.setAllDay( srcEvent.isAllDay() );

        destEvent.endValidity = srcEvent.endValidity;

        // The zone comes from dest's parent, not from src, so in setEvent a moved exception takes
        // the moved event's zone.
        if ( destEvent.parent.get() != null ) {
            destEvent.timeZoneId = destEvent.parent.get().timeZoneId;
        }

        destEvent.originalTimestamp = srcEvent.originalTimestamp;
    }

    /**
     * Reads calendarId as text and strips a leading "id", the form getCalendars and getEvent use:
     * "id12" gives 12 and "12" gives 12. Any failure, such as "abc", or a missing key returns -1.
     */
    private long getCalendarId( JSONObject params ) {
        long defaultId = -1;

        if ( params.has( CALENDAR_ID ) ) {
            try {
                String calendarId = params.getString( CALENDAR_ID );

                // Only a prefix is stripped; a value such as "12id" fails parseLong and returns
                // -1.
                if ( calendarId.startsWith( "id" ) ) {
                    calendarId = calendarId.substring( 2 );
                }

                return Long.parseLong( calendarId );
            } catch ( Exception e ) { }
        }

        return defaultId;
    }

    /**
     * Returns one event as JSON with extra fields: calendarId in "id<n>" form, parentId,
     * rruleModel and isRecurringForever for recurring events, account domain and login when it has
     * attendees, reminderLongId in the id-start-end form, and the attendee list.
     */
    public void getEvent( ServiceMessage msg )
    throws JSONException, LSException, ActiveRecordException, ParseException {

        long id = -1;

        // A missing id is ignored and -1 is looked up, so the answer is the not-found error; a
        // non-numeric id is rejected at once.
        try {
            id = parseEventId( msg );
        } catch ( JSONException e ) {
            // Ignore
        } catch ( NumberFormatException e ) {
            msg.respondError( "ErrorGenericInvalidParameter", "id must be a positive integer (long)" );
            return;
        }

        // Any ParseException from the stored rule in getRruleModelFromString leaves the method
        // unanswered here.
        CalendarEvent event = ActiveRecord.findById( CalendarEvent.class, id );
        if ( event != null ) {
            JSONObject json = event.toJSONObject();

            // The "id" prefix makes the value match the keys of getCalendars, and getCalendarId
            // accepts it back.
            json.put( "calendarId", "id" + event.calendar.getId() );
            json.put( "parentId", event.parent.getId() );

            // isRecurringForever is true only for the Long.MAX_VALUE sentinel that setEvent stores
            // for "Long.MAX_VALUE".
            if ( event.isRecurring() ) {
                json.put( "rruleModel", CalendarService.getRruleModelFromString( event.rrule ) );
                json.put( "isRecurringForever", event.endValidity == Long.MAX_VALUE );
            }

            // Account fields are added only when the event has attendees and an account; local
            // events without one get neither key.
            if ( event.attendees.countAll() > 0 ) {
                Account acct = event.getAccount();
                
                if ( acct != null )
                {
	                json.put( "accountDomain", acct.getAccountDomain() );
	                json.put( "accountLogin", acct.getLogin() );
                }
            }

            // Recurring events report their next occurrence from today; when none is found, no
            // reminderLongId is added.
            if ( event.isRecurring() ) {
		//get next occurence here..
		DateTime start = CalendarEventFinder.getStartOfNextOccurrence( event, new LocalDate() );
		if ( start != null )
                {
                    // Uses the full stored duration: start 1,000,000 and end 4,600,000 add
                    // 3,600,000 ms to the next start.
                    DateTime end = start.plus( event.endTimestamp - event.startTimestamp );
                    json.put( "reminderLongId", event.getId() + "-" + start.getMillis() + "-" + end.getMillis() );
                }
            } else {
                // Non-recurring events use their stored timestamps directly, for example
                // "42-1000-2000".
                json.put( "reminderLongId", event.getId() + "-" + event.startTimestamp + "-" + event.endTimestamp );
            }
            
            json.put( "attendees", getAttendees( event ) );
            
            msg.respond( json.toString() );
        } else {
            msg.respondError( "ErrorGenericInvalidParameter", "event not found, id is invalid." );
        }
    }

    /**
     * Parse errors in id propagate to the caller. An id with no matching event gives an empty
     * attendee array, since getAttendees returns [] for null.
     */
    public void getEventAttendees( ServiceMessage msg )
    throws ActiveRecordException, LSException, JSONException {

        JSONObject json = new JSONObject();
        long eventId = parseEventId( msg );
        CalendarEvent event = ActiveRecord.findById( CalendarEvent.class, eventId );
    	json.put( "attendees", getAttendees( event ) );

        msg.respond( json.toString() );
    }

    /**
     * Builds the attendee array with name, email, organizer and status. An event with no attendees
     * of its own uses its parent's list, and a null event gives an empty array.
     */
    private JSONArray getAttendees( CalendarEvent event )
    throws ActiveRecordException, JSONException {
        List<CalendarEventAttendee> attendees = null;
        JSONArray jsonAttendees = new JSONArray();

        if ( event != null ) {
            attendees = event.attendees.getAll();
            CalendarEvent parent = event.parent.get();

            // The parent's list is used only when the event's own list is empty, so one own
            // attendee hides all of the parent's.
            if ( attendees.size() == 0 && parent != null ) {
             attendees = parent.attendees.getAll();
            }

            for ( int i = 0 ; i < attendees.size() ; i++ ) {
                CalendarEventAttendee attendee = attendees.get( i );
                JSONObject jsonAttendee = new JSONObject();
                jsonAttendee.put( "name", attendee.name );
                jsonAttendee.put( "email", attendee.email );
                jsonAttendee.put( "organizer", attendee.organizer );
                jsonAttendee.put( "status", attendee.status );
                jsonAttendees.put( jsonAttendee );
            }
        }

        return jsonAttendees;
    }

    /**
     * Replaces all attendees of an event: the existing rows are deleted and the new list is pushed
     * in one batch. Unlike parseEventId, the id is read with getLong, so an "id-start-end" string
     * is not stripped and ends in the -1 error.
     */
    public void setEventAttendees( ServiceMessage msg )
    throws ActiveRecordException, LSException, JSONException {

        long id = -1;

        try {
            // A missing or unreadable id leaves -1, which the check below rejects.
            id = msg.getJSONPayload().getLong( "id" );
        } catch ( JSONException e ) {
            // Ignore
        }

        if ( id < 0 ) {
            msg.respondError( "ErrorGenericInvalidParameter", "id must be a positive integer (long)" );
            return;
        }

        CalendarEvent event = ActiveRecord.findById( CalendarEvent.class, id );
        if ( event != null ) {

            Batch batch = new Batch();

            // The deletion is only queued; a JSONException while reading the new list leaves the
            // method before batch.execute, so the old attendees stay.
            ActiveRecord.delete( batch, event.attendees.sqlAll() );

            JSONArray attendees = msg.getJSONPayload().getJSONArray( "attendees" );

            for ( int i = 0 ; i < attendees.length() ; i++ ) {

                JSONObject attendee = attendees.getJSONObject( i );
                CalendarEventAttendee temp = new CalendarEventAttendee();
                temp.name = attendee.getString( "name" );
                temp.email = attendee.getString( "email" );
                temp.organizer = attendee.getBoolean( "organizer" );

                // Only "accepted", "tentative" and "declined" are copied; any other text leaves
                // status at the attendee's default.
                String status = attendee.getString( "status" );
                if ( status.equals( "accepted" ) ) {
                    temp.status = "accepted";
                } else if ( status.equals( "tentative" ) ) {
                    temp.status = "tentative";
                } else if ( status.equals( "declined" ) ) {
                    temp.status = "declined";
                }

                event.attendees.push( batch, temp );
            }

            // Called before the batch runs, so it sees the event before the new attendee rows are
            // written.
            event.updateEvent();

            // Deletes and inserts are written together here.
            batch.execute();

            msg.respondTrue();
            return;
        }

        msg.respondError( "ErrorGenericInvalidParameter", "id invalid, event not found." );
    }

    /**
     * Answers the events between two dates from the cache. The request is stored for replay before
     * its parameters are read, and eventTableChanged calls this method again for each stored
     * request after a refresh.
     */
    public void getEvents( ServiceMessage msg ) throws ActiveRecordException, ParseException, JSONException, LSException {
        JSONObject params = msg.getJSONPayload();
        addSubscriber( msg, GET_EVENTS_SUBCRIBERS );

        // optLong gives 0 when calendarId is absent; the cache decides what 0 selects.
        long calendarId = params.optLong( "calendarId" );
        long startMillis = params.getLong( "startDate" );
        long endMillis = params.getLong( "endDate" );
        boolean useSlices = params.optBoolean( "useSlices", false );
        boolean freeTimes = params.optBoolean( "freeTimes", false );

        LocalDate startDate = new LocalDate( startMillis );
        LocalDate endDate = new LocalDate( endMillis );
        DateTime startDateTime = startDate.toDateTimeAtStartOfDay();
        // The range is widened to whole local days: startDate at 14:30 on day A and endDate at
        // 08:00 on day B become A 00:00:00.000 through B 23:59:59.999.
        DateTime endDateTime = endDate.plusDays( 1 ).toDateTimeAtStartOfDay().minusMillis( 1 );

        // The cache returns the response text ready to send, shaped by the useSlices and freeTimes
        // flags.
        String cacheResponse = cache.getEvents( startDateTime, endDateTime, calendarId, useSlices, freeTimes );
        msg.respond( cacheResponse );
    }

    /**
     * Answers which days in a range have events, from the cache, with the same whole-day widening
     * as getEvents. Missing dates and an end before the start are rejected; equal dates give a
     * single day.
     */
    public void getBusyDays( ServiceMessage msg )
    throws JSONException, LSException, ActiveRecordException, ParseException {
        JSONObject params = msg.getJSONPayload();
        addSubscriber( msg, GET_BUSYDAYS_SUBCRIBERS );

        long calendarId = params.optLong( "calendarId" );
        long startMillis = -1L, endMillis = -1L;

        try {
            startMillis = params.getLong( "startDate" );
            endMillis = params.getLong( "endDate" );
        } catch ( JSONException e ) {
            msg.respondError( "ErrorGenericInvalidParameter", "startDate/endDate must be a valid integer (signed long)." );
            return;
        }

        // Compared on raw millis before widening, so two instants on one day are valid in either
        // order only if end is not earlier.
        if ( endMillis < startMillis ) {
            msg.respondError( "ErrorGenericInvalidParameter", "endDate must be greater than startDate" );
            return;
        }

        LocalDate startDate = new LocalDate( startMillis );
        LocalDate endDate = new LocalDate( endMillis );
        DateTime startDateTime = startDate.toDateTimeAtStartOfDay();
        DateTime endDateTime = endDate.plusDays( 1 ).toDateTimeAtStartOfDay().minusMillis( 1 );

        String response = cache.getBusyDays( startDateTime, endDateTime, calendarId );
        msg.respond( response );
    }

    /**
     * Lists the calendars stored under one account's folder. The id is required; an unknown
     * account is not checked before getFolder is called. A subscribing request is replayed by
     * calendarTableChanged.
     */
    public void getCalendarsForSyncAccount( ServiceMessage msg )
    throws JSONException, ActiveRecordException, LSException {
        JSONObject params = msg.getJSONPayload();
        long acctId = params.getLong( "id" );
        addSubscriber( msg, GET_CALENDARS_FOR_SYNC_ACCOUNT_SUBSCRIBERS );

        Account acct = ActiveRecord.findById( Account.class, acctId );

        // sqlAll limits the query to Calendar records of this account's folder.
        List<Calendar> calendars = ActiveRecord.find( acct.getFolder().sqlAll( Calendar.class ) );

        JSONObject response = new JSONObject();
        JSONArray calArr = new JSONArray( calendars );
        response.put( "calendars", calArr );
        msg.respond( response.toString() );
    }

    /**
     * Lists calendars for each account id in accountList, with the account name and login. A
     * missing accountList gives an empty result array.
     */
    public void getCalendarsForAccountList( ServiceMessage msg )
    throws JSONException, ActiveRecordException, LSException {
        JSONObject params = msg.getJSONPayload();
        JSONObject response = new JSONObject();
        JSONArray accountArr = new JSONArray();
        JSONArray accounts = params.optJSONArray( "accountList" );
        addSubscriber( msg, GET_CALENDARS_FOR_SYNC_ACCOUNTLIST_SUBSCRIBERS );

        // Each account's entry goes at the same index its id had in the request.
        if ( accounts != null ) {
            for ( int i = 0 ; i < accounts.length() ; i++ ) {
                Account acct = ActiveRecord.findById( Account.class, accounts.getLong( i ) );
                JSONObject account = new JSONObject();
                account.put( "source", acct.name );
                account.put( "displayName", acct.getLogin() );

                List<Calendar> calendars = ActiveRecord.find( acct.getFolder().sqlAll( Calendar.class ) );

                JSONArray calArr = new JSONArray( calendars );

                account.put( "calendars", calArr );
                accountArr.put( i, account );
            }
        }

        response.put( "result", accountArr );
        // The full response is also printed to standard output.
        System.out.println( response.toString() );

        msg.respond( response.toString() );
    }

    /**
     * Counts the dates a rule yields from the start's local date, stopping after endValidity's
     * date unless endValidity is Long.MAX_VALUE, with a cap. Because ++count runs before the
     * comparison, the 101st date makes count 101 and stops, so an endless rule answers 101; a rule
     * yielding three dates before the end answers 3.
     */
    public void getOccurenceCount( ServiceMessage msg )
    throws JSONException, LSException, ParseException {
        JSONObject params = msg.getJSONPayload();
        DateTime start = new DateTime( params.getLong( "startTimestamp" ) );
        LocalDate startDate = start.toLocalDate();
        long endValidity = params.getLong( "endValidity" );
        LocalDate recurrenceEndDate = new LocalDate( endValidity );
        Boolean isInfinite = endValidity == Long.MAX_VALUE;
        int count = 0;

        // The rule text is expanded with the rfc2445 Joda iterator starting at the local start
        // date.
        for ( LocalDate date : LocalDateIteratorFactory.createLocalDateIterable( params.getString( "rrule" ), startDate, true ) ) {

            // finiteCheck is tested first and short-circuits, so the first date past the end stops
            // the loop without being counted.
            Boolean finiteCheck = !isInfinite && date.isAfter( recurrenceEndDate );

            // The cap keeps endless or very long rules from being walked to the end.
            if ( finiteCheck || ++count > 100 ) {
                break;
            }

        }

        msg.respond( "{\"count\":" + count + "}" );
    }

    /**
     * Returns all calendars as a JSON object keyed "id<n>", plus a synthetic "all" entry. Each
     * entry's inner id is the plain number, so clients combine the prefix with it; getCalendarId
     * strips the prefix on the way back. A subscribing request is replayed by
     * calendarTableChanged.
     */
    public void getCalendars( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException, ParseException {
        addSubscriber( msg, GET_CALENDARS_SUBSCRIBERS );

        JSONObject response = new JSONObject();
        JSONObject calendarMap = new JSONObject();

        // The "all" entry is always present, even with no stored calendars, and is marked not
        // read-only.
        JSONObject allCalendars = new JSONObject();
        allCalendars.put( "id", "all" );
        allCalendars.put( "name", "All Calendars" );
        allCalendars.put( "syncSource", "All Calendars" );
        allCalendars.put( "isReadOnly", Boolean.FALSE );
        calendarMap.put( "all", allCalendars );

        List<Calendar> calendars = ActiveRecord.findAll( Calendar.class );

        for ( Calendar c : calendars ) {
            JSONObject jsonCalendar = new JSONObject();

            // The map key carries the "id" prefix while the stored "id" value below stays numeric.
            String id = "id" + c.getId();

            jsonCalendar.put( "id", c.getId() );
            jsonCalendar.put( "name", c.getName() );
            jsonCalendar.put( "syncSource", c.syncSource );
            jsonCalendar.put( "isReadOnly", c.isReadOnly );

            calendarMap.put( id, jsonCalendar );
        }

        response.put( "calendars", calendarMap );
        msg.respond( response.toString() );
    }

    /**
     * Lists calendars grouped by account. One joined query returns a row per calendar with its
     * account and login columns; rows are folded into one object per account id, each with a
     * calendars array. Subscribing requests are replayed by calendarTableChanged and
     * accountTableChanged.
     */
    public void getCalendarsByAccount( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException, ParseException {
        addSubscriber( msg, GET_CALENDARS_BY_ACCOUNT_SUBSCRIBERS );

        Column accountId = Column.create( "Account.id", long.class ).alias( "accountId" );
        Column accountName = Column.create( "Account.name", String.class ).alias( "accountName" );
        Column accountIcons = Column.create( "Account.accountSpecificIcons", String.class ).alias( "accountIcons" );
        Column userName = Column.create( "Credentials.login", String.class ).alias( "userName" );
        Column calendarId = Column.create( "Calendar.id", long.class ).alias( "calendarId" );
        Column calendarName = Column.create( "Calendar.name", String.class ).alias( "calendarName" );
        Column calendarSyncSource = Column.create( "Calendar.syncSource", String.class ).alias( "calendarSyncSource" );
        Column calendarReadOnly = Column.create( "Calendar.isReadOnly", Boolean.class ).alias( "calendarReadOnly" );
        Column calendarColor = Column.create( "Calendar.color", String.class ).alias( "calendarColor" );
        Column calendarExcludeFromAll = Column.create( "Calendar.excludeFromAll", Boolean.class ).alias( "calendarExcludeFromAll" );

        // Calendar, Account and Credentials are joined by Sql.join; each alias names the table
        // that the Column definitions above refer to.
        SqlFind<ActiveRecordSlice> query = Sql.join( Sql.join( Sql.allAs( Calendar.class, "Calendar" ).slices( calendarId,
                                                                             calendarName,
                                                                             calendarReadOnly,
                                                                             calendarSyncSource,
                                                                             calendarColor,
                                                                             calendarExcludeFromAll ),
                                                               Sql.allAs( Account.class, "Account" ).slices( accountId,
                                                                             accountName,
                                                                             accountIcons ) ),
                                                     Sql.allAs( Credentials.class, "Credentials" ).slices( userName ) );

        JSONObject result = new JSONObject();
        JSONArray accounts = new JSONArray();
        result.put( "accounts", accounts );
        // Groups rows by account id; the accounts array is filled from its values afterwards, so
        // account order in the response is the Hashtable's order, not the query's.
        Hashtable<Long,JSONObject> accountObjects = new Hashtable<Long, JSONObject>();

        List<ActiveRecordSlice> slices = ActiveRecord.find( query );
        for ( ActiveRecordSlice slice : slices ) {

            // The accountId column is declared long, and its value is cast to Long here.
            long accountIdValue = ( ( Long ) slice.getField( "accountId" ) ).longValue();

            JSONObject account = accountObjects.get( accountIdValue );
            if ( account == null ) {
                account = new JSONObject();

                // The login is shortened to the text before its first '@'; a login starting with
                // '@' (index 0) or without '@' is kept whole.
                String login = ( String ) slice.getField( "userName" );
                int index = login.indexOf( '@' );
                if ( index > 0 ) {
                    login = login.substring( 0, index );
                }

                account.put( "id", accountIdValue );
                account.put( "name", slice.getField( "accountName" ) );
                account.put( "userName", login );
                account.put( "icons", slice.getField( "accountIcons" ) );
                account.put( "calendars", new JSONArray() );

                accountObjects.put( accountIdValue, account );
            }

            JSONArray calendars = account.getJSONArray( "calendars" );

            JSONObject calendar = new JSONObject();

            calendar.put( "id", slice.getField( "calendarId" ) );
            calendar.put( "name", slice.getField( "calendarName" ) );
            calendar.put( "readOnly", slice.getField( "calendarReadOnly" ) );
            calendar.put( "syncSource", slice.getField( "calendarSyncSource" ) );
            calendar.put( "color", slice.getField( "calendarColor" ) );
            calendar.put( "excludeFromAll", slice.getField( "calendarExcludeFromAll" ) );

            calendars.put( calendar );
        }

        // The accounts array was already put into result above, so adding to it here still shows
        // up in the response.
        for ( JSONObject acct : accountObjects.values() ) {
            accounts.put( acct );
        }

        msg.respond( result.toString() );
    }

    /**
     * Updates color and excludeFromAll for each listed calendar id; unknown ids are skipped. Every
     * found calendar is saved even when neither key is present. Refresh notifications go out only
     * when at least one calendar was found, and both calendar and event classes are refreshed.
     */
    public void setCalendars( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException {
        final String CALENDARS = "calendars";
        final String ID = "id";
        final String COLOR = "color";
        final String EXCLUDE_FROM_ALL = "excludeFromAll";

        JSONObject params = msg.getJSONPayload();
        Batch b = new Batch();
        JSONArray calendarArr = params.getJSONArray( CALENDARS );

        Boolean dirty = false;

        if ( calendarArr != null ) {
            for ( int i = 0 ; i < calendarArr.length() ; i++ ) {
                JSONObject calendar = calendarArr.getJSONObject( i );

                // getLong throws JSONException for an entry without an id, before b.execute, so no
                // earlier changes in the batch are written.
                long id = calendar.getLong( ID );

                Calendar cal = ActiveRecord.findById( Calendar.class, id );

                if ( cal != null ) {

                    if ( calendar.has( COLOR ) ) {
                        cal.color = calendar.optString( COLOR );
                    }

                    if ( calendar.has( EXCLUDE_FROM_ALL ) ) {
                        cal.excludeFromAll = calendar.optBoolean( EXCLUDE_FROM_ALL );
                    }

                    // Queued and written together by b.execute below.
                    cal.save( b );
                    dirty = true;
                }
            }

        }

        b.execute();

        // Both classes are refreshed, so event subscribers are replayed too, not only calendar
        // subscribers.
        if ( dirty ) {
            Database.notifyClassRefreshEvent( Calendar.class );
            Database.notifyClassRefreshEvent( CalendarEvent.class );
        }

        msg.respondTrue();
    }
    
    /**
     * Service wrapper: parses the request's rrule text and answers its JSON model.
     */
    public void getRruleModelFromString( ServiceMessage msg )
    throws JSONException, LSException, ParseException {
        JSONObject model = getRruleModelFromString( msg.getJSONPayload().getString( "rrule" ) );
        msg.respond( model.toString() );
    }

    /**
     * Parses rule text with the default zone and turns the first RRULE object into a JSON model:
     * frequency, week start, until, count, interval, and each BY-list as an array. count and
     * interval are always present; until, frequency and weekstart only when set.
     */
    private static JSONObject getRruleModelFromString( String rrule ) throws ParseException, JSONException {
        RRule rruleObj = null;
        IcalObject[] objects = IcalContentLines.parse( rrule, TimeZone.getDefault(), true );
        // Other content lines in the text, such as EXDATE lines appended by deleteEvent, are
        // skipped; only the first RRULE is used.
        for ( IcalObject obj : objects ) {
            if ( obj.getName().equals( "RRULE" ) ) {
                rruleObj = ( RRule ) obj;
                break;
            }
        }

        JSONObject model = new JSONObject();
        // rruleObj is used directly, so the text must contain an RRULE line for this method to
        // build a model.
        if ( rruleObj.getFreq() != null ) {
            model.put( "frequency", rruleObj.getFreq().toString() );
        }
        if ( rruleObj.getWkSt() != null ) {
            model.put( "weekstart", rruleObj.getWkSt().toString() );
        }
        DateValue until = rruleObj.getUntil();
        if ( until != null ) { // UNTIL must be in UTC.

            // A date-time UNTIL without a trailing Z gets one appended; a date-only value, which
            // has no 'T', is left as it is.
            if ( until.toString().contains( "T" ) && !until.toString().endsWith( "Z" ) ) {
                model.put( "until", until + "Z" );
            } else {
                model.put( "until", until );
            }
        }
        // getCount and getInterval are put even when the rule does not set them, so the model
        // always has both keys.
        model.put( "count", rruleObj.getCount() );
        model.put( "interval", rruleObj.getInterval() );
        JSONArray byday = new JSONArray();
        for ( WeekdayNum wn : rruleObj.getByDay() ) {
            byday.put( wn );
        }
        model.put( "byday", byday );
        model.put( "bymonth", intArrayToJsonArray( rruleObj.getByMonth() ) );
        model.put( "bymonthday", intArrayToJsonArray( rruleObj.getByMonthDay() ) );
        model.put( "byweekno", intArrayToJsonArray( rruleObj.getByWeekNo() ) );
        model.put( "byyearday", intArrayToJsonArray( rruleObj.getByYearDay() ) );
        model.put( "byhour", intArrayToJsonArray( rruleObj.getByHour() ) );
        model.put( "byminute", intArrayToJsonArray( rruleObj.getByMinute() ) );
        model.put( "bysecond", intArrayToJsonArray( rruleObj.getBySecond() ) );
        model.put( "bysetpos", intArrayToJsonArray( rruleObj.getBySetPos() ) );

        return model;
    }

    /**
     * Copies the ints in order; an empty array gives [].
     */
    private static JSONArray intArrayToJsonArray( int[] array ) {
        JSONArray json = new JSONArray();
        for ( int i : array ) {
            json.put( i );
        }
        return json;
    }

    /**
     * Looks up the EMAIL account with the given domain and login and answers its id as a string,
     * or an error naming both values when none matches.
     */
    public void getEmailAccountId( ServiceMessage msg ) throws JSONException, ActiveRecordException, LSException {

        final String DOMAIN = "accountDomain";
        final String LOGIN =  "accountLogin";
        final String ID = "accountId";

        JSONObject params = msg.getJSONPayload();
        String acctDomain = params.getString( DOMAIN );
        String acctLogin = params.getString( LOGIN );

        // The service name "EMAIL" is fixed; createReminderTask uses the same lookup to fill
        // emailAccountId.
        Account emailAcct = AccountManager.findAccountByDomainUsernameAndService( acctDomain, acctLogin, "EMAIL" );

        JSONObject result = new JSONObject();

        if ( emailAcct != null ) {
            result.put( ID, emailAcct.getIdAsString() );
            msg.respond( result.toString() );
        } else {
            msg.respondError( "error", "unable to find an email account with domain " + acctDomain + " login " + acctLogin + "." );
        }

    }

    //Callbacks

    public void eventTableChanged( SimpleMessage<DatabaseNotification> message ) {
        // Handles one batch of CalendarEvent table events. CREATED and CHANGED events with a
        // record schedule or remove that event's reminder task, and CHANGED events also update the
        // cache. A CHANGED event without a record removes the task, and DELETED removes the cache
        // entry and both the reminder and the snooze task. Any CLASS_REFRESH_NEEDED event clears
        // the cache and replays the change, events and busy-days subscribers.
        boolean needsRefresh = false;
        ArrayList<String> alreadyProcessed = new ArrayList<String>();

        // Refresh is only flagged inside the loop and acted on after it, so a batch with many
        // refresh events replays subscribers once.
        for ( Event databaseEvent : message.getPayload().getEvents() ) {
            if ( databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED ) {
                needsRefresh = true;
            }

            try {
                // Same key form as restoreCompleted and scheduleNextReminder use, so updateTask
                // and removeTask address one task per event id.
                String schedulerKey = "calendar-event-" + databaseEvent.getObjectId();
                // The snooze key has no '-' before the id, so event 42 gives "calendar-snooze42"
                // next to "calendar-event-42".
                String snoozeKey    = "calendar-snooze"+databaseEvent.getObjectId();

                JSONObject payload = new JSONObject();
                JSONObject snoozePayload = new JSONObject();
                payload.put( "key", schedulerKey );
                snoozePayload.put( "key", snoozeKey );

                // Refresh and other event types get no task handling.
                if ( databaseEvent.getType() == Event.Type.CREATED || databaseEvent.getType() == Event.Type.CHANGED ) {
                    CalendarEvent calendarEvent = ( CalendarEvent ) databaseEvent.getRecord();

                    if ( calendarEvent != null ) {
                        // Only CHANGED updates the cache per event; CREATED leaves the cache
                        // untouched unless a refresh follows.
                        if(databaseEvent.getType() == Event.Type.CHANGED) {
                            cache.eventChanged(calendarEvent);
                        }
                        //Track events we have already processed. Since an event
                        //can cause multiple events to fire.
                        if ( alreadyProcessed.contains( schedulerKey ) ) {
                            continue;
                        }

                        // Keys are marked after the cache update above, so repeated CHANGED
                        // entries for one event all reach cache.eventChanged but schedule only one
                        // task.
                        alreadyProcessed.add( schedulerKey );

                        // Reminders are computed from today for each created or changed event.
                        DateTime reminder = getReminderTime( calendarEvent, new LocalDate() );

                        if ( reminder != null ) {
                            createReminderTask( payload, calendarEvent, reminder );


                        } else {
                            // No alarm, or an occurrence already past, removes any earlier task
                            // under the same key.
                            sendMessage( "luna://com.belraria.taskScheduler/removeTask", payload.toString(), null );                       
                        }
                    } else {
                        // A CHANGED event whose record is null removes its task; a CREATED one
                        // without a record does nothing.
                        if(databaseEvent.getType()!=Event.Type.CREATED) 
                                sendMessage( "luna://com.belraria.taskScheduler/removeTask", payload.toString(), null );                        
                    }
                } else if(databaseEvent.getType() == Event.Type.DELETED){
                        // The cache entry goes first, then the reminder and snooze tasks for that
                        // id are removed.
                        cache.eventDeleted(databaseEvent.getObjectId());
                        sendMessage("luna://com.belraria.taskScheduler/removeTask", payload.toString(), null);   
                        sendMessage("luna://com.belraria.taskScheduler/removeTask", snoozePayload.toString(), null);   
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

        }

        // The cache is cleared before replaying so getEvents and getBusyDays rebuild their answers
        // from the database.
        if ( needsRefresh ) {
            cache.clear();
            for ( ServiceMessage msg : GET_EVENT_CHANGE_SUBCRIBERS ) {
                try {
                    msg.respond( "{\"changed\":true}" );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }

            // Each replay goes through the full request handler, including addSubscriber, whose
            // contains check keeps the list from growing.
            for ( ServiceMessage msg : GET_EVENTS_SUBCRIBERS ) {
                try {
                    getEvents( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }

            for ( ServiceMessage msg : GET_BUSYDAYS_SUBCRIBERS ) {
                try {
                    getBusyDays( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }
        }

    }//end eventTableChanged
    
    /**
     * Schedules the reminder after a given occurrence of a recurring event. The id comes in the
     * id-start-end form: "42-1000-2000" gives event 42 and start 1000, and the reminder is then
     * searched from the local day after 1000. Non-recurring events, ids without a start part, and
     * occurrences with no due reminder just answer true.
     */
    public void scheduleNextReminder( ServiceMessage msg )
    throws JSONException, LSException, ActiveRecordException {
        final String ID = "id";

        JSONObject params = msg.getJSONPayload();

        CalendarEvent event = null;
        long id = -1;

        // A missing id leaves -1, which skips all work and still answers true.
        if ( params.has( ID ) ) {
            try {
                id = parseEventId( msg );
            } catch ( Exception e ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid - must be a positive integer." );
                return;
            }
        }

        if ( id > 0 ) {
            event = ActiveRecord.findById( CalendarEvent.class, id );

            if ( event == null ) {
                msg.respondError( "ErrorGenericInvalidParameter", "id is invalid, failed to find existing record." );
                return;
            }

            // A non-recurring event schedules nothing here.
            if ( !event.isRecurring() ) {
                //One-time event. This is not supported.
            } else {
                // parseEventStart returns 0 for "42" or "42-1000", which skips scheduling.
                long startTimestamp = parseEventStart( msg );
                if ( startTimestamp > 0 ) {
                    // Searching from the following day moves past the occurrence just reported,
                    // toward the next one.
                    DateTime reminder = getReminderTime( event, new LocalDate( startTimestamp ).plusDays( 1 ) );
                    if ( reminder != null ) {
                        String schedulerKey = "calendar-event-" + id;
                        JSONObject payload = new JSONObject();
                        payload.put( "key", schedulerKey );

                        createReminderTask( payload, event, reminder );
                    }
                }
            }

        }

        msg.respondTrue();
    }

    /**
     * Builds and sends an updateTask payload that opens the calendar app at the reminder time with
     * the occurrence's subject, location, all-day flag, attendees and an alarm id in id-start-end
     * form. The caller supplies the payload holding the key. A null reminder sends nothing.
     */
    private void createReminderTask( JSONObject payload, CalendarEvent calendarEvent, DateTime reminder )
    throws JSONException {

        if ( reminder != null ) {
            // English day and month names come from Locale.US, whatever the device locale is.
            String rfc822 = reminder.toString( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US );

            payload.put( "uri", "luna://com.belraria.applicationManager/open" );

            JSONObject arguments = new JSONObject();
            arguments.put( "id", "com.belraria.app.calendar" );

            DateTime startEvent = calendarEvent.getStartTimeInDefaultTimeZone();
            DateTime endEvent = calendarEvent.getEndTimeInDefaultTimeZone();

            if ( calendarEvent.isRecurring() ) {
                // Time-of-day difference only: 09:00 to 10:30 gives 5,400,000 ms added to the
                // found start.
                long duration = endEvent.getMillisOfDay() - startEvent.getMillisOfDay();
                // The occurrence is searched from the reminder's local date, not from today as in
                // restoreCompleted.
                startEvent = CalendarEventFinder.getStartOfNextOccurrence( calendarEvent, reminder.toLocalDate() );
                if ( startEvent == null ) {
                    startEvent = calendarEvent.getStartTimeInDefaultTimeZone();
                }
                endEvent = startEvent.plus( duration );
            }

            JSONObject params = new JSONObject();

            try {
            	List<CalendarEventAttendee> attendees = calendarEvent.getAttendees();
            	if ( attendees.size() == 0 ) {
            		CalendarEvent parent = calendarEvent.parent.get();
            		if ( parent != null ) {
            			attendees = parent.getAttendees();
            		}
            	}
                JSONArray jsonAttendees = new JSONArray();
                for ( int i = 0 ; i < attendees.size() ; i++ ) {
                    CalendarEventAttendee attendee = attendees.get( i );
                    JSONObject jsonAttendee = new JSONObject();
                    jsonAttendee.put( "name", attendee.name );
                    jsonAttendee.put( "email", attendee.email );
                    jsonAttendees.put( jsonAttendee );
                }

                // emailAccountId is added only when there are attendees, the event has an account,
                // and an EMAIL account with the same domain and login exists.
                if ( attendees.size() > 0 ) { //Add an emailAccountId, if there is one.
                    Account acct = calendarEvent.getAccount();
                    if ( acct != null ) {
                        Account emailAcct = AccountManager.findAccountByDomainUsernameAndService( acct.getAccountDomain(), acct.getLogin(), "EMAIL" );
                        if ( emailAcct != null ) {
                            params.put( "emailAccountId", emailAcct.getIdAsString() );
                        }
                    }
                }
                params.put( "attendees", jsonAttendees );
            } catch ( ActiveRecordException e ) {
                e.printStackTrace();
            }

            // The same id-start-end text that getEvent returns as reminderLongId, so both sides
            // refer to one occurrence the same way.
            params.put( "alarm", calendarEvent.getId() + "-" + startEvent.getMillis() + "-" + endEvent.getMillis() );
            params.put( "subject", calendarEvent.subject );
            params.put( "location", calendarEvent.location );
            params.put( "isAllDay", calendarEvent.isAllDay() );
            arguments.put( "params", params );

            payload.put( "arguments", arguments );

            JSONObject start = new JSONObject();
            start.put( "date", rfc822 );
            payload.put( "start", start );

            // The prerequisite list holds the single entry "MSM_OFF", passed through unchanged.
            JSONArray prereq = new JSONArray();
            prereq.put( "MSM_OFF" );
            payload.put( "prereq", prereq );

            
            JSONObject misfire = new JSONObject();
            misfire.put( "executeNow", true );
            payload.put( "misfirePolicy", misfire );
            

            // Fire-and-forget: the callback is null, so a failed update goes unnoticed here.
            sendMessage( "luna://com.belraria.taskScheduler/updateTask", payload.toString(), null );
        }
    }

    /**
     * Handles custom events on the Calendar class. A CLASS_REFRESH_NEEDED event clears the cache
     * and replays the four calendar-list subscriber groups. Any event described as "deleted" asks
     * for an event-class refresh, so event views also update after a calendar is removed.
     */
    public void calendarTableChanged( SimpleMessage<DatabaseNotification> message ) {
        boolean needsRefresh = false;
        boolean eventTableNeedsRefresh = false;

        for ( Event databaseEvent : message.getPayload().getEvents() ) {
            if ( databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED ) {
                needsRefresh = true;
            }

            // The description is compared with the exact text "deleted"; a null description is
            // skipped.
            String description = databaseEvent.getDescription();
            if ( description != null && description.equals( "deleted" ) ) {
                eventTableNeedsRefresh = true;
            }
        }

        // Each replay runs the full handler for the stored request, so an exception in one
        // subscriber only prints and the loop goes on.
        if ( needsRefresh ) {
            cache.clear();
            for ( ServiceMessage msg : GET_CALENDARS_SUBSCRIBERS ) {
                try {
                    getCalendars( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }

            for ( ServiceMessage msg : GET_CALENDARS_BY_ACCOUNT_SUBSCRIBERS ) {
                try {
                    getCalendarsByAccount( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }

            for ( ServiceMessage msg : GET_CALENDARS_FOR_SYNC_ACCOUNT_SUBSCRIBERS ) {
                try {
                    getCalendarsForSyncAccount( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }

            for ( ServiceMessage msg : GET_CALENDARS_FOR_SYNC_ACCOUNTLIST_SUBSCRIBERS ) {
                try {
                    getCalendarsForAccountList( msg );
                } catch (Throwable t ) {
                    t.printStackTrace();
                }
            }
        }

        // Sent after the loop so a batch with several deletions asks for one event refresh.
        if ( eventTableNeedsRefresh ) {
            Database.notifyClassRefreshEvent( CalendarEvent.class );
        }

    }//end calendarTableChanged

    /**
     * Ignores the notification's content and replays each stored getCalendarPrefs request, which
     * reads the record again. The contains check in addSubscriber keeps the replay from adding the
     * request twice.
     */
    public void calendarPrefsChanged( SimpleMessage<DatabaseNotification> message ) {

        for ( ServiceMessage subscriber : CALENDAR_PREFS_SUBSCRIBERS ) {
        	try {
        		getCalendarPrefs( subscriber );
        	} catch (Throwable t ) {
        		t.printStackTrace();
        	}        	
        }

    }//end calendarPrefsChanged



    /**
     * Only the by-account subscribers are replayed, since that response is the one that carries
     * account names, logins and icons.
     */
    public void accountTableChanged( SimpleMessage<DatabaseNotification> message ) {

        for ( ServiceMessage subscriber : GET_CALENDARS_BY_ACCOUNT_SUBSCRIBERS ) {
        	try {
        		 getCalendarsByAccount( subscriber );
        	} catch (Throwable t ) {
        		t.printStackTrace();
        	}
        }

    }//end accountTableChanged

    /**
     * Replays call handlers that call this again with the same message object, so the contains
     * check keeps each list free of duplicates.
     */
    private void addSubscriber( ServiceMessage msg, List<ServiceMessage> subscriberList ) throws JSONException {
        //only add requests asking for a subscription, if they are already in the list, then don't re-add
        if ( msg.getJSONPayload().optBoolean( "subscribe" ) && !subscriberList.contains( msg ) ) {
            subscriberList.add( msg );
        }
    }


    /**
     * Parses the text before the first '-' as the id: "42-1000-2000" gives 42 and "42" gives 42. A
     * leading '-' is at index 0, so "-5" parses whole as -5, which callers reject with their id >
     * 0 checks. Non-numeric text throws NumberFormatException.
     */
    private static long parseEventId( ServiceMessage msg ) throws JSONException {
        JSONObject params = msg.getJSONPayload();
        String id = params.getString( "id" );

        // Only an index above 0 cuts the string; a '-' at the start is kept as a sign.
        int index = id.indexOf( '-' );
        if ( index > 0 ) {
            id = id.substring( 0, index );
        }

        return Long.parseLong( id );
    }

    /**
     * Parses the middle part of an id-start-end string: "42-1000-2000" gives 1000. Without two '-'
     * characters, as in "42" or "42-1000", it returns 0; a non-numeric middle throws
     * NumberFormatException.
     */
    private static long parseEventStart( ServiceMessage msg ) throws JSONException {
        JSONObject params = msg.getJSONPayload();
        String id = params.getString( "id" );

        int index1 = id.indexOf( '-' );
        if ( index1 > 0 ) {
            // The second '-' is searched after the first one, so the end part is never read.
            int index2 = id.indexOf( '-', index1 + 1 );
            if ( index2 > 0 ) {
                return Long.parseLong( id.substring( index1 + 1, index2 ) );
            }
        }

        return 0;
    }

    /**
     * Returns when a reminder should fire, or null for no reminder. No alarm, an empty alarm or
     * "none" give null. The first occurrence from nextDate (or the stored start) is kept if it
     * started less than an hour ago and has not ended; otherwise a recurring event tries the
     * occurrence from the next day and a non-recurring one gives null. The alarm period is then
     * applied to that start.
     */
    private static DateTime getReminderTime( CalendarEvent evt, LocalDate nextDate ) {
        if ( evt.alarm == null
        ||   evt.alarm.length() == 0
        ||   evt.alarm.equals( "none" ) ) {
            return null;
        }

        // Falls back to the stored start when no occurrence is found, so non-recurring events
        // still get a candidate.
        DateTime reminder = CalendarEventFinder.getStartOfNextOccurrence( evt, nextDate );

        if ( reminder == null ) {
            reminder = evt.getStartTimeInDefaultTimeZone();
        }

        //Occurrences that started over an hour ago or have already ended are skipped
        if ( reminder.isAfter( new DateTime().minusHours( 1 ) ) &&
        reminder.plus( evt.endTimestamp - evt.startTimestamp ).getMillis() > new DateTime().getMillis() ) {
            //This is the next occurrence
        } else if ( evt.isRecurring() ) {
                // This later occurrence is used without the time-window check above.
                reminder = CalendarEventFinder.getStartOfNextOccurrence( evt, nextDate.plusDays(1) );
                if ( reminder == null ) {
                    return null;
                }
        } else {
            return null;
        }

        String alarm = evt.alarm;
        Boolean alarmBefore = true;

        // A leading '-' or no sign means before the start; a leading '+' means after it. "-PT15M"
        // and "PT15M" both fire 15 minutes early, and "+PT5M" fires 5 minutes late.
        if ( alarm.startsWith( "-" ) ) {
            alarm = alarm.substring( 1 );
        }
        if ( alarm.startsWith( "+" ) ) {
            alarm = alarm.substring( 1 );
            alarmBefore = false;
        }

        try {
            // The rest of the alarm must be an ISO-8601 period such as PT15M or P1D, parsed by
            // Joda's standard period format.
            Period p = ISOPeriodFormat.standard().parsePeriod( alarm );
            return alarmBefore
            ?   reminder.minus( p )
            :   reminder.plus( p );
        } catch ( Exception e ) {
            // An alarm that does not parse as a period falls back to 15 minutes before the start.
            return reminder.minusMinutes( 15 );
        }
    }

    /**
     * Drops a cancelled request from the list matching its method name, then lets the base class
     * finish. The names must match the public handler names that add subscribers; any other method
     * name only reaches the base class.
     */
    @Override
    protected void cancelMessage( ServiceMessage message ) {
        if ( message.getMethod().equals( "getEvents" ) ) {
            GET_EVENTS_SUBCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getBusyDays" ) ) {
            GET_BUSYDAYS_SUBCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getCalendars" ) ) {
            GET_CALENDARS_SUBSCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getCalendarsByAccount" ) ) {
            GET_CALENDARS_BY_ACCOUNT_SUBSCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getCalendarPrefs" ) ) {
            CALENDAR_PREFS_SUBSCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getEventChange" ) ) {
            GET_EVENT_CHANGE_SUBCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getCalendarsForSyncAccount" ) ) {
            GET_CALENDARS_FOR_SYNC_ACCOUNT_SUBSCRIBERS.remove( message );
        } else if ( message.getMethod().equals( "getCalendarsForAccountList" ) ) {
            GET_CALENDARS_FOR_SYNC_ACCOUNTLIST_SUBSCRIBERS.remove( message );
        }

        super.cancelMessage( message );
    }

    /**
     * Unregisters each observer with the message object it was registered with, then clears the
     * fields before the base cleanup runs.
     */
    @Override
    public void cleanup() {
        ActiveRecord.removeClassObserver( CalendarEvent.class, this, eventObserverMessage );
        ActiveRecord.removeClassObserver( Calendar.class, this, calendarObserverMessage );
        ActiveRecord.removeClassObserver( CalendarPrefs.class, this, calendarPrefsObserverMessage );
        ActiveRecord.removeClassObserver( Account.class, this, accountObserverMessage );

        eventObserverMessage = null;
        calendarObserverMessage = null;
        calendarPrefsObserverMessage = null;
        accountObserverMessage = null;

        super.cleanup();
    }
    
    /**
     * Static setup: creates the prefs record if there is none, makes sure the local calendar
     * exists, does one save and delete of an event and an attendee, and loads the timezone
     * records. A failing save or delete throws ActiveRecordException out of here before the
     * timezones are loaded.
     */
    public static void setupDefaultData() throws ActiveRecordException {
        // Get the default entries going.
        CalendarPrefs prefs = ActiveRecord.findFirst( CalendarPrefs.class );
        if ( prefs == null ) {
            prefs = new CalendarPrefs();
            if ( prefs != null ) {
                prefs.save();
            }
        }

        // The return value is not needed; only the call's effect is.
        LocalCalendar.get();

        // Save and delete a record of each kind once up front.
        CalendarEvent e = new CalendarEvent();
        // Each record is deleted right after it is saved, so the round trip leaves no event or
        // attendee behind.
        e.save();
        e.delete();
        CalendarEventAttendee attendee = new CalendarEventAttendee();
        attendee.save();
        attendee.delete();

        // Runs last, after the other default records exist.
        setupVTimezone();
        
    }
   

    /**
     * Reads a stream into text in 1024-byte chunks, decoding each chunk with the platform charset.
     * Any exception, including a NullPointerException for a missing resource, is printed and the
     * text read so far is returned, so a missing resource gives an empty string.
     */
    private static String streamToString(InputStream source) {
        byte[] buffer = new byte[1024];
        StringBuffer result = new StringBuffer();

        try {
                // read returns -1 at end of stream, which ends the loop; a 0 return appends
                // nothing and reads again.
                for (int bytesRead = source.read(buffer); bytesRead != -1; bytesRead = source.read(buffer)) {
                        result.append(new String(buffer, 0, bytesRead));
                }
        }
        catch (Exception e) {
                // Read errors are not rethrown, so callers cannot tell a failed read from a short
                // resource.
                e.printStackTrace();
        }

        return result.toString();
    }

   
    /**
     * Reads the resource list "zoneinfofiles.txt", one resource path per line, and stores one
     * VTimezone record per listed file. A missing list reads as empty, so the loop does not run.
     */
    private static void setupVTimezone() {
        System.out.println("*****in setupVTimeZone");

        String stream = "";
        // Resources are loaded through the class's own class loader, so paths in the list are
        // resolved on its classpath.
        InputStream inStream = CalendarService.class.getClassLoader().getResourceAsStream("zoneinfofiles.txt");

        stream = streamToString(inStream);

        // Each pass takes one line and shortens the remaining text until it is empty.
        while ( stream.length() > 0 ) {
            String path = null;
            int indend = stream.indexOf("\n");
            if(indend != -1)
                path = stream.substring(0, indend);
            else {
                // last line without a trailing newline
                path = stream;
                // Setting indend to the last index makes the substring below start at the length
                // and return "", ending the loop. For "a\nb", the first pass takes "a", and the
                // second takes "b" and leaves "".
                indend = stream.length() - 1;
            }
            if(path != null) {
                System.out.println("*****path:" + path);
                // A path that does not exist reads as an empty string, and the helpers below
                // return null ids and text for it.
                String content = streamToString(CalendarService.class.getClassLoader().getResourceAsStream(path));
                addToTimeZoneTable(content);
            }

            // Skips the line and its '\n'; a trailing '\r' on a line would stay part of the path.
            stream = stream.substring( indend + 1);
        }                
   }
	
   /**
    * Builds one VTimezone from a file's TZID value and its VTIMEZONE block and saves it; a failed
    * save is printed and the next file goes on.
    */
   private static  void addToTimeZoneTable( String contents ) {
       String tzId = getTimeZoneId( contents );
       String VTz = getVTimeZone( contents );
       VTimezone v = new VTimezone( tzId, VTz );

       // Save errors are printed only, so one bad file does not stop the rest.
       try { 
           v.save();
       } catch (ActiveRecordException ex ) {
          ex.printStackTrace();
       }
		
   }

   /**
    * Returns the text after "TZID:" up to the end of that line, trying CRLF first and then LF:
    * "...\r\nTZID:Europe/Paris\r\n" gives "Europe/Paris". Null contents, or "TZID:" not found
    * after the first character, give null.
    */
   private static String getTimeZoneId(String contents) {
       int index1, index2, index3;
       String timeZoneId = null;

       if( contents != null ) {
           // The first "TZID:" in the file is used.
           index1 = contents.indexOf( "TZID:" );
           if( index1 > 0 ) {
               index2 = contents.indexOf( "\r\n", index1 );
               if(index2 == -1) 
                    index2 = contents.indexOf( "\n" , index1 );
               // Searching from index1 finds the colon inside "TZID:" itself, at index1 + 4, so
               // the id starts right after it.
               index3 = contents.indexOf( ":", index1);
               timeZoneId = contents.substring(index3+1, index2); 
           }
       }

       return timeZoneId;
   }
		
   /**
    * Returns the text from "BEGIN:VTIMEZONE" through the end of the "END:VTIMEZONE" line, always
    * ending in "\r\n". Null contents, or no BEGIN line after the first character, give null.
    */
   private static String getVTimeZone(String contents) {
        int index1, index2, index3;
        String VTz = null;

        if( contents != null ) {
             index1 = contents.indexOf( "BEGIN:VTIMEZONE" );
             if( index1 > 0 ) {
                  // The END line is searched after BEGIN, so the first complete block is taken.
                  index2 = contents.indexOf( "END:VTIMEZONE", index1 );
                  index3 = contents.indexOf( "\r\n", index2 );
                  // For LF files the block is cut before the '\n' and "\r\n" is added, so both
                  // kinds of file give the same CRLF ending.
                  if(index3 == -1){
                     index3 = contents.indexOf( "\n" , index2 );
                     VTz = contents.substring(index1, index3); 
                     VTz = VTz + "\r\n";
                  }
                  else {
                     // index3 + 2 keeps the CRLF that ends the END:VTIMEZONE line.
                     VTz = contents.substring(index1, index3+2); 
                  }
             }
        }

        return VTz;
    }
}
