package com.belraria.oasis.activerecord;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specialized type of LunaServiceThread for ActiveRecord which facilitates making queries over Luna and using Luna notifications
 * to automatically keep these histories in sync with the actual database contents.
 *
 */
public class LunaARService extends LunaServiceThread {
	/* Constants... */
	
	/**
	 * Category for automatic subscriptions related to LunaAR
	 */
	protected static final String CATEGORY_LUNA_AR_INTERNAL = "/com_belraria_luna_ar_internal";
	
	/**
	 * The method name for database notifications
	 */
	protected static final String DATABASE_NOTIFICATION_METHOD = "handleDBNotification";
	
	/**
	 * This error code is sent on the target message when a list, association or size query yields
	 * no result.
	 */
	public static final String ERROR_CODE_NO_DATA = "ErrorLunaARServiceNoData";

	
	/* Member variables... */
	
	/**
	 * HashMap associating subscribers to messages (first) and observers (second)
	 * -- created lazily, so this starts out null.
	 */
	private HashMap<Long, MsgObserverMapping> observerMsgMap = null;
	/**
	 * This maps subscriber IDs to Database-based list subscribers. Like observerMsgMap, it is
	 * created lazily and is null until the first such subscription.
	 */
	private HashMap<Long, MsgListSubscriberMapping> listSubscriberMsgMap = null;
	
	/**
	 * The parameter that we expect to be sent for subscribe data setup in the payload of non-new query messages
	 */
	public static final String SUBSCRIBER = "subscriberId";
	
	/**
	 * The ID that will be assigned to the next subscriber
	 */
	private long nextSubscriberId = 1;
	
	/**
	 * The result of a query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * 
	 * @param msg
	 * @param recordClass
	 * @param id
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRecordBase> String doRecordQuery(
			ServiceMessage msg,
			Class<T> recordClass,
			String id) throws ActiveRecordException, JSONException, LSException {
		// This is the old-style record observer.
		return doRecordQuery(msg, recordClass, id, false);
	}

	/**
	 * The result of a query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * Use this when the database is using new style ActiveRow
	 * 
	 * @param msg
	 * @param recordClass
	 * @param id
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRecordBase> String doRecordQueryNew(
			ServiceMessage msg,
			Class<T> recordClass,
			String id) throws ActiveRecordException, JSONException, LSException {
		// This selects RecordObserverNew for the subscription.
		return doRecordQuery(msg, recordClass, id, true);
	}
	
	/**
	 * The result of a query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * 
	 * @param msg
	 * @param recordClass
	 * @param id
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	<T extends ActiveRecordBase> String doRecordQuery(
			ServiceMessage msg,
			Class<T> recordClass,
			String id,
			boolean newObservers) throws ActiveRecordException, JSONException, LSException {
		// A null message yields null and sends no response.
		if (msg == null) {
			return null;
		}
		
		/* Formulate our response... */
		String toReturn = null;
		
		// This starts as the incoming message and is switched to the subscribed message when a
		// follow-up names an existing subscriber.
		ServiceMessage msgToRespondTo = msg;
		
		JSONObject msgParams = msg.getJSONPayload();
		
		/* See if it's a subscription or not and act accordingly... */
		Boolean isSubscription = isSubscription(msg);
		// isSubscription may return null, and null is treated the same as false, as a one-shot
		// query.
		if ( (isSubscription != null) && (isSubscription.equals(Boolean.TRUE)) ) {
			initializeObserverMap();
			
			long subscriberId = getNextSubscriberId();
			DatabaseNotificationMessage notifMsg = createNewDBNotificationMsg(subscriberId);
			RecordObserver<T> observer = null;
			if (newObservers) {
				observer = new RecordObserverNew<T>(recordClass, id, subscriberId, notifMsg);
			} else {
				observer = new RecordObserver<T>(recordClass, id, subscriberId, notifMsg);
			}
			if (observer != null) {
				observer.subscribe(this);
				// The mapping is stored before the initial child query runs, so the entry exists
				// by the time the client sees its first response.
				observerMsgMap.put(subscriberId, new MsgObserverMapping(msg, observer));
				toReturn = observer.doChildQuery();
			}
		}
		
