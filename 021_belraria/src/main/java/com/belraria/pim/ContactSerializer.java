/*
 * Backs up and restores a Contact together with its child records. serialize produces an outer
 * JSON object whose "BASE" entry holds the contact's own fields as a JSON string, with a
 * "ClassName" entry and one array per child kind (contact points, locations, custom fields, URLs),
 * each element being the text mInfo.serialize produced for that child, plus the backup ID of the
 * associated ContactSet. deSerialize reverses this: it rebuilds the contact from BASE, deletes its
 * current children in the batch, recreates the children from the arrays through mInfo, and relinks
 * the set from mInfo's cache.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class ContactSerializer extends GenericSerializer {

    public ContactSerializer(SerializedInfo info) {
        super(info);
    }

    private final DebugLogger logger = DebugLogger.getLogger(ContactSerializer.class.getSimpleName());

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
		// A type mismatch is thrown before the try block, so it propagates; every later failure is
		// logged and becomes null.
		if (arbase instanceof Contact == false) {
			logger.severe(arbase.getClass().getName() + " is not an instance of contact");
			throw new ActiveRecordException(getClass(), "given class is not a subclass of contact");
		}
		try {
			SerializedInfo.Data data = new SerializedInfo.Data();
			Annotation.Backup bkup = (Annotation.Backup) arbase;
			data.backupID = bkup.getBackupID();
			data.id = arbase.getId();
			data.serializedData = serializeData((Contact) arbase);
			// serializeData returns null after logging any failure, including one in a child
			// record, so the whole contact is dropped rather than saved without its children.
			if (data.serializedData == null) {
				return null;
			}
			data.type = getClassType(arbase);
			return data;
		} catch (Exception ex) {
			logger.severe("Error serializing the object " + ex.getMessage());
		}
		return null;
    }

    private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException {
        JSONWriter jwriter = null;
        Writer writer = new StringWriter();

        try {
            //Build the JSON object for the contact's own fields
            jwriter = new JSONWriter(writer).object();
            serializeData(jwriter, arbase);
            JSONObject obj = new JSONObject();
            // endObject must run before writer.toString(), otherwise the BASE text lacks its
            // closing brace.
            jwriter.endObject();
            // BASE is stored as a string holding JSON text, not as a nested object, so deSerialize
            // has to parse it again with new JSONObject(base).
            obj.put("BASE", writer.toString());
            // ClassName records the concrete runtime class, which may be a subclass of Contact.
            obj.put("ClassName", arbase.getClass().getName());

            // Relations go into the outer object beside BASE, so BASE carries only the contact's
            // own attributes.
            serializeBasicRelations(obj, arbase);
            return obj.toString();
        }
        catch(Exception ex) {
            logger.severe("Error in serializing", ex);
        }
        return null;
    }

    /**
     * Adds each relation to an already built JSONObject, keyed by the child class's simple name,
     * for example "ContactPoint" or "Location". A kind with no children gets no key at all, which
     * deSerialize treats as an empty list because optJSONArray then returns null. Each child is
     * serialized by mInfo, which picks the serializer for that child's type.
     */
    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONObject object, T arbase) throws ActiveRecordException, JSONException {
        Contact contact = (Contact) arbase;
        List<ContactPoint> points = contact.getContactPoints().getAll();
        JSONArray contactPointArray = new JSONArray();
        int i = 0;
        // put(i++, ...) with i starting at 0 fills the array in list order, the same result as the
        // plain put used for fields and URLs below.
        for (ContactPoint p : points) {
            SerializedInfo.Data data = mInfo.serialize(p);
            contactPointArray.put(i++, data.serializedData);
        }
        if (contactPointArray.length() > 0)
            object.put(ContactPoint.class.getSimpleName(), contactPointArray);

        List<Location> locations = contact.getPhysicalAddresses().getAll();
        JSONArray locationArray = new JSONArray();
        i = 0;
        for(Location p : locations) {
            SerializedInfo.Data data = mInfo.serialize(p);
            locationArray.put(i++, data.serializedData);
        }
        if (locationArray.length() > 0)
            object.put(Location.class.getSimpleName(), locationArray);

        List<CustomContactField> fields = contact.getCustomFields().getAll();
        JSONArray fieldArray = new JSONArray();
        for(CustomContactField p : fields) {
            fieldArray.put(mInfo.serialize(p).serializedData);
        }
        if (fieldArray.length() > 0)
            object.put(CustomContactField.class.getSimpleName(), fieldArray);

        List<ContactUrl> urls = contact.getUrls().getAll();
        JSONArray urlArray = new JSONArray();
        for(ContactUrl u : urls) {
            urlArray.put(mInfo.serialize(u).serializedData);
        }
        if (urlArray.length() > 0)
            object.put(ContactUrl.class.getSimpleName(), urlArray);

        // Only the set's backup ID is stored; deSerialize maps it back to a live ContactSet
        // through mInfo's cache.
        ContactSet set = contact.getAssociatedSet();
        if (set != null) {
            object.put(ContactSet.class.getSimpleName(), set.getBackupID());
        }
    }

    /**
     * Streams the same relation arrays into a JSONWriter, which must be positioned inside an open
     * object because every entry is written as a key then a value. Unlike the JSONObject overload,
     * it also writes the Person backup ID.
     */
    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase) throws ActiveRecordException, JSONException {
        Contact contact = (Contact) arbase;
        List<ContactPoint> points = contact.getContactPoints().getAll();
        JSONArray contactPointArray = new JSONArray();
        int i = 0;
        for (ContactPoint p : points) {
            SerializedInfo.Data data = mInfo.serialize(p);
            contactPointArray.put(i++, data.serializedData);
        }
        if (contactPointArray.length() > 0)
        {
            jwriter.key(ContactPoint.class.getSimpleName());
            jwriter.value(contactPointArray);
        }

        List<Location> locations = contact.getPhysicalAddresses().getAll();
        JSONArray locationArray = new JSONArray();
        i = 0;
        for(Location p : locations) {
            SerializedInfo.Data data = mInfo.serialize(p);
            locationArray.put(i++, data.serializedData);
        }
        if (locationArray.length() > 0)
        {
            jwriter.key(Location.class.getSimpleName());
            jwriter.value(locationArray);
        }

        List<CustomContactField> fields = contact.getCustomFields().getAll();
        JSONArray fieldArray = new JSONArray();
        for(CustomContactField p : fields) {
            fieldArray.put(mInfo.serialize(p).serializedData);
        }
        if (fieldArray.length() > 0)
        {
            jwriter.key(CustomContactField.class.getSimpleName());
            jwriter.value(fieldArray);
        }

        List<ContactUrl> urls = contact.getUrls().getAll();
        JSONArray urlArray = new JSONArray();
        for(ContactUrl u : urls) {
            urlArray.put(mInfo.serialize(u).serializedData);
        }
        if (urlArray.length() > 0)
        {
            jwriter.key(ContactUrl.class.getSimpleName());
            jwriter.value(urlArray);
        }

        if (contact.getPerson() != null)
        {
            // The person is stored only as its backup ID, under the key "Person".
            jwriter.key(Person.class.getSimpleName());
            jwriter.value(contact.getPerson().getBackupID() );
        }

        ContactSet set = contact.getAssociatedSet();
        if (set != null) {
            jwriter.key(ContactSet.class.getSimpleName());
            jwriter.value( set.getBackupID());
        }
    }

    /**
     * Deletes each record in the list through batch b; a null or empty list does nothing.
     */
    private  void deleteOldAttributes(List<? extends ActiveRecordBase> list, Batch b) throws ActiveRecordException {
        if (list != null && list.size() > 0) {
            for (ActiveRecordBase arb : list) {
                arb.delete(b);
            }
        }
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        String base = data.optString("BASE");
        // The contact is rebuilt first from the parsed BASE text, so the relation accessors below
        // operate on that restored contact.
        Contact contact =(Contact) super.deSerialize(b, c, new JSONObject(base), false);
        // Each consumed key is removed from data, so the caller's JSONObject is changed in place
        // and ends up without BASE and the four child arrays.
        data.remove("BASE") ;
        // Existing addresses are deleted before the backed-up ones are pushed, so a restore
        // replaces the children instead of adding them beside the old ones; the same
        // delete-then-push order repeats for each child kind.
        List<? extends ActiveRecordBase> list = contact.getPhysicalAddresses().getAll();
        deleteOldAttributes(list, b);
        //deal with locations
        JSONArray locArray = data.optJSONArray(Location.class.getSimpleName());
        if (locArray != null) {
            for (int i = 0; i < locArray.length(); i++) {
                // Each array element must be the string form written by serialize; mInfo decodes
                // it into a child record within the same batch.
                String location = (String) locArray.get(i);
                Location arbChild = (Location) mInfo.deSerialize(b, location);
                contact.getPhysicalAddresses().push(b, arbChild);
            }
        }
        data.remove(Location.class.getSimpleName());

        list = contact.getContactPoints().getAll();
        deleteOldAttributes(list,b);
        //deal with contact points
        JSONArray pointArray = data.optJSONArray(ContactPoint.class.getSimpleName());
        if (pointArray != null) {
            for (int i = 0; i < pointArray.length(); i++) {
                String point = (String) pointArray.get(i);
                ContactPoint arbChild = (ContactPoint) mInfo.deSerialize(b, point);
                contact.getContactPoints().push(b, arbChild);
            }
        }
        data.remove(ContactPoint.class.getSimpleName());

        list = contact.getCustomFields().getAll();
        deleteOldAttributes(list,b);
        //deal with CustomFields
        JSONArray fieldArray = data.optJSONArray(CustomContactField.class.getSimpleName());
        if (fieldArray != null) {
            for (int i = 0; i < fieldArray.length(); i++) {
                String customField = (String) fieldArray.get(i);
                CustomContactField arbChild = (CustomContactField) mInfo.deSerialize(b, customField);
                contact.getCustomFields().push(b, arbChild);
            }
        }
        data.remove(CustomContactField.class.getSimpleName());

        list = contact.getUrls().getAll();
        deleteOldAttributes(list, b);
        //deal with urls
        JSONArray urlArray = data.optJSONArray(ContactUrl.class.getSimpleName());
        if (urlArray != null) {
            for (int i = 0; i < urlArray.length(); i++) {
                String url = (String) urlArray.get(i);
                ContactUrl arbChild = (ContactUrl) mInfo.deSerialize(b, url);
                contact.getUrls().push(b, arbChild);
            }
        }
        data.remove(ContactUrl.class.getSimpleName());

        // optLong gives 0 when the key is missing, so 0 means no set. For a value such as 57, the
        // ContactSet cached under backup ID 57 is linked, so mInfo's cache must already hold the
        // sets for the lookup to find them.
        long contactSetid = data.optLong(ContactSet.class.getSimpleName());
        if (contactSetid != 0) {
            Map<Long,ActiveRecordBase> map = mInfo.getCachedObjects(ContactSet.class);
            ContactSet cset  = (ContactSet) map.get(contactSetid);
            contact.getContactSet().set(b, cset);
        }
        return contact;
    }
}
