/*
 * Turns a calendar event into a JSON string for backup and rebuilds it on restore. serialize wraps
 * serializeData, which writes the inherited field data and then the relations. Each attendee is
 * serialized through mInfo and stored as an array of strings, and the owning calendar is stored as
 * its backup ID. deSerialize reverses this after the base class restores the fields: it finds the
 * calendar by backup ID through a query cached in calendarMap, and restores each attendee string
 * through mInfo inside the caller's batch. Both JSON keys are fully qualified class names, so the
 * two directions must agree on them.
 */
package com.belraria.backup.serializer;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class CalendarEventSerializer extends GenericSerializer
{
	public CalendarEventSerializer(SerializedInfo info)
	{
		super(info);
	}

	private final DebugLogger logger = DebugLogger.getLogger("CalendarEventSerializer");
	
	// Cache calendar
	private Map<Long, Calendar> calendarMap = new HashMap<Long, Calendar>();
	
	@Override
	public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException
	{
		// Rejects any record that is not a calendar event before the casts below.
		if (!(arbase instanceof com.belraria.pim.CalendarEvent))
			throw new ActiveRecordException(getClass(), "Invalid serializer" + arbase.getClass().getName());

		try
		{
			SerializedInfo.Data info = new SerializedInfo.Data();

			// Serialize the data
			info.serializedData = serializeData(arbase);
			info.backupID = ((Annotation.Backup) arbase).getBackupID();
			info.id = arbase.getId();
			info.type = getClassType(arbase);
			return info;

		} catch (ActiveRecordException are)
		{
			// ActiveRecordExceptions pass through unchanged; any other exception is wrapped, so
			// callers only ever see ActiveRecordException.
			throw are;
		}
		catch (Exception ex)
		{
			throw new ActiveRecordException(getClass(), "Cannot serialize calendar event" + ex.getMessage());
		}
	}

	private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException
	{
		JSONWriter jwriter = null;
		Writer writer = new StringWriter();
		try
		{
			// object() opens the top-level JSON object; the inherited serializeData and the
			// relations then write into it, and endObject closes it before the buffer is read.
			jwriter = new JSONWriter(writer).object();

			serializeData(jwriter, arbase);
			serializeBasicRelations(jwriter, arbase);

			jwriter.endObject();
			return writer.toString();
		} catch (Exception ex)
		{
			logger.severe("Error in serializing" + ex.getMessage());
			throw new ActiveRecordException(getClass(), "Error in serializing calendar event" + ex.getMessage());
		}
	}

	protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
			throws ActiveRecordException, JSONException
	{
		CalendarEvent calEvent = (CalendarEvent) arbase;
		
		try
		{
			// Handle calendar attendees
			List<CalendarEventAttendee> attendees = calEvent.getAttendees();
			// The index grows by one per attendee, so the array keeps the order that getAttendees
			// returned.
			int i = 0;
			JSONArray attendeArray = new JSONArray();
			for (CalendarEventAttendee attendee : attendees)
			{
				// Each element is the attendee's own JSON string rather than a nested object,
				// which is why deSerialize casts the elements back to String.
				attendeArray.put(i++,mInfo.serialize(attendee).serializedData);
			}
			
			// An event without attendees gets no key at all; deSerialize treats the missing key as
			// zero attendees.
			if (attendeArray.length() > 0)
			{
				jwriter.key(CalendarEventAttendee.class.getName());
				jwriter.value(attendeArray);
			}
			
			// Handle calendar for this event
			Calendar cal = calEvent.calendar.get();
			if (cal != null)
			{
				jwriter.key(Calendar.class.getName());
				jwriter.value(cal.getBackupID());
			}
		}
		catch(Exception ex)
		{
			// Failures here are only logged, so the event is still written with whatever relation
			// keys were emitted before the failure.
			logger.severe("Error in serializing basic relationships" + ex.getMessage());			
		}
	}

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception
	{
		CalendarEvent calEvent = (CalendarEvent) super.deSerialize(b, c, data);
		
		// Link the event's calendar
		Long backupid = data.optLong(Calendar.class.getName());
		
		if ( backupid != 0)
		{
			Calendar cal = calendarMap.get(backupid);
			if ( cal == null)
			{
				// Calendars are matched by their stored backupID column, so the lookup finds only
				// calendars already restored to the database.
				SqlFind<? extends ActiveRecordBase> find = Sql.all(Calendar.class).where("backupID=?",backupid);
				cal = (Calendar) ActiveRecord.findFirst(find);
				calendarMap.put(backupid, cal);
			}
			if ( cal != null)
				calEvent.calendar.set(b,cal);
		}
		
		// De serialize Calendar Event Attendees
		try
		{
			// getJSONArray throws when the key is absent instead of returning null; the catch
			// below treats org.json's "not found." message as an event with no attendees and
			// rethrows any other JSON error.
			JSONArray attendees = data.getJSONArray(CalendarEventAttendee.class.getName());
			if (attendees != null)
			{
				for (int i = 0; i < attendees.length(); i++)
				{
					String attendee = (String) attendees.get(i);
					CalendarEventAttendee arbChild = (CalendarEventAttendee) mInfo.deSerialize(b, attendee);
					calEvent.attendees.push(b, arbChild);
				}
			}
		} catch (JSONException je)
		{
			if (!je.getMessage().contains("not found."))
			{
				logger.severe(je.getMessage());
				throw je;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}

		// Called last, after the calendar and attendee links have been set on the batch.
		completeDeSerialization();
		return (ActiveRecordBase) calEvent;
	}

}
