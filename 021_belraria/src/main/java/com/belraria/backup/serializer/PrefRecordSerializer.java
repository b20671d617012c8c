/*
 * Restores the contacts preference record from backup JSON and installs it as the live record held
 * by ContactsPrefs.
 */
package com.belraria.backup.serializer;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.ContactsPrefs;

import org.json.JSONObject;

public class PrefRecordSerializer extends GenericSerializer {

    /**
     * The Constructor.
     *
     * @param info the Info Map
     */
    public PrefRecordSerializer(SerializedInfo info) {
        super(info);
    }

    @Override
    protected ActiveRecordBase getClassInstance(Class<?> c) throws IllegalAccessException, InstantiationException,
            ClassNotFoundException {
        try {
            // Reached from the base deSerialize only when no record with the backup ID was found.
            // Whatever class is passed, the object filled is the contacts preference record.
            return PrefsRecord.get(ContactsPrefs.ContactsPrefsRecord.class);
        } catch (Exception ex) {
            DebugLogger.getLogger("PrefRecordSerializer").severe("Error in deserializing ", ex);
            // A null here makes the base setFromJSONObjectOnRestore call throw, which the base
            // catches and logs before returning null.
            return null;
        }
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        PrefsRecord pref = (PrefsRecord) super.deSerialize(b, c, data);

        try {
            // A failed cast is logged and the record is still returned.
            ContactsPrefs.getInstance().setPrefsRecord((ContactsPrefs.ContactsPrefsRecord) pref);

        } catch (Exception ex) {
            DebugLogger.getLogger("PrefRecordSerializer").severe("Cannot cast the record into ContactsPrefRecord");

        }

        // Needed because the base class records timing only for plain GenericSerializer instances.
        completeDeSerialization();
        return pref;
    }
}
