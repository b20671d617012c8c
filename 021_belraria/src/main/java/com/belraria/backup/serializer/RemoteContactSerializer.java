/*
 * Extends contact serialization so a remote contact also stores its contact set's backup ID, keyed
 * by the set's runtime class name. Both serializeBasicRelations overloads add this entry: one
 * writes to a streaming JSONWriter and the other to a JSONObject. On restore, deSerialize reads
 * the value stored under ContactSet's class name. It resolves the set through a per-serializer map
 * backed by SerializedInfo's folder lookup and links the contact to it within the batch.
 */
package com.belraria.backup.serializer;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.ContactSerializer;
import com.belraria.pim.ContactSet;
import com.belraria.pim.RemoteContact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class RemoteContactSerializer extends ContactSerializer {

    public RemoteContactSerializer(SerializedInfo info) {
        super(info);
    }

    /**
     * Holds resolved sets by backup ID for this serializer's lifetime, so contacts sharing a set
     * cost one folder lookup. A lookup result is stored even when it is null.
     */
    private Map<Long, ContactSet> mMapSet = new HashMap<Long, ContactSet>(1);

    @Override
    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
            throws ActiveRecordException, JSONException {
        super.serializeBasicRelations(jwriter, arbase);
        // Like the JSONObject overload, a missing set is skipped here.
        RemoteContact cal = (RemoteContact) arbase;

        ContactSet set = cal.getAssociatedSet();
        if (set != null) {
            jwriter.key(set.getClass().getName());
            jwriter.value(set.getBackupID());
        } else {
            System.out.println("Contact set missing for remote contact ");
        }

    }

    @Override
    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONObject object, T arbase)
            throws ActiveRecordException, JSONException {

        super.serializeBasicRelations(object, arbase);
        RemoteContact cal = (RemoteContact) arbase;

        ContactSet set = cal.getAssociatedSet();
        if (set != null) {
            object.put((set.getClass().getName()), set.getBackupID());
        } else {
            System.out.println("Contact set missing for remote contact ");
        }

    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {

        RemoteContact contact = (RemoteContact) super.deSerialize(b, c, data);

        // optLong yields 0 when the key is absent, so a contact without a set looks up backup ID
        // 0.
        Long setInfo = data.optLong(ContactSet.class.getName());
        ContactSet set = mMapSet.get(setInfo);

        // On a miss the set comes from the folder lookup, and the contact is linked only when a
        // set is found.
        if (set == null) {
            long backupID = Long.valueOf(setInfo.longValue());
            set = (ContactSet) mInfo.getActiveRecordFolder(backupID);
            mMapSet.put(backupID, set);
            if (set != null) {
                contact.getContactSet().set(b, set);
            }

        } else {
            contact.getContactSet().set(b, set);
        }

        // The base class leaves the statistics open for subclasses, so this call counts the object
        // and its time.
        completeDeSerialization();
        return contact;

    }

}
