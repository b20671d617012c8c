package com.belraria.accounts;

import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts service on the bus (com.belraria.accounts), over AccountManager: sets up the
 * related accounts of a new account, lists the accounts of a service, deletes accounts (after
 * the account type's own delete method agreed), passes sync status on to its subscribers and
 * names the local account.
 */
public class AccountsService extends LunaServiceThread {

	static final String CATEGORY_CALLBACKS = "/callbacks";
	static final String ERROR_ACCOUNT_NOT_FOUND = "AccountNotFound";
	static final String ERROR_DELETE_REFUSED = "AccountDeleteRefused";

	/** A delete waiting for the reply of the type's delete method. */
	private static class PendingDelete {
		ServiceMessage message;
		Account account;
		String serviceType;
		List<AccountTypeService> services;
	}

	/**
	 * Keyed by the receipt token of the delete-method call. deleteMethodReply removes the entry,
	 * so each reply is acted on once.
	 */
	private final Map<Long, PendingDelete> pendingDeletes = new HashMap<Long, PendingDelete>();

	/** Replies of the calls this service makes. */
	@SuppressWarnings("unused")
	private class Callbacks {
		void deleteMethodReply(ServiceMessage reply) throws LSException {
			// A reply whose token has no entry, because it was already handled or is unknown, is
			// ignored.
			PendingDelete d = pendingDeletes.remove(reply.getResponseToken());
			if (d == null) {
				return;
			}
			boolean agreed;
			try {
				// A missing returnValue or an unreadable payload counts as a refusal.
				agreed = reply.getJSONPayload().optBoolean("returnValue");
			} catch (JSONException e) {
				agreed = false;
			}
			if (agreed) {
				finishDelete(d);
			} else {
				logger.warning("delete of account " + d.account.getId() + " refused: " + reply.getPayload());
				// On refusal the account goes back to normal. Its services are no longer marked
				// and isBeingRemoved is cleared. Then the caller gets the refusal with the reply's
				// payload.
				AccountManager.setServicesBeingRemoved(d.account, null);
				try {
					d.account.setBeingRemoved(false);
					d.account.update("isBeingRemoved");
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				}
				d.message.respondError(ERROR_DELETE_REFUSED, reply.getPayload());
			}
		}
	}

	public AccountsService() {
		super();
	}

	@Override
	protected void init() {
		super.init();
		// Replies to the delete calls are routed to this category, so it must be registered before
		// any delete is sent.
		registerCategory(CATEGORY_CALLBACKS, new Callbacks());
		AccountManager.setupAccountManager();
	}

	/**
	 * {acctId, serviceType, password}: finds or creates, through each type's setup method, the
	 * accounts of the other enabled types of the account's domain on the same credentials. The
	 * password given is the one sent to the setup methods (the stored one may have been cleared).
	 */
	public void setupRelatedAccounts(ServiceMessage msg) throws LSException {
		long acctId;
		String serviceType;
		String password;
		try {
			JSONObject payload = msg.getJSONPayload();
			// A non-numeric acctId throws NumberFormatException, which is answered as an invalid
			// parameter.
			acctId = ActiveRecord.getIdAsLong(payload.getString("acctId"));
			serviceType = payload.getString("serviceType");
			password = payload.optString("password", null);
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		} catch (NumberFormatException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		try {
			Account acct = ActiveRecord.findById(Account.class, acctId);
			if (acct == null) {
				msg.respondError(ERROR_ACCOUNT_NOT_FOUND, "no account " + acctId);
				return;
			}
			if (acct.getAccountDomain() == null) {
				msg.respondError(ErrorMessage.ERROR_CODE_INVALID_PARAMETER, "the account has no domain");
				return;
			}
			Credentials credentials = acct.getCredentials();
			if (credentials == null) {
				msg.respondError(ErrorMessage.ERROR_CODE_INVALID_PARAMETER, "the account has no credentials");
				return;
			}
			// The given password replaces the one on the credentials handed to the setup methods.
			// An empty or absent password keeps the stored one.
			if (password != null && password.length() > 0) {
				credentials.setPassword(password);
			}
			AccountType thisType = AccountManager.findAccountType(serviceType, acct.getAccountDomain(), acct.getAppID());
			List<AccountType> allTypesForDomain = ActiveRecord.find(Sql.all(AccountType.class)
					.where("domain = ? AND acctTypeEnabled = ?", acct.getAccountDomain(), true));
			// With one enabled type or none there is no other type to set up. The call still
			// answers true.
			if (allTypesForDomain.size() > 1) {
				AccountManager.findOrCreateAllRelatedAccounts(this, null, allTypesForDomain, thisType, credentials);
			}
			msg.respondTrue();
		} catch (ActiveRecordException e) {
			logger.warning("setupRelatedAccounts", e);
			msg.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		}
	}

	/** {service}: {"list":[{login, accountId, enabled, name, domain, icons}]} */
	public void getAllAccountsForService(ServiceMessage msg) throws LSException {
		String service;
		try {
			service = msg.getJSONPayload().getString("service");
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		try {
			msg.respond(AccountManager.getAllAccountsForService(service));
		} catch (ActiveRecordException e) {
			logger.warning("getAllAccountsForService", e);
			msg.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * {accountId[, service]}: the account is marked as being removed and the delete method of its
	 * type is called with {accountId, service}; when it answers true, the service is taken off
	 * the account, or the whole account is deleted when no other service is left (or none was
	 * named). A type without a delete method is deleted at once.
	 */
	public void deleteAccount(ServiceMessage msg) throws LSException {
		long accountId;
		String serviceType;
		try {
			JSONObject payload = msg.getJSONPayload();
			accountId = ActiveRecord.getIdAsLong(payload.getString("accountId"));
			serviceType = payload.optString("service", null);
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		} catch (NumberFormatException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		try {
			Account account = ActiveRecord.findById(Account.class, accountId);
			if (account == null) {
				msg.respondError(ERROR_ACCOUNT_NOT_FOUND, "no account " + accountId);
				return;
			}
			PendingDelete d = new PendingDelete();
			d.message = msg;
			d.account = account;
			// An empty service name counts as none, which means the whole account.
			d.serviceType = (serviceType != null && serviceType.length() > 0) ? serviceType : null;
			d.services = new ArrayList<AccountTypeService>();
			if (d.serviceType != null) {
				AccountTypeService svc = AccountManager.findAccountService(account, d.serviceType, true);
				// A service the account does not have adds nothing, and the delete still goes on.
				if (svc != null) {
					d.services.add(svc);
				}
			} else {
				d.services.addAll(account.getAccountServices().findAll());
			}

			AccountType type = account.templateAccountType().get();
			String deleteMethod = (type == null) ? null : type.getAccountDeleteMethod();
			// Without a delete method the account is removed at once and is never marked as being
			// removed.
			if (deleteMethod == null || deleteMethod.length() == 0) {
				finishDelete(d);
				return;
			}
			// The marking is saved before the call goes out, so the account shows as being removed
			// while the type's method works.
			AccountManager.setServicesBeingRemoved(account, new ArrayList<AccountTypeService>(d.services));
			account.setBeingRemoved(true);
			account.update("isBeingRemoved");

			JSONObject request = new JSONObject();
			request.put("accountId", account.getIdAsString());
			if (d.serviceType != null) {
				request.put("service", d.serviceType);
			}
			MessageReceipt receipt = sendMessage(deleteMethod, request.toString(), CATEGORY_CALLBACKS, "deleteMethodReply");
			// The entry is stored after sendMessage returns. The reply is matched to it by this
			// token.
			pendingDeletes.put(receipt.getToken(), d);
		} catch (ActiveRecordException e) {
			logger.warning("deleteAccount", e);
			msg.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		} catch (JSONException e) {
			msg.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		}
	}

	private void finishDelete(PendingDelete d) throws LSException {
		try {
			Account account = d.account;
			// A delete that names no service removes the whole account.
			boolean deleteAll = (d.serviceType == null);
			if (!deleteAll) {
				AccountManager.removeService(account, d.serviceType);
				List<AccountTypeService> left = account.getAccountServices().findAll();
				// When only LOGIN services are left, or none, the whole account is deleted.
				deleteAll = true;
				for (AccountTypeService svc : left) {
					if (!AccountType.LOGIN.equals(svc.getServiceType())) {
						deleteAll = false;
					}
				}
			}
			if (deleteAll) {
				account.delete();
			} else if (account.isBeingRemoved()) {
				account.setBeingRemoved(false);
				account.update("isBeingRemoved");
			}
			d.message.respondTrue();
		} catch (ActiveRecordException e) {
			logger.warning("deleteAccount", e);
			d.message.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		} finally {
			// Runs on every path, success or failure, so no services stay marked as being removed.
			AccountManager.setServicesBeingRemoved(d.account, null);
		}
	}

	/**
	 * {accountTag, syncing, dataType} is passed on to every subscriber; a call with
	 * {subscribe:true} subscribes.
	 */
	public void notifyAccountSyncStatus(ServiceMessage msg) throws LSException {
		JSONObject payload;
		try {
			payload = msg.getJSONPayload();
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		// A subscribing call only registers and answers. Its payload is not passed on.
		if (isSubscription(msg)) {
			msg.respond("{\"returnValue\":true, \"subscribed\":true}");
			return;
		}
		if (!payload.has("accountTag")) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		try {
			JSONObject status = new JSONObject();
			status.put("returnValue", true);
			status.put("accountTag", payload.getString("accountTag"));
			// A missing syncing is sent as false, and a missing dataType as an empty string.
			status.put("syncing", payload.optBoolean("syncing"));
			status.put("dataType", payload.optString("dataType"));
			for (ServiceMessage subscriber : getSubscribedMessages()) {
				// Only subscriptions to this method get the status; other subscribed calls are
				// skipped.
				if ("notifyAccountSyncStatus".equals(subscriber.getMethod())) {
					subscriber.respond(status.toString());
				}
			}
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		// The sender is answered only after every subscriber was sent the status.
		msg.respondTrue();
	}

	/** {name}: renames the local (profile) account, made first if there is none yet. */
	public void setLocalAccountName(ServiceMessage msg) throws LSException {
		String name;
		try {
			name = msg.getJSONPayload().getString("name");
		} catch (JSONException e) {
			msg.respond(ErrorMessage.invalidParameter);
			return;
		}
		try {
			List<Account> locals = ActiveRecord.find(Sql.all(Account.class).where("accountDomain = ?", AccountType.LOCAL_DOMAIN));
			// SingletonAccount.get supplies the account when the local domain has none. A null
			// from it is answered as not found.
			if (locals.isEmpty()) {
				// the profile account is made on first use, as the local calendar does
				Account local = SingletonAccount.get();
				if (local == null) {
					msg.respondError(ERROR_ACCOUNT_NOT_FOUND, "no local account");
					return;
				}
				locals.add(local);
			}
			// Every account of the local domain gets the name, not just the first.
			for (Account local : locals) {
				local.name = name;
				local.update("name");
			}
			msg.respondTrue();
		} catch (ActiveRecordException e) {
			logger.warning("setLocalAccountName", e);
			msg.respondError(ErrorMessage.ERROR_CODE_METHOD_EXCEPTION, e.getMessage());
		}
	}
}
