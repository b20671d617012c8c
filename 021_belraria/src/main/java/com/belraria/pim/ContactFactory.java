/*
 * Builds an empty contact object whose concrete class is chosen by the sync service registered for
 * an account's contacts type, then links it to that account. Control runs from the account lookup,
 * to the account's contacts service entry, to that entry's service class, to the contact class the
 * service names. A failure at any of these steps is logged and the method returns null.
 */
package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountTypeService;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.services.BaseContactSyncService;
import com.belraria.pimsync.services.ContactSyncService;

/**
 * Contact factory that creates the correct contact class for the given account/contact type.
 */
public abstract class ContactFactory
{
    public static Contact createContact(Batch batch, String accountId, ServiceLogger logger) throws ActiveRecordException
    {
        Contact result = null;
        Account acct = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(accountId));
        if (null != acct) {
            AccountTypeService acctTypeService = AccountManager.findAccountService(acct, "CONTACTS", true);
            if (null != acctTypeService) {
                Class<?> serviceClass = acctTypeService.getServiceClass();
                // Entries with no service class but flagged as CRUD fall back to the base sync
                // service; any other entry without a class ends in the warning below.
                if(serviceClass == null && acctTypeService.isCrudService())
                    serviceClass = BaseContactSyncService.class;
                if (serviceClass != null) {
                    try {
                        ContactSyncService service = (ContactSyncService)serviceClass.newInstance();
                        // The service picks the concrete Contact subclass, so a new service can
                        // change which contact type accounts get.
                        Contact newContact = (Contact)service.getContactClass().newInstance();
                        if (null != newContact) {
                            result = newContact;
                            // Runs only after result is set, so the caller receives a contact
                            // already tied to the account inside the given batch.
                            service.associateAccountWithContact(batch, acct, result);
                        }
                        else {
                            logger.warning("Instantiation failure for sync account: id=" + accountId);
                        }
                    }
                    catch (InstantiationException e) {
                        logger.warning("", e);
                    }
                    catch (IllegalAccessException e) {
                        logger.warning("", e);
                    }
                }
                else {
                    logger.warning("No service class for sync account: id=" + accountId);
                }
            }
            else {
                logger.warning("Invalid contacts sync account: id=" + accountId);
            }
        }
        else {
            logger.warning("Unable to find account with id=" + accountId);
        }
        // Null whenever any step above failed, so callers must check before use.
        return result;
    }
}
