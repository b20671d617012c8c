package com.belraria.accounts;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;

import org.json.JSONObject;

/**
 * Restores credentials onto the ones with the same backup ID or, failing that, with the same
 * unique login on the domain (made on this device before the restore), so that AccountManager,
 * which finds credentials by unique login, still finds exactly one.
 */
public class CredentialsSerializer extends GenericSerializer {

	public CredentialsSerializer(SerializedInfo info) {
		super(info);
	}

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
		ActiveRecordBase credentials = null;
		// optLong gives 0 when backupID is absent. The lookup by unique login and domain runs only
		// when there is no backup ID or no object carries it.
		if (data.optLong("backupID") == 0 || getObjectByBackupID(c, data.optLong("backupID"), false) == null) {
			credentials = ActiveRecord.findFirst(Sql.all(Credentials.class).where("uniqueLogin = ? AND accountDomain = ?",
					data.optString("uniqueLogin"), data.optString("accountDomain")));
		}
		if (credentials == null) {
			credentials = super.deSerialize(b, c, data);
		} else {
			// A match found by login is updated in place rather than restored as a second row with
			// the same login.
			credentials.setFromJSONObjectOnRestore(data);
		}
		// Runs on both paths, after a new or an updated object.
		completeDeSerialization();
		return credentials;
	}
}
