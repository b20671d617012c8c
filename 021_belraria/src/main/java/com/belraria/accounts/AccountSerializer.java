/*
 * Turns an Account into one JSON object: its own fields, then its links. Credentials and account
 * type are stored as single backup IDs, services as an array of backup IDs, and folders as an
 * array of JSON strings, each made by the serializer registered for that folder's class. Restore
 * reads the same keys back and looks each linked object up by backup ID among the already
 * restored, cached objects. It ends with completeDeSerialization only when the runtime class is
 * exactly AccountSerializer.
 */
package com.belraria.accounts;

import com.belraria.backup.serializer.DataSerializer;
import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Serializes an account with its credentials, account type and services as backup IDs (under
 * their class names) and its folders inline (a folder change is backed up as its account), and
 * rebuilds those links on restore. Credentials, types and services are restored before accounts.
 */
public class AccountSerializer extends GenericSerializer {

	private final DebugLogger logger = DebugLogger.getLogger("AccountSerializer");

	public AccountSerializer(SerializedInfo info) {
		super(info);
	}

	@Override
	public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
		// Only an Account passes this check, which the cast in serializeBasicRelations relies on.
		if (!(arbase instanceof Account))
			throw new ActiveRecordException(getClass(), "Invalid serializer" + arbase.getClass().getName());
		SerializedInfo.Data info = new SerializedInfo.Data();
		Writer writer = new StringWriter();
		try {
			// serializeData writes the record's fields and serializeBasicRelations appends the
			// link keys to the same open object, so both calls must come before endObject.
			JSONWriter jwriter = new JSONWriter(writer).object();
			serializeData(jwriter, arbase);
			serializeBasicRelations(jwriter, arbase);
			jwriter.endObject();
		} catch (JSONException e) {
			throw new ActiveRecordException(getClass(), "Cannot serialize account" + e.getMessage());
		}
		info.serializedData = writer.toString();
		// Account must implement Annotation.Backup, or this cast throws ClassCastException.
		info.backupID = ((Annotation.Backup) arbase).getBackupID();
		info.id = arbase.getId();
		info.type = getClassType(arbase);
		return info;
	}

	protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
			throws ActiveRecordException, JSONException {
		Account account = (Account) arbase;
		Credentials credentials = account.getCredentials();
		// Without credentials the key is left out, and on restore optLong then yields 0 for it.
		if (credentials != null) {
			jwriter.key(Credentials.class.getName()).value(credentials.getBackupID());
		}
		AccountType type = account.templateAccountType().get();
		if (type != null) {
			jwriter.key(AccountType.class.getName()).value(type.getBackupID());
		}
		JSONArray services = new JSONArray();
		for (AccountTypeService service : account.getAccountServices().getAll()) {
			services.put(service.getBackupID());
		}
		// The services key is always written, as an empty array when the account has none.
		jwriter.key(AccountTypeService.class.getName()).value(services);
		JSONArray folders = new JSONArray();
		for (ActiveRecordFolder folder : account.getFolder().getAll()) {
			// A folder whose class has no registered serializer, or whose serializer yields no
			// data, is left out without notice.
			DataSerializer serializer = mInfo.getSerializer(folder.getClass());
			SerializedInfo.Data data = (serializer == null) ? null : serializer.serialize(folder);
			if (data != null && data.serializedData != null) {
				// The folder goes in as JSON text rather than a nested object, so restore hands
				// each string back to mInfo.deSerialize.
				folders.put(data.serializedData);
			}
		}
		jwriter.key(ActiveRecordFolder.class.getName()).value(folders);
	}

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
		// The superclass restores the account's own fields; a null result leaves nothing to link.
		Account account = (Account) super.deSerialize(b, c, data);
		if (account == null) {
			return null;
		}
		// For example, "com.belraria.accounts.Credentials": 42 looks up backup ID 42 among the
		// cached credentials; if none is found, nothing is linked.
		Credentials credentials = (Credentials) mInfo.getCachedObjects(Credentials.class).get(data.optLong(Credentials.class.getName()));
		if (credentials != null) {
			account.setCredentials(b, credentials);
		}
		AccountType type = (AccountType) mInfo.getCachedObjects(AccountType.class).get(data.optLong(AccountType.class.getName()));
		if (type != null) {
			account.templateAccountType().set(b, type);
		}
		JSONArray services = data.optJSONArray(AccountTypeService.class.getName());
		for (int i = 0; services != null && i < services.length(); i++) {
			AccountTypeService service = (AccountTypeService) mInfo.getCachedObjects(AccountTypeService.class).get(services.getLong(i));
			if (service == null) {
				logger.warning("no account type service with backup id " + services.getLong(i));
			} else if (account.isNewRecord() || account.getAccountServices().findById(service.getId()) == null) {
				account.getAccountServices().push(b, service);
			}
		}
		JSONArray folders = data.optJSONArray(ActiveRecordFolder.class.getName());
		for (int i = 0; folders != null && i < folders.length(); i++) {
			// Each string is restored through mInfo, and a null result is skipped rather than
			// pushed.
			ActiveRecordFolder folder = (ActiveRecordFolder) mInfo.deSerialize(b, folders.getString(i));
			if (folder != null) {
				account.getFolder().push(b, folder);
			}
		}
		// a subclass counts the account itself, after its own links
		if (getClass() == AccountSerializer.class) {
			completeDeSerialization();
		}
		return account;
	}
}
