package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.util.DebugLogger;

import org.json.JSONObject;

/**
 * One service an account type offers (serviceType CONTACTS, CALENDAR, EMAIL, IM, LOGIN, ...):
 * the class that does the work (serviceClass, e.g. a sync or login service), or for IM the bus
 * address of the native transport (dbusAddress, interfaceName). Accounts link to the services
 * of their type. isCrudService marks the service of a CRUD template type.
 */
public class AccountTypeService extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 1L;
	private static final DebugLogger logger = DebugLogger.getLogger(AccountTypeService.class.getName());

	/** The pairs of AccountType.services and Account.accountServices. */
	private Association.One<AccountType> accountType = belongsTo(AccountType.class);
	private Association.Many<Account> accounts = belongsToAndHasMany(Account.class);

	String serviceType;
	boolean isCrudService = false;
	private String serviceClass;
	private String dbusAddress;
	private String interfaceName;

	static Annotation._Sync _sync_backupID;
	private long backupID;

	public AccountTypeService() {
		super();
		// The backup id is taken from System.nanoTime at construction; setBackupID replaces it.
		backupID = System.nanoTime();
	}

	/** The service class, or null when none is set or it cannot be loaded (logged). */
	public Class<?> getServiceClass() {
		// An empty name counts as none, so no class lookup is tried.
		if (serviceClass == null || serviceClass.length() == 0) {
			return null;
		}
		try {
			return Class.forName(serviceClass);
		} catch (ClassNotFoundException e) {
			// A missing class is logged and answered as null, never thrown, so callers must check
			// for null.
			logger.warning("service class not found: " + serviceClass, e);
			return null;
		}
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isCrudService() {
		return isCrudService;
	}

	public void setCrudService(boolean isCrudService) {
		this.isCrudService = isCrudService;
	}

	public String getDbusAddress() {
		return dbusAddress;
	}

	public void setDbusAddress(String dbusAddress) {
		this.dbusAddress = dbusAddress;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	/** The fields of a backed-up record (restore), by name. */
	@Override
	public void setFromJSONObject(JSONObject object) throws ActiveRecordException {
		// A null object leaves the record as it is.
		if (object != null) {
			ActiveRecord.setFromJSONObjectUsingReflection(this, object);
		}
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupId) {
		backupID = backupId;
	}
}
