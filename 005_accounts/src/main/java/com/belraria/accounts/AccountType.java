/*
 * Stores one record per kind of account: its name, driver class name, domain, icon data, service
 * method strings and flags. It brings older data up to the current layout in two parallel ways.
 * handleMigration rewrites the database table one version step at a time. setFromJSONObject
 * applies the same steps to a single record read back from a JSON backup, partly before and partly
 * after the reflective copy of its fields. Most steps pick rows by the stored name, and both paths
 * rename entries along the way, so later steps match the new names.
 */
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.DebugLogger;

import org.json.JSONObject;

public final class AccountType extends ActiveRecordBase implements
        Annotation.Backup {
    /**
     * serialVersionUID and the starting value of oldestAccountTypeVersionFound are both 22, the
     * same as the highest version threshold tested in either upgrade path.
     */
    private static final long serialVersionUID = 22L;
    /**
     * Lowest backup version seen by setFromJSONObject across all restored records, shared by every
     * instance. It starts at 22 and is only ever lowered, without synchronization. For example,
     * restoring records at versions 18 and then 12 leaves it at 12.
     */
    private static long oldestAccountTypeVersionFound = 22L;
    /**
     * Used only by getAccountClass, to report a stored class name that cannot be loaded.
     */
    private static final DebugLogger logger = DebugLogger.getLogger(AccountType.class
            .getName());

    /**
     * Reflects every record restored in this process so far, not just the last one.
     */
    public static long oldestAccountTypeVersionFound() {
    	return oldestAccountTypeVersionFound;
    }

    /**
     * Upgrades one backed-up record as it is read. Steps that must shape the JSON run before the
     * reflective copy, and steps that rewrite copied fields run after it. A null object leaves the
     * record untouched. The upgrades apply only while the inherited creatingOnRestore flag is set;
     * otherwise the method is just the reflective copy.
     */
    @Override
    public void setFromJSONObject(JSONObject object)
            throws ActiveRecordException {
    	if(object == null) {
    		return;
    	}

    	long version = -1;
    	// A missing "_version" gives -1. The pre-copy block skips -1, but the post-copy block does
    	// not. Since -1 is below every threshold there, a record without a version gets every
    	// rename and field rewrite from the version 9 step through the version 22 step, but no
    	// iconClass from the version 8 step.
    	version = object.optLong("_version", -1);
        if (creatingOnRestore && version != -1) {
            // Mirrors the version 8 migration step, which adds the iconClass column. Because the
            // copy has not run yet, name is read from the JSON here, with an empty string when
            // absent, so the icon class can be chosen. Names not listed leave iconClass at null.
            if (version < 8) {
                name = object.optString("name", "");
                if (name.equals("Google")) {
                    iconClass = "google";
                } else if (name.equals("Facebook")) {
                    iconClass = "facebook";
                } else if (name.equals("Photobucket")) {
                    iconClass = "photobucket";
                } else if (name.equals("Gmail")) {
                    iconClass = "gmail";
                } else if (name.equals("Microsoft Exchange")) {
                    iconClass = "eas";
                } else if (name.equals("GTalk")) {
                    iconClass = "googletalk";
                } else if (name.equals("AIM")) {
                    iconClass = "aim";
                } else if (name.equals("My Palm")) {
                    iconClass = "local";
                } else if (name.equals("SIM")) {
                    iconClass = "sim";
                }
            }
            if (version >= 13) {
                // Backups from version 13 on carry acctTypeEnabled, but the key is removed so the
                // reflective copy cannot set the field. The field keeps its current value: true by
                // default, or false from the next step. Removing the key also changes the caller's
                // JSONObject.
                object.remove("acctTypeEnabled");
            }
            // A record from version 16 or later whose id is still 0 is restored disabled. For
            // example, version 17 with id 0 loses the key and is then set to false, while version
            // 14 with id 0 loses the key but stays true.
            if (version >= 16 && getId() == 0) {
            	acctTypeEnabled = false;
            }
            // Only records with a real version can lower the shared minimum, because this block is
            // skipped for -1.
            if (version < oldestAccountTypeVersionFound) {
            	oldestAccountTypeVersionFound = version;
            }
        }
        // Every assignment below runs after this copy, so for the fields it touches it replaces
        // whatever the copy set.
        ActiveRecord.setFromJSONObjectUsingReflection(this, object);
        // Steps run in ascending version order, and each tests name as the earlier steps left it,
        // so renames cascade. A version 8 record under the old profile name is renamed at step 9
        // and then matches the renamed branches at steps 11 and 12.
        if (creatingOnRestore) {
            // The same rename that handleMigration performs at its version 9 step.
            if (version < 9) {
                if (name.equals("My Palm")) {
                    name = "Palm Profile";
                }
            }
            // Mirrors the version 10 migration step by setting the delete method string for five
            // names; other names keep what the copy set.
            if (version < 10) {
                if (name.equals("Google")) {
                    accountDeleteMethod = "luna://com.belraria.pimsync/removeAccount";
                } else if (name.equals("Facebook")) {
                    accountDeleteMethod = "luna://com.belraria.pimsync/removeAccount";
                } else if (name.equals("Gmail")) {
                    accountDeleteMethod = "luna://com.belraria.mail/accountRemove";
                } else if (name.equals("Microsoft Exchange")) {
                    accountDeleteMethod = "luna://com.belraria.mail/accountRemove";
                } else if (name.equals("Email")) {
                    accountDeleteMethod = "luna://com.belraria.mail/accountRemove";
                }
            }
            // Writes single-quoted icon maps whose keys join a size with a category such as
            // CONTACTS or EMAIL. One branch also renames the talk entry, which the later branches
            // depend on. Every name listed here also appears in the version 12 step, so for any
            // record below version 11 these values are replaced again straight away.
            if (version < 11) {
                if (name.equals("Google")) {
                    icons = "{'32x32CONTACTS':'images/accounts/google-32x32.png', '48x48CONTACTS':'images/accounts/google-48x48.png', '32x32CALENDAR':'images/accounts/googlecalendar-32x32.png', '48x48CALENDAR':'images/accounts/googlecalendar-48x48.png'}";
                } else if (name.equals("Facebook")) {
                    icons = "{'32x32CONTACTS':'images/accounts/facebook-32x32.png', '48x48CONTACTS':'images/accounts/facebook-48x48.png', '32x32CALENDAR':'images/accounts/facebook-32x32.png', '48x48CALENDAR':'images/accounts/facebook-48x48.png'}";
                } else if (name.equals("Photobucket")) {
                    icons = "{'32x32PHOTO_UPLOAD':'images/accounts/photobucket-32x32.png'}";
                } else if (name.equals("Gmail")) {
                    icons = "{'32x32EMAIL':'images/accounts/gmail-32x32.png', '48X48EMAIL':'images/accounts/gmail-48x48.png'}";
                } else if (name.equals("Microsoft Exchange")) {
                    icons = "{'32x32EMAIL':'images/accounts/eas-32x32.png', '48X48EMAIL':'images/accounts/eas-48x48.png'}";
                } else if (name.equals("GTalk")) {
                    name = "Google Talk";
                    icons = "{'32x32IM':'images/accounts/googletalk-32x32.png', '48X48IM':'images/accounts/googletalk-48x48.png'}";
                } else if (name.equals("AIM")) {
                    icons = "{'32x32IM':'images/accounts/aim-32x32.png'}";
                } else if (name.equals("Palm Profile")) {
                    icons = "{'32x32CONTACTS':'images/accounts/mypalm-32x32.png', '48x48CONTACTS':'images/accounts/mypalm-48x48.png', '32x32CALENDAR':'images/accounts/mypalm-32x32.png', '48x48CALENDAR':'images/accounts/mypalm-48x48.png'}";
                } else if (name.equals("SIM")) {
                    icons = "{'32x32CONTACTS':'images/accounts/sim-32x32.png', '48x48CONTACTS':'images/accounts/sim-48x48.png'}";
                } else if (name.equals("Email")) {
                    icons = "{'32x32EMAIL':'images/accounts/envelope-closed-32x32.png', '48X48EMAIL':'images/accounts/envelope-closed-48x48.png'}";
                }
            }
            // Rewrites the icon maps as double-quoted JSON text. Except in the first branch, the
            // keys drop the category suffix and keep only the size.
            if (version < 12) {
                if (name.equals("Google")) {
                    icons = "{\"32x32CONTACTS\":\"images/accounts/google-32x32.png\", \"48x48CONTACTS\":\"images/accounts/google-48x48.png\", \"32x32CALENDAR\":\"images/accounts/googlecalendar-32x32.png\", \"48x48CALENDAR\":\"images/accounts/googlecalendar-48x48.png\"}";
                } else if (name.equals("Facebook")) {
                    icons = "{\"32x32\":\"images/accounts/facebook-32x32.png\", \"48x48\":\"images/accounts/facebook-48x48.png\"}";
                } else if (name.equals("Photobucket")) {
                    icons = "{\"32x32\":\"images/accounts/photobucket-32x32.png\"}";
                } else if (name.equals("Gmail")) {
                    icons = "{\"32x32\":\"images/accounts/gmail-32x32.png\", \"48X48\":\"images/accounts/gmail-48x48.png\"}";
                } else if (name.equals("Microsoft Exchange")) {
                    icons = "{\"32x32\":\"images/accounts/eas-32x32.png\", \"48X48\":\"images/accounts/eas-48x48.png\"}";
                } else if (name.equals("Google Talk")) {
                    icons = "{\"32x32\":\"images/accounts/googletalk-32x32.png\", \"48X48\":\"images/accounts/googletalk-48x48.png\"}";
                } else if (name.equals("AIM")) {
                    icons = "{\"32x32\":\"images/accounts/aim-32x32.png\"}";
                } else if (name.equals("Palm Profile")) {
                    icons = "{\"32x32\":\"images/accounts/mypalm-32x32.png\", \"48x48\":\"images/accounts/mypalm-48x48.png\"}";
                } else if (name.equals("SIM")) {
                    icons = "{\"32x32\":\"images/accounts/sim-32x32.png\", \"48x48\":\"images/accounts/sim-48x48.png\"}";
                } else if (name.equals("Email")) {
                    icons = "{\"32x32\":\"images/accounts/envelope-closed-32x32.png\", \"48X48\":\"images/accounts/envelope-closed-48x48.png\"}";
                }
            }
            // Mirrors the version 14 migration, which adds hasSharedAuthToken with default 0 and
            // sets it to 1 for the same two names.
            if (version < 14) {
                if (name.equals("Yahoo IM")) {
                	this.hasSharedAuthToken = true;
                } else if (name.equals("Yahoo Mail")) {
                	this.hasSharedAuthToken = true;
                }
            }
            // Besides the icons, sets accountClass for one name, so getAccountClass will try to
            // load that class for such records.
            if (version < 15) {
	            if (name.equals("Yahoo IM")) {
	            	icons = "{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}";
	            } else if (name.equals("Yahoo Mail")) {
	            	accountClass = "com.belraria.mail.imap.YahooAccount";
	            	icons = "{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}";
	            }
            }
            // Mirrors the version 18 migration step. The FacebookFeed branch can still match here
            // because that name is renamed only at the version 20 step below.
            if (version < 18) {
                if (name.equals("Google")) {
                    accountAuthenticateMethod = "luna://com.belraria.pimsync/authenticateAccount";
                } else if (name.equals("Facebook")) {
                    accountAuthenticateMethod = "luna://com.belraria.pimsync/authenticateAccount";
                } else if (name.equals("FacebookFeed")) {
                    accountAuthenticateMethod = "luna://com.belraria.pimsync/authenticateAccount";
                } else if (name.equals("Photobucket")) {
                    accountAuthenticateMethod = "luna://com.belraria.photos/authenticateAccount";
                } else if (name.equals("Gmail")) {
                    accountAuthenticateMethod = "luna://com.belraria.mail/authenticate";
                } else if (name.equals("Microsoft Exchange")) {
                    accountAuthenticateMethod = "luna://com.belraria.mail/authenticate";
                } else if (name.equals("Google Talk")) {
                    accountAuthenticateMethod = "luna://com.belraria.messaging/authenticateAccount";
                } else if (name.equals("AIM")) {
                    accountAuthenticateMethod = "luna://com.belraria.messaging/authenticateAccount";
                } else if (name.equals("Email")) {
                    accountAuthenticateMethod = "luna://com.belraria.mail/authenticate";
                } else if (name.equals("LinkedIn")) {
                    accountAuthenticateMethod = "luna://com.belraria.pimsync/authenticateAccount";
                } else if (name.equals("Yahoo Mail")) {
                    accountAuthenticateMethod = "luna://com.belraria.mail/authenticate";
                } else if (name.equals("Yahoo IM")) {
                    accountAuthenticateMethod = "luna://com.belraria.messaging/authenticateAccount";
                } else if (name.equals("Yahoo!")) {
                    accountAuthenticateMethod = "luna://com.belraria.pimsync/authenticateAccount";
                }
            }
            // After this rename, the version 21 step matches the new name. A version 19 record
            // under the old name therefore ends with the shared-token flag set and keeps the
            // authenticate method from step 18.
            if (version < 20) {
            	if (name.equals("FacebookFeed")) {
            		name = "Facebook";
            	}
            }
            if (version < 21) {
            	 if (name.equals("Facebook")) {
            		 hasSharedAuthToken = true;
            	 }
            }
            // Mirrors the version 22 migration rename, the last step in both paths.
            if (version < 22) {
            	if (name.equals("ATT Address Book")) {
            		name = "AT&T Address Book";
            	}
            }
        }
    }

    /**
     * Upgrades the stored table from m.getOldVersion() through version 22, with one block per
     * version step tested in ascending order; a database at version 19 runs only the 20, 21 and 22
     * blocks. Each block builds and executes its own Batch before the next starts, so a later
     * WHERE name = ? sees earlier renames. In blocks that add a column, the ALTER TABLE is placed
     * ahead of the UPDATEs that write it.
     */
    public static void handleMigration(Migration<AccountType> m)
            throws ActiveRecordException {
        long oldVersion = m.getOldVersion();

        // The table name is concatenated into every statement, while the values and names always
        // go through ? parameters.
        String tableName = ActiveRecord.tableName(AccountType.class);
        // Uses the same name-to-iconClass table as the version 8 branch of setFromJSONObject. The
        // column is added without a default, so rows with other names keep a NULL iconClass.
        if (oldVersion < 8) {
            Batch b = Batch.create();
            b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN iconClass TEXT");
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "google", "Google" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "facebook", "Facebook" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "photobucket", "Photobucket" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "gmail", "Gmail" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "eas", "Microsoft Exchange" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "googletalk", "GTalk" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "aim", "AIM" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "local", "My Palm" });
            b.sqlWrite("UPDATE " + tableName + " SET iconClass = ? WHERE name = ?", new Object[] { "sim", "SIM" });
            b.execute();
        }
        if (oldVersion < 9) {
            Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET name = ? WHERE name = ?", new Object[] { "Palm Profile", "My Palm" });
        	b.execute();
        }
        // Adds the delete method column and fills it for five names. The remaining rows stay NULL,
        // just as the restore path leaves accountDeleteMethod unset for them.
        if (oldVersion < 10) {
            Batch b = Batch.create();
        	b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN accountDeleteMethod TEXT");
            b.sqlWrite("UPDATE " + tableName + " SET accountDeleteMethod = ? WHERE name = ?" , new Object[] { "luna://com.belraria.pimsync/removeAccount", "Google" });
            b.sqlWrite("UPDATE " + tableName + " SET accountDeleteMethod = ? WHERE name = ?" , new Object[] { "luna://com.belraria.pimsync/removeAccount", "Facebook" });
            b.sqlWrite("UPDATE " + tableName + " SET accountDeleteMethod = ? WHERE name = ?" , new Object[] { "luna://com.belraria.mail/accountRemove", "Gmail" });
            b.sqlWrite("UPDATE " + tableName + " SET accountDeleteMethod = ? WHERE name = ?" , new Object[] { "luna://com.belraria.mail/accountRemove", "Microsoft Exchange" });
            b.sqlWrite("UPDATE " + tableName + " SET accountDeleteMethod = ? WHERE name = ?" , new Object[] { "luna://com.belraria.mail/accountRemove", "Email" });
            b.execute();
        }
        // The rename batch is executed on its own, before the icon batch is built, so the icon
        // update for the new talk name matches the renamed rows.
        if (oldVersion < 11) {
            Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET name = ? WHERE name = ?", new Object[] { "Google Talk", "GTalk" });
        	b.execute();
        	b = Batch.create();
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32CONTACTS':'images/accounts/google-32x32.png', '48x48CONTACTS':'images/accounts/google-48x48.png', '32x32CALENDAR':'images/accounts/googlecalendar-32x32.png', '48x48CALENDAR':'images/accounts/googlecalendar-48x48.png'}" , "Google" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32CONTACTS':'images/accounts/facebook-32x32.png', '48x48CONTACTS':'images/accounts/facebook-48x48.png', '32x32CALENDAR':'images/accounts/facebook-32x32.png', '48x48CALENDAR':'images/accounts/facebook-48x48.png'}" , "Facebook" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32PHOTO_UPLOAD':'images/accounts/photobucket-32x32.png'}" , "Photobucket" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32EMAIL':'images/accounts/gmail-32x32.png', '48X48EMAIL':'images/accounts/gmail-48x48.png'}" , "Gmail" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32EMAIL':'images/accounts/eas-32x32.png', '48X48EMAIL':'images/accounts/eas-48x48.png'}" , "Microsoft Exchange" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32IM':'images/accounts/googletalk-32x32.png', '48X48IM':'images/accounts/googletalk-48x48.png'}" , "Google Talk" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32IM':'images/accounts/aim-32x32.png'}" , "AIM" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32CONTACTS':'images/accounts/mypalm-32x32.png', '48x48CONTACTS':'images/accounts/mypalm-48x48.png', '32x32CALENDAR':'images/accounts/mypalm-32x32.png', '48x48CALENDAR':'images/accounts/mypalm-48x48.png'}" , "Palm Profile" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32CONTACTS':'images/accounts/sim-32x32.png', '48x48CONTACTS':'images/accounts/sim-48x48.png'}" , "SIM" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?" , new Object[] { "{'32x32EMAIL':'images/accounts/envelope-closed-32x32.png', '48X48EMAIL':'images/accounts/envelope-closed-48x48.png'}" , "Email" });
            // updateModNum is given the ten names just updated, limiting its added step to those
            // rows. Most later blocks pass "id > 0", covering every row with a positive id.
            Attribute.updateModNum(m, b, tableName, "name IN ('Google', 'Facebook', 'Photobucket', 'Gmail', 'Microsoft Exchange', 'Google Talk', 'AIM', 'Palm Profile', 'SIM', 'Email')");
            b.execute();
        }
        // Replaces every icon value written by the version 11 block, so a database below version
        // 11 ends with these double-quoted maps.
        if (oldVersion < 12) {
            Batch b = Batch.create();
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32CONTACTS\":\"images/accounts/google-32x32.png\", \"48x48CONTACTS\":\"images/accounts/google-48x48.png\", \"32x32CALENDAR\":\"images/accounts/googlecalendar-32x32.png\", \"48x48CALENDAR\":\"images/accounts/googlecalendar-48x48.png\"}", "Google" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/facebook-32x32.png\", \"48x48\":\"images/accounts/facebook-48x48.png\"}", "Facebook" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/photobucket-32x32.png\"}", "Photobucket" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/gmail-32x32.png\", \"48X48\":\"images/accounts/gmail-48x48.png\"}", "Gmail" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/eas-32x32.png\", \"48X48\":\"images/accounts/eas-48x48.png\"}", "Microsoft Exchange" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/googletalk-32x32.png\", \"48X48\":\"images/accounts/googletalk-48x48.png\"}", "Google Talk" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/aim-32x32.png\"}", "AIM" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/mypalm-32x32.png\", \"48x48\":\"images/accounts/mypalm-48x48.png\"}", "Palm Profile" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/sim-32x32.png\", \"48x48\":\"images/accounts/sim-48x48.png\"}", "SIM" });
            b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/envelope-closed-32x32.png\", \"48X48\":\"images/accounts/envelope-closed-48x48.png\"}", "Email" });
            Attribute.updateModNum(m, b, tableName, "name IN ('Google', 'Facebook', 'Photobucket', 'Gmail', 'Microsoft Exchange', 'Google Talk', 'AIM', 'Palm Profile', 'SIM', 'Email')");
            b.execute();
        }
        if (oldVersion < 13) {
            Batch b = Batch.create();
            // The default of 1 makes every existing row enabled, matching the field's true
            // default.
            b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN acctTypeEnabled INTEGER DEFAULT 1");
            Attribute.updateModNum(m, b, tableName, "id > 0");
            b.execute();
        }
        if (oldVersion < 14) {
            Batch b = Batch.create();
            // Existing rows get 0 from the default; the next statement sets 1 only for the two
            // names the restore path also marks.
            b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN hasSharedAuthToken INTEGER DEFAULT 0");
            b.sqlWrite("UPDATE " + tableName + " SET hasSharedAuthToken = 1 WHERE name = ? OR name = ?", new Object[] { "Yahoo Mail", "Yahoo IM" });
            Attribute.updateModNum(m, b, tableName, "id > 0");
            b.execute();
        }
        // Unlike its neighbours, this block writes data but adds no updateModNum step.
        if (oldVersion < 15) {
        	Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}", "Yahoo IM" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountClass = ? WHERE name = ?", new Object[] { "com.belraria.mail.imap.YahooAccount", "Yahoo Mail" });
        	b.sqlWrite("UPDATE " + tableName + " SET icons = ? WHERE name = ?", new Object[] { "{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}", "Yahoo Mail" });
        	b.execute();
        }
        // Blocks 16, 17 and 19 write no data themselves; each only adds the Attribute.updateModNum
        // step over rows with positive ids.
        if (oldVersion < 16) {
        	Batch b = Batch.create();
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        if (oldVersion < 17) {
        	Batch b = Batch.create();
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        // The authenticate column is added and filled for thirteen names, including the feed name
        // that the version 20 block renames afterwards.
        if (oldVersion < 18) {
        	Batch b = Batch.create();
        	b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN accountAuthenticateMethod TEXT");
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.pimsync/authenticateAccount", "Google" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.pimsync/authenticateAccount", "Facebook" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.pimsync/authenticateAccount", "FacebookFeed" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.photos/authenticateAccount", "Photobucket" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.mail/authenticate", "Gmail" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.mail/authenticate", "Microsoft Exchange" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.messaging/authenticateAccount", "Google Talk" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.messaging/authenticateAccount", "AIM" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.mail/authenticate", "Email" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.pimsync/authenticateAccount", "LinkedIn" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.mail/authenticate", "Yahoo Mail" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.messaging/authenticateAccount", "Yahoo IM" });
        	b.sqlWrite("UPDATE " + tableName + " SET accountAuthenticateMethod = ? WHERE name = ?", new Object[] { "luna://com.belraria.pimsync/authenticateAccount", "Yahoo!" });
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        if (oldVersion < 19) {
        	Batch b = Batch.create();
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        if (oldVersion < 20) {
            Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET name = ? WHERE name = ?", new Object[] { "Facebook", "FacebookFeed" });
        	b.execute();
        	// The rename batch is executed first, and only then is a fresh batch built for
        	// updateModNum.
        	b = Batch.create();
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        // Runs after the version 20 rename, so rows that carried the feed name also get the
        // shared-token flag.
        if (oldVersion < 21) {
        	Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET hasSharedAuthToken = 1 WHERE name = ?", new Object[] { "Facebook" });
        	Attribute.updateModNum(m, b, tableName, "id > 0");
        	b.execute();
        }
        if (oldVersion < 22) {
            Batch b = Batch.create();
        	b.sqlWrite("UPDATE " + tableName + " SET name = ? WHERE name = ?", new Object[] { "AT&T Address Book", "ATT Address Book" });
        	b.execute();
            // The version 22 rename is executed before this second batch is created for
            // updateModNum.
            Batch b2 = Batch.create();
            Attribute.updateModNum(m, b2, tableName, "id > 0");
            b2.execute();
        }
    }

    //
    // instance variables
    //

    /** Short name of this account type, e.g. "Google" or "Exchange". */
    private String name;
    /** Name of the class that drives this account type. */
    private String accountClass;
    /** A domain associated with this account type, e.g. "gmail". */
    private String domain = null;
    /**
     * Short icon key set per name by the version 8 steps in both upgrade paths.
     */
    private String iconClass = null;
    /**
     * Set only through its accessors; no upgrade step in this class touches it.
     */
    private String lunaSetupServiceMethod = null;
    /**
     * Service URI string set per name by the version 10 steps.
     */
    private String accountDeleteMethod = null;
    /**
     * Service URI string set per name by the version 18 steps.
     */
    private String accountAuthenticateMethod = null;
    /**
     * Text holding a map from size keys, some with a category suffix, to image paths; the version
     * 11, 12 and 15 steps rewrite it.
     */
    private String icons = null;
    /** Whether this account type supports CRUD operations on the data it manages. */
    private boolean isCrudAccount = false;
    /** Whether users can create accounts of this type. */
    private boolean isUserCreatable = true;
    /** Does this account hold read-only data? */
    private boolean dataIsReadOnly = false;
    /**
     * Backed by the column added with default 1 at version 13; setFromJSONObject never copies it
     * from backups of version 13 or later.
     */
    private boolean acctTypeEnabled = true;
    /**
     * Backed by the column added with default 0 at version 14; set by name at steps 14 and 21.
     */
    private boolean hasSharedAuthToken = false;
    /**
     * Values for the domain field. OTHER_EMAIL_DOMAIN further down is also what
     * inferDomainFromEmailAddress returns when it finds no domain.
     */
    public static final String NO_DOMAIN = "noDomain";
    public static final String GOOGLE_DOMAIN = "gmail";
    public static final String YAHOO_DOMAIN = "yahoo";
    public static final String FACEBOOK_DOMAIN = "facebook";
    public static final String LINKEDIN_DOMAIN = "linkedin";
    public static final String ICQ_DOMAIN = "icq";
    public static final String MSN_DOMAIN = "msn";
    public static final String AOL_DOMAIN = "aol";
    public static final String JABBER_DOMAIN = "jabber";
    public static final String SKYPE_DOMAIN = "skype";
    public static final String YJP_DOMAIN = "yjp";
    public static final String IRC_DOMAIN = "irc";
    public static final String DOTMAC_DOMAIN = ".mac";
    public static final String LCS_DOMAIN = "lcs";
    public static final String QQ_DOMAIN = "qq";
    public static final String EAS_DOMAIN = "eas";
    public static final String LOCAL_DOMAIN = "local";
    public static final String SIM_DOMAIN = "simphonebook";
    public static final String MESSAGING_ACCOUNT = "msgingAcct";
    public static final String EMAIL_SMART_FOLDERS = "emailSmartFolders";
    public static final String OTHER_EMAIL_DOMAIN = "default";
    /**
     * Category names. The same words appear as key suffixes in the version 11 icon maps, joined
     * after a size such as 32x32.
     */
    public static final String IM = "IM";
    public static final String CONTACTS = "CONTACTS";
    public static final String CALENDAR = "CALENDAR";
    public static final String EMAIL = "EMAIL";
    public static final String LOGIN = "LOGIN";
    public static final String TASKS = "TASKS";
    public static final String PHOTO_UPLOAD = "PHOTO_UPLOAD";
    public static final String FEED = "FEED";
    /**
     * appID starts at DEFAULT_APP_ID, and setAppID stores NULL_APP_ID in place of a null.
     */
    public static final String DEFAULT_APP_ID = "defaultAppId";
    public static final String NULL_APP_ID = "nullAppId";
    //
    // associations
    //
    public Association.Many<AccountTypeService> services = hasMany(AccountTypeService.class,Relationship.Option.DEPENDENT_DELETE);
    public Association.Many<Account> accounts = hasMany(Account.class);
    //
    // construction
    //
    /** Default constructor. Seeds the backupID with the current time. */
    public AccountType() {
        super();
        // This value is separate from the negative sequence that getNextBackupId hands out; the
        // constructor does not use that sequence.
        backupID = System.nanoTime();
    }

    /**
     * Resolves the stored class name on each call. It returns null when accountClass is null or
     * the class cannot be loaded, logging the latter as a warning. The cast is unchecked, so
     * nothing here confirms that the loaded class extends Account.
     */
    public Class<? extends Account> getAccountClass() {
        Class<? extends Account> acctClass = null;
        try {
	        if(accountClass != null) {
	            acctClass = (Class<? extends Account>)Class.forName(accountClass);
	        }
        } catch(ClassNotFoundException e) {
        	AccountType.logger.warning("", e);
        }
        return acctClass;
    }
    public void setAccountClass(String accountClass) {
        this.accountClass = accountClass;
    }
    /**
     * A null class is ignored and keeps the previous name, unlike the String overload, which
     * stores null.
     */
    public void setAccountClass(Class<? extends Account> acctClass) {
        if(acctClass != null) {
        	this.accountClass = acctClass.getName();
        }
    }

    static Annotation._Sync _sync_backupID;
    private long backupID;
    /**
     * A boxed Long that each increment replaces with a new object, which is why getNextBackupId
     * locks on the class rather than on this field.
     */
    private static Long nextBackupId = new Long(-10000000L);

    // locks on the class so multiple threads don't pick up the same backupId
    static long getNextBackupId() {
        long retval = 0;
        synchronized (AccountType.class) {
            // Returns the value before the increment: the first call gives -10000000, the second
            // -9999999.
            retval = AccountType.nextBackupId++;
        }
        return retval;
    }

    public static String inferDomainFromEmailAddress(String addr) {
        if(addr == null) {
            return null;
        }
        int ats = addr.lastIndexOf('@');
        int dot = addr.lastIndexOf('.');
        if (ats >= 0 && dot >= 0 && ats <= dot) {
            return addr.substring(ats + 1, dot).toLowerCase();
        } else {
            return AccountType.OTHER_EMAIL_DOMAIN;
        }
    }

    /**
     * Reads the same name field that every upgrade step matches on, so a name changed through
     * setDisplayName changes which upgrade branches would match the record.
     */
    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(final String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public String getLunaSetupServiceMethod() {
        return lunaSetupServiceMethod;
    }

    public void setLunaSetupServiceMethod(final String method) {
        lunaSetupServiceMethod = method;
    }

    public String getIcons() {
        return icons;
    }

    public void setIcons(final String icons) {
        this.icons = icons;
    }

    public boolean isCrudAccount() {
        return isCrudAccount;
    }

    public void setCrudAccount(final boolean isCrudAccount) {
        this.isCrudAccount = isCrudAccount;
    }

    /**
     * Holds either the constructor's nanoTime value or whatever setBackupID last stored.
     */
    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(final long backupId) {
        backupID = backupId;
    }
    
    //appId
	private String appID = AccountType.DEFAULT_APP_ID;

	public String getAppID() {
		return appID;
	}
	
	/**
	 * Package-private. A null argument becomes NULL_APP_ID, so setAppID(null) makes getAppID
	 * return "nullAppId" rather than null.
	 */
	void setAppID(String appID) {
		if(appID == null) {
			this.appID = AccountType.NULL_APP_ID;
		} else {
			this.appID = appID;
		}
	}
	
	/**
	 * @return the isUserCreatable
	 */
	public boolean isUserCreatable() {
		return isUserCreatable;
	}

	/**
	 * @param isUserCreatable the isUserCreatable to set
	 */
	public void setUserCreatable(boolean isUserCreatable) {
		this.isUserCreatable = isUserCreatable;
	}

	/**
	 * @return the dataIsReadOnly
	 */
	public boolean isDataIsReadOnly() {
		return dataIsReadOnly;
	}

	/**
	 * @param dataIsReadOnly the dataIsReadOnly to set
	 */
	public void setDataIsReadOnly(boolean dataIsReadOnly) {
		this.dataIsReadOnly = dataIsReadOnly;
	}

	/**
	 * @return the iconClass
	 */
    public String getIconClass() {
        return iconClass;
    }

    /**
     * @param iconClass the iconClass to set
     */
    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    /**
     * @return the accountDeleteMethod
     */
    public String getAccountDeleteMethod() {
        return accountDeleteMethod;
    }

    /**
     * @param accountDeleteMethod the accountDeleteMethod to set
     */
    public void setAccountDeleteMethod(String accountDeleteMethod) {
        this.accountDeleteMethod = accountDeleteMethod;
    }

    /**
     * Reads acctTypeEnabled, the field that backups from version 13 on never overwrite on restore.
     */
    public boolean isEnabled() {
    	return acctTypeEnabled;
    }

    public void setEnabled(boolean enabled) {
    	acctTypeEnabled = enabled;
    }

    /**
     * True for the names marked at upgrade steps 14 and 21, unless later set otherwise.
     */
    public boolean hasSharedAuthToken() {
    	return hasSharedAuthToken;
    }

    public void setHasSharedAuthToken(boolean hasToken) {
    	hasSharedAuthToken = hasToken;
    }

    /**
     * Null for names that the version 18 steps did not list, unless set through the setter.
     */
    public String getAccountAuthenticateMethod() {
    	return accountAuthenticateMethod;
    }

    public void setAccountAuthenticateMethod(String method) {
    	accountAuthenticateMethod = method;
    }
}
