package com.belraria.superlog;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class SuperlogServer extends LunaARService {

	// List query utility class
	SuperlogQueryHelper logQueryHelper = null;

	@Override
	protected void init() {
		super.init();
	}
	
	// Public methods exposed via JSON
	
	/**
	 * Query log entries, optionally filtered on 'type'.
	 * @param msg service message carrying the query request payload
	 */
	public void logQuery(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		// Allocate a new log query helper if necessary
		if (logQueryHelper == null)
			logQueryHelper = new SuperlogQueryHelper();

		// Pass in to base class a reference to the query helper that allows
		// user to override low-level db query strings and parameters.
		doListQueryNew(msg, Database.getDatabase(), logQueryHelper, logQueryHelper.classesToObserve, 0);
	}

	/**
	 * Count log entries, optionally filtered on 'type'.
	 * @param msg service message carrying the count request payload
	 */
	public void logCount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		// Allocate a new log query helper if necessary
		if (logQueryHelper == null)
			logQueryHelper = new SuperlogQueryHelper();

		// Pass in to base class a reference to the query helper that allows
		// user to override low-level db query strings and parameters.
		doSizeQuery(msg, Database.getDatabase(), logQueryHelper);
	}

	public void deleteEntry(ServiceMessage msg) throws LSException
	{
		String jsonResponse = null;
		JSONObject json = null;
		long id = 0;
				
		try {
			json = msg.getJSONPayload();
			// A missing or non-numeric id raises JSONException and produces returnValue false.
			id = json.getLong("id");
			
			Superlog logEntry = ActiveRecord.findById(Superlog.class, id);
			
			if (logEntry != null)
			{
				logEntry.delete();
				jsonResponse = new String("{\"returnValue\":true}");
			}
			else {
				// An unknown id reports false but still sends a refresh notification below.
				jsonResponse = new String("{\"returnValue\":false}"); // no entry with that id
			}

		} catch (JSONException jex) {
			jsonResponse = new String("{\"returnValue\":false}");
		} catch (ActiveRecordException arx) {
			jsonResponse = new String("{\"returnValue\":false}");
			logger.severe("deleteEntry encountered ActiveRecord exception:", arx);
		}

		msg.respond(jsonResponse);

    	// Sent after the reply on every path, including failures.
    	Database.notifyClassRefreshEvent(Superlog.class);
	}
	
	public void deleteAll(ServiceMessage msg) throws LSException
	{
		String jsonResponse = null;

		try {

			// Removes every row in one call; no payload is read.
			ActiveRecord.delete(Sql.all(Superlog.class));

			jsonResponse = new String("{\"returnValue\":true}");

		} catch (ActiveRecordException arx) {
			jsonResponse = new String("{\"returnValue\":false}");
			logger.severe("deleteAll encountered ActiveRecord exception:", arx);
		}

		msg.respond(jsonResponse);

    	Database.notifyClassRefreshEvent(Superlog.class);
	}
	
	public void addEntry(ServiceMessage msg) throws LSException
	{
		String jsonResponse = null;

		try {
	 			JSONObject json = msg.getJSONPayload();
	 			String contactId = json.getString("contactId");
	 			String displayName = json.getString("displayName");
	 			String number = json.getString("number");
	 			String type = json.getString("type");
	 			String startTime = json.getString("startTime");
	 			String duration = json.getString("duration");
	 			String pictureLoc = json.getString("pictureLoc");
	 			// Every field is required; any missing key aborts the add with returnValue false.
	 			String label = json.getString("label");
	 			
	 			Superlog Log = new Superlog(contactId, displayName, number, type,
	 					startTime, duration, pictureLoc, label);

	 			System.out.println("Added entry " + number);
	 			Log.save();
	 			// The id is read after save, when the record has been assigned one.
	 			long id = Log.getId();
	 			// The id is sent as a JSON string, not a number.
	 			msg.respond("{\"returnValue\":true,\"id\":\"" + id + "\"}");

		} catch (JSONException jex) {
			jsonResponse = new String("{\"returnValue\":false}");
			msg.respond(jsonResponse);
		} catch (ActiveRecordException arx) {
			jsonResponse = new String("{\"returnValue\":false}");
			msg.respond(jsonResponse);
			logger.severe("addEntry encountered ActiveRecord exception:", arx);
		}
    	// Notifies observers even when the insert failed.
    	Database.notifyClassRefreshEvent(Superlog.class);
	}
}
