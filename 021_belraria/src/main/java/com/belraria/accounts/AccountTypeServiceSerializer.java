/*
 * Writes an account type service as its own fields plus the backup ID of the account type joined
 * to it, when such a type is found. On restore, that ID is looked up among the cached types so the
 * service can be pushed into the type's services.
 */
package com.belraria.accounts;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Serializes an account type service with its account type's backup ID and puts it back among
 * the type's services on restore (types are restored first).
 */
public class AccountTypeServiceSerializer extends GenericSerializer {

	public AccountTypeServiceSerializer(SerializedInfo info) {
		super(info);
	}

	@Override
	public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
		// Only an AccountTypeService passes this check.
		if (!(arbase instanceof AccountTypeService))
			throw new ActiveRecordException(getClass(), "Invalid serializer" + arbase.getClass().getName());
		SerializedInfo.Data info = new SerializedInfo.Data();
		Writer writer = new StringWriter();
		try {
			JSONWriter jwriter = new JSONWriter(writer).object();
			serializeData(jwriter, arbase);
			// The join picks the type whose services include this service's id. findFirst keeps
			// only the first match, and when no type matches, the key is left out.
			AccountType type = ActiveRecord.findFirst(Sql.join(Sql.all(AccountType.class),
					Sql.all(AccountTypeService.class).where("id = ?", arbase.getId())));
			if (type != null) {
				jwriter.key(AccountType.class.getName()).value(type.getBackupID());
			}
			jwriter.endObject();
		} catch (JSONException e) {
			throw new ActiveRecordException(getClass(), "Cannot serialize account type service" + e.getMessage());
		}
		info.serializedData = writer.toString();
		info.backupID = ((Annotation.Backup) arbase).getBackupID();
		info.id = arbase.getId();
		info.type = getClassType(arbase);
		return info;
	}

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
		AccountTypeService service = (AccountTypeService) super.deSerialize(b, c, data);
		AccountType type = (AccountType) mInfo.getCachedObjects(AccountType.class).get(data.optLong(AccountType.class.getName()));
		// The link is made only for a newly created service. A service that already existed keeps
		// its current type, which avoids pushing it into the list again. A missing key reads as 0
		// through optLong.
		if (service != null && type != null && service.isNewRecord()) {
			type.services.push(b, service);
		}
		// This runs even when the superclass returned null, and the null is then returned to the
		// caller.
		completeDeSerialization();
		return service;
	}
}
