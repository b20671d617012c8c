/*
 * Customizes how a Person's attributes are written and how a Person is restored. serializeData
 * writes each non-null attribute as a key and value, skips internal ones, zeroes contactCount and
 * appends the class name; deSerialize delegates to the inherited logic and then calls
 * completeDeSerialization.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONWriter;

public class PersonSerializer extends GenericSerializer {

    private final DebugLogger logger = DebugLogger.getLogger(PersonSerializer.class.getSimpleName());

    public PersonSerializer(SerializedInfo info) {
        super(info);
    }

    @Override
    protected <T extends ActiveRecordBase> void serializeData(JSONWriter jwriter, T arbase) throws ActiveRecordException {

        List<Attribute> list = Attribute.getList(arbase);
        try {
            for (Attribute attr : list) {
                if (attr.getValue() != null) {
                    // Names starting with an underscore and the id attribute are left out, so the
                    // row id is not carried into the backup.
                    if (attr.getName().startsWith("_") || attr.getName().equals("id") )
                        continue;
                    // The contactCount attribute is set to 0 before it is written.
                    if (attr.getName().equals("contactCount") )
                        attr.setValue(0);

                    jwriter.key(attr.getName());
                    setValue(jwriter, attr);
                }
            }
            jwriter.key("ClassName");
            jwriter.value(arbase.getClass().getName());
        }
        catch(Exception ex) {
            logger.severe("Error in serializing" + ex.getMessage());
        }
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) {
        try {
            Person person = (Person) super.deSerialize(b, c, data);
            completeDeSerialization();
            return person;
        }
        catch(Exception ex) {
            logger.severe("Error deserializing the person", ex);
        }
        return null;
    }
}
