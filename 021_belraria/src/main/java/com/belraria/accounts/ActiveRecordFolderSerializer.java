/*
 * Writes a folder as one JSON object of its fields followed by whatever serializeBasicRelations
 * adds, and restores it through GenericSerializer. Subclasses extend both steps.
 * completeDeSerialization runs here only when the runtime class is exactly this one, leaving a
 * subclass to call it after its own links.
 */
package com.belraria.accounts;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Serializes a folder; it travels inside its account's data (AccountSerializer), which links it
 * to the account again on restore. Subclasses add their own relations in serializeBasicRelations.
 */
public class ActiveRecordFolderSerializer extends GenericSerializer {

	public ActiveRecordFolderSerializer(SerializedInfo info) {
		super(info);
	}

	@Override
	public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
		// Any ActiveRecordFolder, including a subclass, passes this check.
		if (!(arbase instanceof ActiveRecordFolder))
			throw new ActiveRecordException(getClass(), "Invalid serializer" + arbase.getClass().getName());
		SerializedInfo.Data info = new SerializedInfo.Data();
		Writer writer = new StringWriter();
		try {
			JSONWriter jwriter = new JSONWriter(writer).object();
			serializeData(jwriter, arbase);
			// The hook runs before endObject, so the keys a subclass writes land in the same
			// object as the fields.
			serializeBasicRelations(jwriter, arbase);
			jwriter.endObject();
		} catch (JSONException e) {
			throw new ActiveRecordException(getClass(), "Cannot serialize folder" + e.getMessage());
		}
		info.serializedData = writer.toString();
		// The folder must implement Annotation.Backup, or this cast throws ClassCastException.
		info.backupID = ((Annotation.Backup) arbase).getBackupID();
		info.id = arbase.getId();
		info.type = getClassType(arbase);
		return info;
	}

	/** The folder's own relations; a plain folder has none besides its account. */
	protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
			throws ActiveRecordException, JSONException {
	}

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
		ActiveRecordBase folder = super.deSerialize(b, c, data);
		// The exact class comparison stops a subclass that calls super from completing before its
		// own relations are restored.
		if (getClass() == ActiveRecordFolderSerializer.class) {
			completeDeSerialization();
		}
		return folder;
	}
}
