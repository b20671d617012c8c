/*
 * Handlers that read a JSON payload from a ServiceMessage, act on Memo records through
 * ActiveRecord and answer on the same message. saveNote creates or updates a memo, getNote and
 * deleteNote look one up by id, and getNotes runs a list query. The lookup handlers reply with an
 * error code and return early, so no success response follows an error.
 */
package com.belraria.notes;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Memo;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesService extends LunaARService 
{
	static DebugLogger logger = DebugLogger.getLogger(NotesService.class.getName());
	
	static final String ERR_NOT_FOUND = "errNotFound";
	static final String ERR_NOT_SUPPORTED = "errNotSupported";
	
	public void saveNote(ServiceMessage msg) throws ActiveRecordException, JSONException,
		LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		// A missing id or an id of 0 creates a new Memo; any other id must match a stored memo, or
		// the call ends with errNotFound.
		long id = params.optLong("id", 0);
		
		Memo memo= null;
		
		if (id == 0) {
			memo = new Memo();
		} else {
			memo = ActiveRecord.findById(Memo.class, id);
			
			if (memo == null) {
				msg.respondError(ERR_NOT_FOUND, "Can't find memo list '" + id + "'");
				return;
			}
		}
		
		memo.setFromJSONObject(params);
		
		memo.save();
		
		JSONObject response = new JSONObject();
		// The reply carries the saved memo's id as a string.
		response.put("id", memo.getIdAsString());
		
		msg.respond(response.toString());
	}
	
	public void getNote(ServiceMessage msg) throws ActiveRecordException, JSONException,
		LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		// Unlike saveNote's optLong, getLong throws JSONException when id is absent.
		long id = params.getLong("id");
		
		Memo memo = ActiveRecord.findById(Memo.class, id);
		
		if (memo == null) {
			msg.respondError(ERR_NOT_FOUND, "Can't find note '" + id + "'");
			return;
		}
		
		msg.respond(memo.toJSONString());
	}
	
	public void deleteNote(ServiceMessage msg) throws ActiveRecordException, JSONException,
		LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		long id = params.getLong("id");
		
		Memo memo = ActiveRecord.findById(Memo.class, id);
		
		if (memo == null) {
			msg.respondError(ERR_NOT_FOUND, "Can't find memo list '" + id + "'");
			return;
		}
		
		// Read-only memos are refused with errNotSupported before any delete happens.
		if (memo.isReadOnly()) {
			msg.respondError(ERR_NOT_SUPPORTED, "Task list '" + id + "' cannot be deleted (read-only)");
			return;
		}
		
		memo.delete();
		msg.respondTrue();
	}
	
	public void getNotes(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();
		
		String filter = request.optString("filter", null);

		// The list holds only the title, color, position and font slices, ordered by position
		// ascending.
		SqlFind<ActiveRecordSlice> query = Sql.all(Memo.class)
			.slices("title", "color", "position", "font").orderBy("position ASC");
		
		if (filter != null) {
			// Wrapping the filter in % matches it anywhere in the text, so "milk" becomes
			// "%milk%".
			query.where("text LIKE ?", '%' + filter + '%');
		}
		
		doListQuery(msg, query, null, null, null, 0);
	}
}
