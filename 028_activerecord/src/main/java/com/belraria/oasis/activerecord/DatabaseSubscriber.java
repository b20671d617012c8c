/*
 * Declares the contract for receivers of database event batches: each one handles a list of
 * events, runs child and size queries against a Database, and registers or unregisters itself with
 * a LunaARService under a session id.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface DatabaseSubscriber
{
    /**
     * These are string tags that distinguish change notifications from deletion notifications.
     */
    public static final String CHANGED = "changed";
    public static final String DELETED = "deleted";

    public String handleDBEvents(List<Event> events)
    throws ActiveRecordException;

    public void useQuery(JSONObject reply, LunaARService service, SqlFindQueryHelper queryHelper, List<Class<? extends ActiveRecordBase>> classes);

    public String doChildQuery(Database database)
    throws ActiveRecordException, JSONException;

    public String doSizeQuery(Database database)
    throws ActiveRecordException;

    public void subscribe(LunaARService service);

    public void unsubscribe(LunaARService service);

    public long getSessionId();
}
