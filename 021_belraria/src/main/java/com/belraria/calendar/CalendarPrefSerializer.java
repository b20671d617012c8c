/*
 * Turns a CalendarPrefs record into a SerializedInfo.Data entry for backup, holding its backup ID,
 * row id, type and a JSON text of its fields. serialize checks the type, then calls the private
 * serializeData, which opens one JSON object and fills it through the inherited
 * serializeData(JSONWriter, record). Restoring uses the inherited deserialization, with record
 * instances built by getClassInstance.
 */
package com.belraria.calendar;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONWriter;

public class CalendarPrefSerializer extends GenericSerializer {

    public CalendarPrefSerializer(SerializedInfo info) {
        super(info);
    }

    private final DebugLogger logger = DebugLogger.getLogger(CalendarPrefSerializer.class.getSimpleName());

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
        // A wrong type is rejected by throwing before the try block, so that exception reaches the
        // caller instead of being turned into null.
        if (arbase instanceof CalendarPrefs == false) {
            logger.severe(arbase.getClass().getName() + " is not an instance of Calendar Preferences");
            throw new ActiveRecordException(getClass(), "given class is not a Calendar Preferences");
        }
        try {
            SerializedInfo.Data data = new SerializedInfo.Data();
            // The record must also implement Annotation.Backup; if it does not, the
            // ClassCastException is caught below.
            Annotation.Backup bkup = (Annotation.Backup) arbase;
            data.backupID = bkup.getBackupID();
            data.id = arbase.getId();
            data.serializedData = serializeData((CalendarPrefs) arbase);
            data.type = getClassType(arbase);
            return data;
        }
        catch(Exception ex) {
            logger.severe("Error in serializing calendar preferences", ex);
        }
        // Any failure while building the data, including a null JSON string, ends up here and
        // yields null after being logged.
        return null;
    }

    private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException {
        JSONWriter jwriter = null;
        Writer writer = new StringWriter();
        try {
            //Build the JSON object for the calendar preferences
            jwriter = new JSONWriter(writer).object();
            serializeData(jwriter, arbase);
            // Closing the object before reading the writer is what makes the text complete JSON;
            // only the record's own fields are written, with no relations.
            jwriter.endObject();
            return writer.toString();
        }
        catch(Exception ex) {
            logger.severe("Error in serializing", ex);
        }
        return null;

    }

    /**
     * Builds the record reflectively through the class's public no-argument constructor.
     */
    @Override
    protected ActiveRecordBase getClassInstance(Class<?> c) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        return (ActiveRecordBase) c.newInstance();
    }
}
