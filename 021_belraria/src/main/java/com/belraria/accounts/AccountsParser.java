package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;

/**
 * Reads accounts.xml and stores the account types it lists with their services:
 * <pre>
 * &lt;accounts&gt;
 *   &lt;accountType name="Google" domain="gmail" accountClass="..." lunaSetupServiceMethod="..." ...&gt;
 *     &lt;service serviceType="CONTACTS" serviceClass="..." /&gt;
 *   &lt;/accountType&gt;
 * &lt;/accounts&gt;
 * </pre>
 * Attributes are named after the AccountType and AccountTypeService fields. Types and services
 * take fixed backup IDs in file order (AccountType.getNextBackupId), so the built-in types have
 * the same IDs on every device and a restore finds them. The IDs from -9999988 to -9999968 are
 * skipped: they are fixed for the types and services made in code (AccountManager's Email type,
 * DataMigration's).
 */
public class AccountsParser extends DefaultSAXHandler {
	private static final DebugLogger logger = DebugLogger.getLogger(AccountsParser.class.getName());

	/** Set by the database builder: each stored type is reported on the console. */
	boolean parsingAtBuildTime = false;

	/**
	 * The accountType element now open. It is null outside one, so service elements there are
	 * ignored.
	 */
	private AccountType type = null;

	@Override
	public void startElement(String name, Attribute[] attributes) {
		if (name.equals("accountType")) {
			type = new AccountType();
			// IDs are taken in file order. Reordering or inserting types or services changes the
			// IDs of everything after them.
			type.setBackupID(nextBackupId());
			type.setDisplayName(get(attributes, "name", null));
			type.setDomain(get(attributes, "domain", null));
			type.setAccountClass(get(attributes, "accountClass", null));
			type.setIconClass(get(attributes, "iconClass", null));
			type.setLunaSetupServiceMethod(get(attributes, "lunaSetupServiceMethod", null));
			type.setAccountDeleteMethod(get(attributes, "accountDeleteMethod", null));
			type.setAccountAuthenticateMethod(get(attributes, "accountAuthenticateMethod", null));
			type.setIcons(get(attributes, "icons", "{}"));
			// Boolean.parseBoolean gives false for anything but "true" in any case. A misspelled
			// value therefore turns the flag off, even where the default is true.
			type.setCrudAccount(Boolean.parseBoolean(get(attributes, "isCrudAccount", "false")));
			type.setUserCreatable(Boolean.parseBoolean(get(attributes, "isUserCreatable", "true")));
			type.setDataIsReadOnly(Boolean.parseBoolean(get(attributes, "dataIsReadOnly", "false")));
			type.setHasSharedAuthToken(Boolean.parseBoolean(get(attributes, "hasSharedAuthToken", "false")));
			type.setEnabled(Boolean.parseBoolean(get(attributes, "acctTypeEnabled", "true")));
		} else if (name.equals("service") && type != null) {
			AccountTypeService service = new AccountTypeService();
			service.setBackupID(nextBackupId());
			service.setServiceType(get(attributes, "serviceType", null));
			service.setServiceClass(get(attributes, "serviceClass", null));
			service.setDbusAddress(get(attributes, "dbusAddress", null));
			service.setInterfaceName(get(attributes, "interfaceName", null));
			service.setCrudService(Boolean.parseBoolean(get(attributes, "isCrudService", "false")));
			try {
				type.services.push(service);
			} catch (ActiveRecordException e) {
				// The type is still stored, only without this service.
				logger.warning("cannot add service " + service.getServiceType() + " to " + type.getDisplayName(), e);
			}
		}
	}

	@Override
	public void endElement(String name) {
		if (name.equals("accountType") && type != null) {
			try {
				type.save();
				if (parsingAtBuildTime) {
					System.out.println("account type " + type.getDisplayName() + " (" + type.getDomain() + ")");
				}
			} catch (ActiveRecordException e) {
				logger.warning("cannot store account type " + type.getDisplayName(), e);
			}
			// Reset, so later service elements outside a type are ignored.
			type = null;
		}
	}

	private static long nextBackupId() {
		long id = AccountType.getNextBackupId();
		// Both ends are inclusive, so 21 IDs are never handed out here.
		while (id >= -9999988L && id <= -9999968L) {
			id = AccountType.getNextBackupId();
		}
		return id;
	}

	private static String get(Attribute[] attributes, String name, String defaultValue) {
		for (Attribute a : attributes) {
			// Names are compared case-sensitively, and the first match wins.
			if (a.name.equals(name)) {
				return a.value;
			}
		}
		return defaultValue;
	}
}