		else {
			// A subscriberId of 0, or a missing one, means a one-shot query. Assigned IDs start at
			// 1, so 0 can never name a real subscription.
			long subscriberId = msgParams.optLong(SUBSCRIBER, 0);
			if (subscriberId != 0) {
				DatabaseObserver obs = findInObserverMap(subscriberId);
				if (obs != null) {
					/* We do *not* perform the base query on the observer
					 * Since the initial push was already done at subscribe time, we really only want to perform
					 * the query that will tell us the number of updates -- that is the "child query" concept...
					 */
					toReturn = obs.doChildQuery();
					// The map and the entry exist here, because findInObserverMap returned a
					// non-null observer for this same ID.
					msgToRespondTo = observerMsgMap.get(subscriberId).msg;
				}
			}
			else {
				/* Handle as a non-subscribe query... */
				toReturn = RecordObserver.recordQueryHelper(recordClass, id);
			}
		}
		
		// Unlike the list and size queries, a null result sends nothing on the target message;
		// there is no ERROR_CODE_NO_DATA reply on this path.
		if ( (toReturn != null) && (msgToRespondTo != null) ) {
			msgToRespondTo.respond(toReturn);
		}
		// A follow-up request that names an existing subscriberId gets its data pushed to the
		// original subscribed message instead. The follow-up message itself is answered with a
		// plain true so the caller still gets a reply.
		if (msgToRespondTo != msg) {
			msg.respondTrue();
		}
		return toReturn;
	}

	/**
	 * The result of a query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * 
	 * @param msg
	 * @param query
	 * @param filterFields
	 * @param ignoreFields
	 * @param paramsToCheckForChange
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRow> String doListQuery(
			ServiceMessage msg,
			SqlFind<T> query,
			List<String> filterFields,
			List<String> ignoreFields,
			List<String> paramsToCheckForChange,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		// Old-style plain list: no parent, not an association.
		return doListQuery(msg, query, filterFields, ignoreFields, null, false, paramsToCheckForChange, optimizations, false);
	}
	
	/**
	 * The result of a query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * Use this when the database is using new style ActiveRow
	 * 
	 * @param msg
	 * @param query
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRow> String doListQueryNew(
			ServiceMessage msg,
			SqlFind<T> query,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		// The new-style list takes no filter, ignore or change-check lists.
		return doListQuery(msg, query, null, null, null, false, null, optimizations, true);
	}
	
	/**
	 * The result of an association query. If the query is a subscription, additional operations
	 * will be performed to associate the returned ServiceMessage with the results.
	 * 
	 * @param msg
	 * @param query
	 * @param filterFields
	 * @param ignoreFields
	 * @param parentId
	 * @param paramsToCheckForChange
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRow> String doAssociationQuery(
			ServiceMessage msg,
			SqlFind<T> query,
			List<String> filterFields,
			List<String> ignoreFields,
			String parentId,
			List<String> paramsToCheckForChange,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		// Old-style association: parentId scopes the query, and isAssoc selects the association
		// observer.
		return doListQuery(msg, query, filterFields, ignoreFields, parentId, true, paramsToCheckForChange, optimizations, false);
	}
	
	/**
	 * The result of an association query. If the query is a subscription, additional operations
	 * will be performed to associate the returned ServiceMessage with the results
	 * Use this when the database is using new style ActiveRow
	 * 
	 * @param msg
	 * @param query
	 * @param parentId
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRow> String doAssociationQueryNew(
			ServiceMessage msg,
			SqlFind<T> query,
			String parentId,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		// New-style association: filter, ignore and change-check lists are not used.
		return doListQuery(msg, query, null, null, parentId, true, null, optimizations, true);
	}

	
	/**
	 * The result of a query or association query to the database. If the query is a subscription, additional
	 * operations will be performed to associate the returned ServiceMessage with the results
	 * 
	 * @param msg
	 * @param query
	 * @param filterFields
	 * @param ignoreFields
	 * @param parentId
	 * @param isAssoc
	 * @param paramsToCheckForChange
	 * @param optimizations
	 * @param newObservers
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	private <T extends ActiveRow> String doListQuery(
			ServiceMessage msg,
			SqlFind<T> query,
			List<String> filterFields,
			List<String> ignoreFields,
			String parentId,
			boolean isAssoc,
			List<String> paramsToCheckForChange,
			int optimizations,
			boolean newObservers) throws ActiveRecordException, JSONException, LSException {
		// A null message yields null and sends no response.
		if (msg == null) {
			return null;
		}

		/* Formulate our response... */
		String toReturn = null;
		ServiceMessage msgToRespondTo = msg;
		
		JSONObject msgParams = msg.getJSONPayload();
		/* See if it's a subscription or not and act accordingly... */
		Boolean isSubscription = isSubscription(msg);
		if ( (isSubscription != null) && (isSubscription.equals(Boolean.TRUE)) ) {
			initializeObserverMap();
			long subscriberId = getNextSubscriberId();
			ListObserver observer = null;
			ListObserverNew observerNew = null;
			DatabaseNotificationMessage notifMsg = createNewDBNotificationMsg(subscriberId);
			// The four branches cover every combination of isAssoc and newObservers, so exactly
			// one of observer or observerNew ends up non-null.
			if (isAssoc && !newObservers) {
				observer = new AssociationObserver(parentId, subscriberId, notifMsg);
			} else if (isAssoc && newObservers){
				observerNew = new AssociationObserverNew(parentId, subscriberId, notifMsg);
			} else if (!isAssoc && !newObservers) {
				observer = new ListObserver(subscriberId, notifMsg);
			} else if (!isAssoc && newObservers) {
				observerNew = new ListObserverNew(subscriberId, notifMsg);
			}
			
			if (observer != null) {
				// Filter and ignore fields are applied only to the old-style observers. The
				// new-style branch below never reads filterFields or ignoreFields.
				observer.useQuery(query, msgParams, this, paramsToCheckForChange);
				if (filterFields != null) {
					observer.setFilterFields(filterFields);
				}
				if (ignoreFields != null) {
					observer.setIgnoreFields(ignoreFields);
				}
				observer.optimizations = optimizations;
				
				observer.subscribe(this);
				observerMsgMap.put(subscriberId, new MsgObserverMapping(msg, observer));
				toReturn = observer.doChildQuery();
			} else if (observerNew != null) {
				observerNew.useQuery(query, msgParams, this, paramsToCheckForChange);
				observerNew.optimizations = optimizations;
				
				observerNew.subscribe(this);
				observerMsgMap.put(subscriberId, new MsgObserverMapping(msg, observerNew));
				toReturn = observerNew.doChildQuery();
			}
		}
		else {
			long subscriberId = msgParams.optLong(SUBSCRIBER, 0);
			if (subscriberId != 0) {
				DatabaseObserver obs = findInObserverMap(subscriberId);
				if (obs != null) {
					// Unlike the record path, a follow-up re-applies the query with the
					// follow-up's payload before running the child query. The new parameters
					// therefore replace those stored at subscribe time.
					obs.useQuery(query, msgParams, this, paramsToCheckForChange);
					toReturn = obs.doChildQuery();
					// The map and the entry exist here, because findInObserverMap returned a
					// non-null observer for this ID.
					msgToRespondTo = observerMsgMap.get(subscriberId).msg;
				}
			}
			else {
				/* Handle as a non-subscribe query... */
				toReturn = ListObserver.listQueryHelper(msgParams, new ListObserverBuilder(Sql.clone(query)), Sql.clone(query));
			}
		}
		if (msgToRespondTo != null) {
			if (toReturn != null) {
				msgToRespondTo.respond(toReturn);
			} else {
				msgToRespondTo.respondErrorCode(ERROR_CODE_NO_DATA);
			}
		}
		if (msgToRespondTo != msg) {
			msg.respondTrue();
		} 
		return toReturn;
	}
	
	
	/**
	 * This handles only one-shot counts and follow-ups on an existing list subscriber; there is no
	 * subscribe path here.
	 */
	public String doSizeQuery (
			ServiceMessage msg,
			Database database,
			SqlFindQueryHelper queryHelper) throws JSONException, LSException, ActiveRecordException {
		/* Formulate our response... */
		String jsonResult = null;
		
		ServiceMessage msgToRespondTo = msg;
		JSONObject msgParams = msg.getJSONPayload();
		
		// Sizes are looked up only among the list subscribers made by the Database-based queries.
		// An ID that lives in observerMsgMap is not found, and this message then gets
		// ERROR_CODE_NO_DATA.
		long subscriberId = msgParams.optLong(SUBSCRIBER, 0);
		if (subscriberId != 0) {
			MsgListSubscriberMapping mapping = findInListSubscriberMap(subscriberId);
			if (mapping != null) {
				DatabaseSubscriber obs = mapping.obs;
				if (obs != null) {
					jsonResult = obs.doSizeQuery(database);
					msgToRespondTo = mapping.msg;
				}
			}
		}
		else {
			/* Handle as a non-subscribe query... */
			jsonResult = ListSubscriberNew.countQueryHelper(msgParams, queryHelper, database);
		}
		if (msgToRespondTo != null) {
			if (jsonResult != null) {
				msgToRespondTo.respond(jsonResult);
			} else {
				msgToRespondTo.respondErrorCode(ERROR_CODE_NO_DATA);
			}
		}
		if (msgToRespondTo != msg) {
			msg.respondTrue();
		}
		
		return jsonResult;
	}
	
	/**
	 * Runs a database query. If the query is a subscription, uses the passed in classes to observer to determine when it's necessary to re-run
	 * the query.
	 * 
	 * @param msg
	 * @param dB				the database the query will be run on and the notifications will come from
	 * @param queryHelper		handles actually running the query on the database
	 * @param parentId
	 * @param classesToObserve	a list of classes whose extent we want to observe
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public <T extends ActiveRow> String doAssociationQueryNew(
			ServiceMessage msg,
			Database dB,
			SqlFindQueryHelper queryHelper,
			String parentId,
			List<Class<? extends ActiveRecordBase>> classesToObserve) throws ActiveRecordException, JSONException, LSException {
		// Association queries on this path always run with optimizations set to 0.
		return doListQuery(msg, dB, queryHelper, classesToObserve, parentId, true, 0);
	}
	
	/**
	 * Runs a database query. If the query is a subscription, uses the passed in classes to observer to determine when it's necessary to re-run
	 * the query.
	 * 
	 * @param msg
	 * @param dB				the database the query will be run on and the notifications will come from
	 * @param queryHelper		handles actually running the query on the database
	 * @param classesToObserve	a list of classes whose extent we want to observe
	 * @param parentId
	 * @param isAssociation
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	private String doListQuery(
			ServiceMessage msg,
			Database dB,
			SqlFindQueryHelper queryHelper,
			List<Class<? extends ActiveRecordBase>> classesToObserve,
			String parentId,
			boolean isAssociation,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		/* Formulate our response... */
		String jsonResult = null;
		
		ServiceMessage msgToRespondTo = msg;
		JSONObject msgParams = msg.getJSONPayload();
		
		/* See if it's a subscription or not and act accordingly... */
		Boolean isSubscription = isSubscription(msg);
		if ( (isSubscription != null) && (isSubscription.equals(Boolean.TRUE)) ) {
			// Database-based subscriptions live in listSubscriberMsgMap, apart from
			// observerMsgMap. Lookups, notifications and cancels must check both maps.
			initializeListSubscriberMap();
			long subscriberId = getNextSubscriberId();
			DatabaseNotificationMessage notifMsg = createNewDBNotificationMsg(subscriberId);
			ListSubscriberNew observerNew = null;
			if (isAssociation) {
				observerNew = new AssociationSubscriberNew(parentId, subscriberId, notifMsg, optimizations);
			} else {
				observerNew = new ListSubscriberNew(subscriberId, notifMsg, optimizations);
			}
			if (observerNew != null) {
				observerNew.useQuery(msgParams, this, queryHelper, classesToObserve);
				
				observerNew.subscribe(this);
				listSubscriberMsgMap.put(subscriberId, new MsgListSubscriberMapping(msg, observerNew));
				jsonResult = observerNew.doChildQuery(dB);
			}
		}
		
		else {
			long subscriberId = msgParams.optLong(SUBSCRIBER, 0);
			if (subscriberId != 0) {
				MsgListSubscriberMapping mapping = findInListSubscriberMap(subscriberId);
				if (mapping != null) {
					DatabaseSubscriber obs = mapping.obs;
					if (obs != null) {
						obs.useQuery(msgParams, this, queryHelper, classesToObserve);
						jsonResult = obs.doChildQuery(dB);
						msgToRespondTo = mapping.msg;
					}
				}
			}
			else {
				/* Handle as a non-subscribe query... */
				jsonResult = ListSubscriberNew.listQueryHelper(msgParams, queryHelper, dB);
			}
		}
		if (msgToRespondTo != null) {
			if (jsonResult != null) {
				msgToRespondTo.respond(jsonResult);
			} else {
				msgToRespondTo.respondErrorCode(ERROR_CODE_NO_DATA);
			}
		}
		if (msgToRespondTo != msg) {
			msg.respondTrue();
		}
		
		return jsonResult;
	}
	
	/**
	 * Runs a database query. If the query is a subscription, uses the passed in classes to observer to determine when it's necessary to re-run
	 * the query.
	 * 
	 * @param msg
	 * @param dB				the database the query will be run on and the notifications will come from
	 * @param queryHelper		handles actually running the query on the database
	 * @param classesToObserve	a list of classes whose extent we want to observe
	 * @param optimizations
	 * @return
	 * @throws ActiveRecordException
	 * @throws JSONException
	 * @throws LSException
	 */
	public String doListQueryNew(
			ServiceMessage msg,
			Database dB,
			SqlFindQueryHelper queryHelper,
			List<Class<? extends ActiveRecordBase>> classesToObserve,
			int optimizations) throws ActiveRecordException, JSONException, LSException {
		return doListQuery(msg, dB, queryHelper, classesToObserve, null, false, optimizations);
	}
	
	/**
	 * Handles internal Luna notification logic. Actual operation is very similar to categories, just with a 
	 * defined format that we know about.
	 * 
	 * @param subscriberId
	 * @return
	 */
	private DatabaseNotificationMessage createNewDBNotificationMsg(long subscriberId) {
		DatabaseNotificationMessage msg = new DatabaseNotificationMessage(subscriberId);
		msg.setCategory(CATEGORY_LUNA_AR_INTERNAL);
		// The method string matches the name of handleDBNotification in this class; keep the two
		// in step when renaming.
		msg.setMethod(DATABASE_NOTIFICATION_METHOD);
		return msg;
	}
	
	/**
	 * Helper that fetches the next subscriber ID that should be assigned to the next subscriber
	 * 
	 * @return
	 */
	private long getNextSubscriberId() {
		// Post-increment hands out the current value and then advances. The first subscriber gets
		// 1, the second gets 2, and nextSubscriberId is then 3. Both maps draw from this one
		// counter, so an ID appears in at most one of them.
		return nextSubscriberId++;
	}
	
	/**
	 * The current subscriber ID.
	 * 
	 * @return
	 */
	long getCurrentSubscriberId() {
		// This is the ID the next subscriber will receive, not the last one handed out. After two
		// subscriptions it returns 3.
		return nextSubscriberId;
	}
	
	/**
	 * The observer map.
	 * 
	 * @return
	 */
	HashMap<Long, MsgObserverMapping> getObsMsgMap() {
		// This returns the live map, not a copy, and it is null when no subscription exists.
		return observerMsgMap;
	}
	
	/**
	 * Helper that fetches a DatabaseObserver object that matches the given Id
	 * 
	 * @param subscriberId
	 * @return				Null if no mapping found, otherwise the DatabaseObserver
	 */
	private DatabaseObserver findInObserverMap(long subscriberId) {
		// A null map means nothing has subscribed yet, or every subscription has since been
		// cancelled.
		if (observerMsgMap == null) {
			return null;
		}
		MsgObserverMapping pair = observerMsgMap.get(subscriberId);
		if (pair != null) { return pair.obs; }
		else { return null; }
	}
	
	/**
	 * Creates an observer map if one has not yet been instantiated
	 */
	private void initializeObserverMap() {
		if (observerMsgMap == null) {
			observerMsgMap = new HashMap<Long, MsgObserverMapping>();
		}
	}
	
	/**
	 * Creates a DatabaseSubscriber map if one has not yet been instantiated
	 */
	private void initializeListSubscriberMap() {
		if (listSubscriberMsgMap == null) {
			listSubscriberMsgMap = new HashMap<Long, MsgListSubscriberMapping>();
		}
	}
	
	/**
	 * Helper that fetches the subscriber mapping that matches the given Id
	 * 
	 * @param subscriberId
	 * @return				Null if no mapping found, otherwise the MsgListSubscriberMapping
	 */
	private MsgListSubscriberMapping findInListSubscriberMap(long subscriberId) {
		// A null map means no Database-based subscription exists yet, or all have been cancelled.
		if (listSubscriberMsgMap == null) {
			return null;
		}
		
		return listSubscriberMsgMap.get(subscriberId);
	}
	
	
	/**
	 * Handler for Luna database notifications. Resonds to client notification
	 * with an updated history when a matching database notification is seen.
	 * 
	 * @param message
	 */
	public void handleDBNotification(DatabaseNotificationMessage message) {
		// A notification carries one subscriberId, and since IDs are never shared between the
		// maps, at most one of these two blocks finds a match.
		if (observerMsgMap != null) {
			DatabaseNotification payload = message.getPayload();
			MsgObserverMapping msgObsPair = observerMsgMap.get(message.subscriberId);
			if (msgObsPair != null) {
				DatabaseObserver obs = msgObsPair.obs;
				if (payload != null) {
					if (obs != null) {
						try {
							// The updated result goes to the message stored at subscribe time. A
							// null result means there is nothing new to push.
							String toReturn = obs.handleDBEvents(payload.events);
							if (toReturn != null) {
								msgObsPair.msg.respond(toReturn);
							}
						} catch (ActiveRecordException e) {
						} catch (LSException e) {
						}
					}
				}
			}
		}
		if (listSubscriberMsgMap != null) {
			DatabaseNotification payload = message.getPayload();
			MsgListSubscriberMapping msgObsPair = listSubscriberMsgMap.get(message.subscriberId);
			if (msgObsPair != null) {
				DatabaseSubscriber obs = msgObsPair.obs;
				if (payload != null) {
					if (obs != null) {
						try {
							String toReturn = obs.handleDBEvents(payload.events);
							if (toReturn != null) {
								msgObsPair.msg.respond(toReturn);
							}
						} catch (ActiveRecordException e) {
						} catch (LSException e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Automatically called by LunaServiceThread when a message is cancelled for whatever reason
	 * 
	 * @param message
	 */
	@Override
	protected void cancelMessage(ServiceMessage message) {
		if (observerMsgMap != null) {
			/* OK - there are observers which potentially want to cleanup -- handle that now */
			Long toRemove = null;
			Set<Map.Entry<Long, MsgObserverMapping>> entries = observerMsgMap.entrySet();
			
			for (Map.Entry<Long, MsgObserverMapping> entry : entries) {
				MsgObserverMapping value = entry.getValue();
				// Only the first entry bound to this message is unsubscribed and removed. Each
				// subscribe call stores its own message, so one entry per message is expected.
				if (value.msg.equals(message)) {
					/* Found it -- cleanup and get out... */
					value.obs.unsubscribe(this);
					toRemove = entry.getKey();
					break;
				}
			}
			// If no entry matched, toRemove is null and removing a null key leaves the map as it
			// was.
			observerMsgMap.remove(toRemove);
			if (observerMsgMap.isEmpty()) {
				// An emptied map is reset to null, so the null checks elsewhere mean there are no
				// subscriptions. initializeObserverMap recreates the map on the next subscribe.
				observerMsgMap = null;
			}
		}
		
		if (listSubscriberMsgMap != null) {
			Long toRemove = null;
			Set<Map.Entry<Long, MsgListSubscriberMapping>> entries = listSubscriberMsgMap.entrySet();
			
			for (Map.Entry<Long, MsgListSubscriberMapping> entry : entries) {
				MsgListSubscriberMapping value = entry.getValue();
				if (value.msg.equals(message)) {
					value.obs.unsubscribe(this);
					toRemove = entry.getKey();
					break;
				}
			}
			listSubscriberMsgMap.remove(toRemove);
			if (listSubscriberMsgMap.isEmpty()) {
				listSubscriberMsgMap = null;
			}
		}
		// The subscriptions are torn down before the base class handles the cancel.
		super.cancelMessage(message);
	}
	
	
	
	@Override
	protected void init() {
		super.init();
		// The internal category must be registered after the base init. Notification messages
		// built by createNewDBNotificationMsg use this category.
		registerCategory(CATEGORY_LUNA_AR_INTERNAL, this);
	}
	
	@Override
	public void cleanup() {
		if (observerMsgMap != null) {
			// Every live subscription is unsubscribed before the maps are dropped, and only then
			// is the base class cleaned up.
			Collection<MsgObserverMapping> collection = observerMsgMap.values();
			for (MsgObserverMapping mapping : collection) {
				mapping.obs.unsubscribe(this);
			}
			observerMsgMap = null;
		}
		
		if (listSubscriberMsgMap != null) {
			Collection<MsgListSubscriberMapping> collection = listSubscriberMsgMap.values();
			for (MsgListSubscriberMapping mapping : collection) {
				mapping.obs.unsubscribe(this);
			}
			listSubscriberMsgMap = null;
		}
		super.cleanup();
	}
	
	public void getObservers(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject returnObject = new JSONObject();
		
		/* In case there are NO observers... */
		if ((observerMsgMap == null) && (listSubscriberMsgMap == null)) {
			// With no map at all, the reply is just a zero count and no list.
			returnObject.put("numberOfObservers", 0);
			msg.respond(returnObject.toString());
			return;
		}
		
		JSONArray observerList = new JSONArray();
		
		if (observerMsgMap != null) {
			// The count comes from observerMsgMap only. Entries from listSubscriberMsgMap are
			// added to the list below but not to this number.
			returnObject.put("numberOfObservers", observerMsgMap.size());
			Set<Map.Entry<Long, MsgObserverMapping>> entries = observerMsgMap.entrySet();
			
			for (Map.Entry<Long, MsgObserverMapping> entry : entries) {
				JSONObject observerJson = new JSONObject();
				
				observerJson.put("subscriberId",entry.getKey());
				
				MsgObserverMapping mapping = entry.getValue();
				observerJson.put("methodName", mapping.msg.getMethod());
				
				observerList.put(observerJson);
			}
		}
		
		if (listSubscriberMsgMap != null) {
			Set<Map.Entry<Long, MsgListSubscriberMapping>> listSubsEntries = listSubscriberMsgMap.entrySet();
			
			for (Map.Entry<Long, MsgListSubscriberMapping> entry : listSubsEntries) {
				JSONObject observerJson = new JSONObject();
				
				observerJson.put("subscriberId",entry.getKey());
				
				MsgListSubscriberMapping mapping = entry.getValue();
				observerJson.put("methodName", mapping.msg.getMethod());
				
				observerList.put(observerJson);
			}
		}

		
		returnObject.put("list", observerList);
		msg.respond(returnObject.toString());
	}
	
	/**
	 * Helper to correctly associate a ServiceMessage object representing the client
	 * with a DatabaseObserver
	 * 
	 *
	 */
	class MsgObserverMapping {
		/**
		 * This is the subscribed client message that receives every later push for this observer.
		 */
		ServiceMessage msg;
		DatabaseObserver obs;
		
		public MsgObserverMapping(ServiceMessage message, DatabaseObserver observer) {
			msg = message;
			obs = observer;
		}
	}
	
	class MsgListSubscriberMapping {
		/**
		 * This is the subscribed client message that receives every later push for this list
		 * subscriber.
		 */
		ServiceMessage msg;
		DatabaseSubscriber obs;
		
		public MsgListSubscriberMapping(ServiceMessage message, DatabaseSubscriber observer) {
			msg = message;
			obs = observer;
		}
	}
}
