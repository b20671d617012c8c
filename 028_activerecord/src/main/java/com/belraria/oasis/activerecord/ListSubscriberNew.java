package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.SQLiteJSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListSubscriberNew  extends DatabaseModel implements DatabaseSubscriber {

	public static final int DEFAULT_CACHE_SIZE = 50;

	// this is a value to specify that the caller wants detailed db event description
	//  information (as opposed to just the "updated" signal)
	public static final int DETAILED_EVENT_INFO = 1;
	
	public static final String CACHE_SIZE = "cacheSize";

	// the original notificationMsg object received on the subscription, so we know which client
	//	to send the updates to
	protected DatabaseNotificationMessage notificationMsg = null;

	// cache info
	protected String[] sortKeyCache = null;
	protected int cacheSize = 0;
	protected int resultSetSize = 0;
	protected int topOffset = 0;
	protected int bottomOffset = 0;
	
	protected SqlFindQueryHelper queryHelper = null;
	
	// the last find query
	protected SqlFindBase findQuery = null;
	
	// the count query
	protected SqlFindBase countQuery = null;

	boolean	hasChildObservers = false;
	
	// the optimizations that the caller wants us to do
	int optimizations = 0;

	// the list of classes that these queries are observing on
	protected List<Class<? extends ActiveRecordBase>> observedClasses = null;
	
	// the last params the user passed in
	protected JSONObject params = null;
	
	// return codes of handleEvent()
	protected static final int NO_REFRESH 	= 0;
	protected static final int REFRESH_NEEDED 	= 1;
	protected static final int HANDLED_RESET_QUERY 	= 3;
	protected static final int ITEM_CHANGED 	= 4;
	protected static final int ITEM_INSERTED 	= 5;
	protected static final int ITEM_DELETED 	= 6;
	protected static final int ITEM_ASSOCIATED_UNASSOCIATED 	= 7;
	
	/**
	 * constructor
	 */
	public ListSubscriberNew( long sessionId, DatabaseNotificationMessage notifMsg, int optimizations) {
		super( sessionId );
		// save this callback object
		this.notificationMsg = notifMsg;
		this.optimizations = optimizations;
	}	
	
	// stores the query parameters for the next query; when a reset is needed, the cached
	//	queries are dropped, the cache is recreated and the observers are re-registered
	public void useQuery(JSONObject params, LunaARService service, SqlFindQueryHelper queryHelper, List<Class<? extends ActiveRecordBase>> classesToObserve) {
		// The flag is read before removeObservers clears it, so observers that existed before the
		// reset are registered again afterwards.
		boolean hasObs = hasChildObservers;
		if ( needToReset(params)) {
			   if (hasObs) {
			     // This runs before observedClasses is overwritten below, so the old classes are
			     // the ones unregistered.
			     removeObservers( service, notificationMsg );
			   }
			   findQuery = null;
			   countQuery = null;
			   // The cache size comes from cacheSize, then limit, then DEFAULT_CACHE_SIZE. Zero or
			   // negative values fall through to the next choice.
			   int limit = params.optInt( CACHE_SIZE, 0 );
			   if ( limit <= 0 ) {
				     // if service doesn't have a cache size, set one here
				     limit = params.optInt("limit", 0);
			   }
			   if ( limit <= 0 ) {
				 limit = DEFAULT_CACHE_SIZE;
			   }
			   
			   createCache( limit );
			   if (hasObs) {
			     addObservers( service, notificationMsg, classesToObserve);
			   }
		}
		this.params = params;
		this.observedClasses = classesToObserve;
		this.queryHelper = queryHelper;
	}

	private void createCache(int limit) {
	this.cacheSize = limit;
	sortKeyCache = new String[limit];
	resultSetSize = 0;
	topOffset = 0;
	bottomOffset = 0;
	}

	protected void addObservers( LunaARService service, DatabaseNotificationMessage notificationMsg, List<Class<? extends ActiveRecordBase>> classesToObserve ) {
		// add the new observed classes
		if ( classesToObserve == null )
			return;
		// Observers are registered once until removeObservers runs. A null class list changes
		// nothing.
		if (!hasChildObservers) {
		  observedClasses = classesToObserve;
		  for (final Class<? extends ActiveRecordBase> c : observedClasses) {
		    ActiveRecord.addClassObserverForCustomEvents( c, service, notificationMsg );
		  }
		  hasChildObservers = true;
		}
	}
	
	private void removeObservers( final LunaARService service, final DatabaseNotificationMessage msg ) {
		if (hasChildObservers) {
		if ( observedClasses != null ) {
			for ( final Class<? extends ActiveRecordBase> c : observedClasses ) {
				ActiveRecord.removeClassObserverForCustomEvents( c, service, msg );
			}
		}
		observedClasses = null;
		hasChildObservers = false;
		}
	}

	// does this request require clearing of cache and resetting the query?
	protected boolean needToReset( JSONObject newParams ) {
		// The first query always resets. After that, a reset happens only when the request passes
		// "reset": true.
		if ( params == null )
			return true;
		boolean reset = newParams.optBoolean("reset", false);
		// did this request show that this needs a reset
		if ( reset ) {
			return true;
		}
		return false;
	}
	 
	// do the query!
	public String doChildQuery( Database dB ) throws ActiveRecordException, JSONException {
		return listQueryHelperInternal( this.params, this.queryHelper, sessionId, this, dB );
	}
	
	// do the list.query() query!
	public static String listQueryHelper( JSONObject params, SqlFindQueryHelper queryHelper,
			Database dB ) throws ActiveRecordException, JSONException {
		// Without a subscriber, the id is 0 and no query or sort keys are kept.
		return listQueryHelperInternal( params, queryHelper, 0, null, dB );
	}

	/**
	 * This counts the run of keys equal to key, from the first entry when top is true, otherwise
	 * from entry resultSetSize-1. It stops at the first null or differing key and returns 0 for a
	 * null key or cache.
	 */
	private static int countNumDuplicates( String[] cache, int resultSetSize, Object key, boolean top ) {
		int count = 0;
		if ( key == null || cache == null )
			return count;
		if (top) {
			for ( int i=0; i<resultSetSize; i++ ) {
				String cacheKey = cache[i];
				if ( cacheKey == null || !cacheKey.equals( key ) ) {
					return count;
				}
				count++;
			}
		} else {
			for ( int i=resultSetSize - 1; i>=0; i-- ) {
				String cacheKey = cache[i];
				if ( cacheKey == null || !cacheKey.equals( key ) ) {
					return count;
				}
				count++;
			}			
		}
		return count;
	}

    private static String listQueryHelperInternal( JSONObject params, SqlFindQueryHelper queryHelper, long subscriberId,
			ListSubscriberNew observerRef, Database dB) throws ActiveRecordException, JSONException {
		int newOffset = -1;
		int limit = -1;
		if ( params == null )
			return null;
		newOffset = params.optInt("offset", -1);
		limit = params.optInt("limit", -1);
		boolean scrollUp = false;
		// did the caller pass an observer with a cached query?
		SqlFindBase findQuery = null;
		// The cache path needs a previous query on this subscriber and at least one cached key.
		// When subscriberId is 0 on this path, the previous findQuery is reused unchanged.
		if ( observerRef != null && observerRef.findQuery != null && observerRef.resultSetSize != 0 ) {
			// we know the next query should be optimized to only get the results that we need for our
			//	cache scrolling
			
			if (subscriberId != 0) {
				String topKey = null;
				String bottomKey = null;
				if ( observerRef.sortKeyCache != null && observerRef.resultSetSize > 0 ) {
					topKey = observerRef.sortKeyCache[0];
					bottomKey = observerRef.sortKeyCache[observerRef.resultSetSize - 1];
					// our strategy here: try not to use an offset in the query, and to use the
					//	start/end boolean search terms cleverly
					if ( newOffset < observerRef.topOffset ) { // we're going up
						scrollUp = true;
						// This is the last row the request wants. For example, offset 10 with
						// limit 5 ends at row 14.
						int queryEndIndex = newOffset + limit - 1;
						if ( queryEndIndex < observerRef.topOffset ) { // cache bottom is outside the range
							observerRef.findQuery = queryHelper.getKeyedSameEndFindStatement( params, topKey );
							// The query is keyed on the top cache key, and numDup adds the leading
							// cache entries that share that key. For example, topOffset 20, end 14
							// and numDup 1 give offset 20-14-1+1 = 6.
							int numDup = countNumDuplicates( observerRef.sortKeyCache, observerRef.resultSetSize, topKey, true );
							// we don't have to offset into the query
							observerRef.findQuery.setOffset( observerRef.topOffset - queryEndIndex - 1 + numDup );
						} else if ( queryEndIndex > observerRef.bottomOffset ) {
							// The requested window reaches past the bottom of the cache, so a
							// plain offset query is used and results are not treated as scrolling
							// up.
							scrollUp = false;
							observerRef.findQuery = queryHelper.getSimpleFindStatement( params );
							// crap, have to offset into the query, the results won't be a part of the cache
							// at all
							observerRef.findQuery.setOffset( newOffset );
						} else if ( queryEndIndex == observerRef.bottomOffset ) {
							observerRef.findQuery = queryHelper.getKeyedSameEndFindStatement( params, bottomKey );
							observerRef.findQuery.setOffset( 0 );
						} else {
							observerRef.findQuery = queryHelper.getKeyedSameEndFindStatement( params, bottomKey );
							// numDup counts the trailing cache entries equal to bottomKey, read
							// from the end of the cache.
							int numDup = countNumDuplicates( observerRef.sortKeyCache, observerRef.resultSetSize, bottomKey, false );
							// we don't have to offset into the query
							observerRef.findQuery.setOffset( observerRef.bottomOffset - queryEndIndex - 1 + numDup );
						}
					} else if ( newOffset == observerRef.topOffset ) {
						observerRef.findQuery = queryHelper.getKeyedSameOffsetFindStatement( params, topKey );
						observerRef.findQuery.setOffset( 0 );
					} else if ( newOffset <= observerRef.bottomOffset ) {
						observerRef.findQuery = queryHelper.getKeyedSameOffsetFindStatement( params, topKey );
						int numDup = countNumDuplicates( observerRef.sortKeyCache, observerRef.resultSetSize, topKey, true );
						observerRef.findQuery.setOffset( newOffset - observerRef.topOffset - 1 + numDup );
					} else {
						observerRef.findQuery = queryHelper.getKeyedSameOffsetFindStatement( params, bottomKey );
						int numDup = countNumDuplicates( observerRef.sortKeyCache, observerRef.resultSetSize, bottomKey, false );
						observerRef.findQuery.setOffset( newOffset - observerRef.bottomOffset - 1 + numDup );
					}
				} else {
					observerRef.findQuery = null;
				}
				// A larger limit rebuilds an empty cache. Slot 0 is then null, so the merge test
				// below fails and the results replace the cache.
				if ( observerRef.findQuery != null && limit > -1 ) {
					// increase the cache size to the new limit, as we may be asking for more results than we
					//	ever have before
					if ( limit > observerRef.cacheSize && observerRef.cacheSize > 0 ) {
						// clear cache and make it larger
						observerRef.createCache( limit );
					}
					observerRef.findQuery.setLimit( limit );
				}
			}
		} else {
			// then fall back to a regular query
			if ( observerRef == null ) {
				findQuery = queryHelper.getSimpleFindStatement( params );
				findQuery.setLimit( limit );
				findQuery.setOffset( newOffset );
			} else {
				observerRef.findQuery = queryHelper.getSimpleFindStatement( params ); 
				observerRef.findQuery.setLimit( limit );
				observerRef.findQuery.setOffset( newOffset );
			}
		}
		// With a subscriber, its stored query is always the one run.
		if ( observerRef != null )
			findQuery = observerRef.findQuery;
		
		if ( findQuery == null )
			throw new ActiveRecordException("could not construct a query to represent this request!");

		SQLiteJSONHelper.SortKeyRecordCache sortKeyCache = null;
		if (observerRef != null) {
			// Sort keys are collected only for subscribers, and the native find fills this holder.
			sortKeyCache = new SQLiteJSONHelper.SortKeyRecordCache(new String[]{});
		}
		String jsonString = ActiveRecord.findAsJSONArrayNative(findQuery, subscriberId, newOffset, limit, sortKeyCache, scrollUp, dB);

		if ( jsonString == null ) {
			// A missing result still returns an empty list tagged with the subscriber id.
			jsonString = "{\"list\":[], \"subscriberId\":" + subscriberId + "}";
		}
		if ( observerRef != null ) {
			String[] keys= sortKeyCache.getSortKeys();
			if (keys != null && keys.length != 0) {
				// Merge only when the cache holds data, fewer keys came back than the cache holds,
				// and the window moved. The new window must also touch the cache: going down, it
				// starts at most one row past bottomOffset; going up, its end reaches topOffset.
				if ( observerRef.sortKeyCache[0] != null &&
						keys.length < observerRef.cacheSize &&
						newOffset != observerRef.topOffset &&
						((!scrollUp && newOffset <= observerRef.bottomOffset + 1) ||
						 (scrollUp && (newOffset + keys.length) >= observerRef.topOffset ) ) ) {
					// at this point we have some of the old cache values and some of the new
					//	cache values, so merge them into the current cache
					
					if (scrollUp) {
						// For example, topOffset 20 and newOffset 15 give 5 new items. With
						// cacheSize 50 and resultSetSize 30, all 30 old keys move to slots 5..34.
						int newItems = observerRef.topOffset - newOffset;
						int numOldItems = observerRef.cacheSize - newItems;
						if ( numOldItems > observerRef.resultSetSize )
							numOldItems = observerRef.resultSetSize;
						int i = newItems + numOldItems - 1;
						int j;
						// move the kept old keys down, starting from the end
						for ( j=numOldItems - 1; j>=0; j-- ) {
							observerRef.sortKeyCache[i] = observerRef.sortKeyCache[j];
							i--;
						}
						// fill the freed slots at the top with the new keys
						for ( j=keys.length - newItems; i>=0; i--, j++ ) {
							observerRef.sortKeyCache[i] = keys[j];
						}
						// Continuing the example, bottomOffset becomes 20+30-1 = 49, topOffset
						// becomes 15 and resultSetSize becomes 35.
						observerRef.bottomOffset = observerRef.topOffset + numOldItems - 1;
						observerRef.topOffset = newOffset;
						int newSize = numOldItems + newItems;
						observerRef.resultSetSize = newSize > observerRef.cacheSize ? observerRef.cacheSize : newSize;
					} else {
						// increase the boundary by the number of new items we got
						int newItems = newOffset + keys.length - 1 - observerRef.bottomOffset; 
						if ( newItems > 0 ) {
							int numOldItems = observerRef.cacheSize - newItems; 
							if ( numOldItems > observerRef.resultSetSize )
								numOldItems = observerRef.resultSetSize;
							int i=0;
							// The newest numOldItems old keys shift to the front, dropping the
							// oldest. With a full cache of 50, keys 5..49 move to 0..44.
							for ( int j=observerRef.resultSetSize - numOldItems; i<numOldItems && j<observerRef.resultSetSize; i++, j++ ) {
								observerRef.sortKeyCache[i] = observerRef.sortKeyCache[j];
							}
							for ( int j=keys.length - newItems; i<observerRef.cacheSize && j<keys.length; i++, j++ ) {
								observerRef.sortKeyCache[i] = keys[j];
							}
							observerRef.bottomOffset = newOffset + keys.length - 1;
							// topOffset advances by the number of dropped old keys, so 5 in the
							// example.
							observerRef.topOffset = observerRef.resultSetSize - numOldItems
								+ observerRef.topOffset;
							int newSize = numOldItems + newItems;
							observerRef.resultSetSize = newSize > observerRef.cacheSize ? observerRef.cacheSize : newSize;
						}
					}
				} else {
					// either replace current cache or start at the beginning of the cache
					int max = keys.length > observerRef.cacheSize ? observerRef.cacheSize : keys.length;
					int i = 0;
					if ( scrollUp ) {
						for ( i=0; i<max; i++ ) {
							observerRef.sortKeyCache[i] = keys[max - 1 - i];
						}
						// Up-scroll replacement takes its bottom from the requested window. For
						// example, offset 0 with limit 10 and 10 keys gives rows 0..9.
						observerRef.bottomOffset = newOffset + limit - 1;
						observerRef.topOffset = observerRef.bottomOffset - i + 1;
					} else {
						for ( i=0; i<max; i++ ) {
							observerRef.sortKeyCache[i] = keys[i];
						}
						observerRef.topOffset = newOffset;
						observerRef.bottomOffset = newOffset + i - 1; 
					}
					observerRef.resultSetSize = max;
					// zero out the rest of the array (necessary for countNumDuplicates)
					if ( max < observerRef.cacheSize ) {
						for ( int j=max; j<observerRef.cacheSize; j++ ) {
							observerRef.sortKeyCache[j] = null;
						}
					}
				}
			}
		}
		return jsonString;
	}

	// handle the count() query being subscribed on
	public String doSizeQuery( Database dB ) throws ActiveRecordException {
		return countQueryHelperInternal( params, queryHelper, this, dB );
	}
	
	// handle a count query
	public static String countQueryHelper( JSONObject params, SqlFindQueryHelper queryHelper, Database dB ) throws ActiveRecordException {
		return countQueryHelperInternal( params, queryHelper, null, dB );
	}

	private static String countQueryHelperInternal( JSONObject params, SqlFindQueryHelper queryHelper, ListSubscriberNew observerRef, Database dB ) throws ActiveRecordException {
		SqlFindBase countQuery = null;
		if ( observerRef == null ) {
			countQuery = queryHelper.getCountStatement( params );
		} else {
			// The count query is built once per subscriber and dropped on reset by useQuery.
			if ( observerRef.countQuery == null ) {
				observerRef.countQuery = queryHelper.getCountStatement( params );
			}				
			countQuery = observerRef.countQuery;
		}
		// With no count statement, the count is reported as 0.
		int count = 0;
		if (countQuery != null) {
			count = ActiveRecord.count( countQuery, dB );
		}
		return "{\"count\":" + count + "}";
	}
	
	public long getSessionId() {
		return sessionId; 
	};

	public String handleDBEvents( List<Event> dbEvents ) throws ActiveRecordException {
		// we queue up the query string and execute it after all 
		//	events have been processed so we dont end up executing
		//	the query one event at a time
		boolean requery = false;
		boolean alreadyResetQuery = false;
		List<String> eventDescriptions = new ArrayList<String>(10);
		List<String> eventValues = new ArrayList<String>(10);
		// Events are only collected here, and the query is signalled once after the whole batch.
		for ( final Event event : dbEvents ) {
			int handleCode = handleEvent( event, alreadyResetQuery, eventDescriptions, eventValues );
			if ( handleCode == REFRESH_NEEDED ) {
				// set the refresh, so we do it after we have set all the event description and value
				//	pairs for this list
				requery = true;
			} else if ( handleCode == HANDLED_RESET_QUERY ) {
				//	set this, to prevent subsequent TABLE_CREATED events from invalidating the query
				alreadyResetQuery = true;
			}
		}
		if ( requery ) {
			// create a list of all the descriptions and values that we saw
			//	from the db events, so the client requesting the subscription update
			//	doesnt have to run the query if it doesnt care
			JSONObject o = null;
			// Descriptions are sent only when every description has a value slot. A null value is
			// sent as true, and a repeated description keeps its last value.
			if ( eventDescriptions != null && eventValues != null &&
					( eventDescriptions.size() == eventValues.size() ) ) {
				int size = eventDescriptions.size();
				if ( size > 0 ) { 
					o = new JSONObject();
					for ( int i=0; i<size; i++ ) {
						try {
							String value = eventValues.get( i );
							if ( value != null )
								o.put( eventDescriptions.get( i ), value );
							else
								o.put( eventDescriptions.get( i ), true );
						} catch ( JSONException jEx ) {
							// ignored
						}
					}
				}
			}
			if ( o != null )
				return "{\"updated\":true,\"descriptions\":" + o.toString() + "}";
			return "{\"updated\":true}";
		} else {
			// A null result means nothing in the batch needs a refresh.
			return null;
		}
	}

	protected int handleEvent( final Event event, boolean alreadyResetQuery,
			List<String> eventDescriptions, List<String> eventValues) throws ActiveRecordException {
		final Event.Type type = event.getType();
		// if this is an ar object event, does it affect this query?
		if ( type.equals(Event.Type.TABLE_CREATED) || type.equals(Event.Type.CLASS_CREATED)) {
			// if its table_created, then we need to re-run the whole query
			// also, we have to reset the query (since there might be a new column)
			//	make sure we haven't already done this...
			if ( !alreadyResetQuery && findQuery != null && findQuery instanceof SqlFind  ) {
				((SqlFindStatement.Full)findQuery).resetQuery();
				if ( countQuery != null && countQuery instanceof SqlFind ) {
					((SqlFindStatement.Full)countQuery).resetQuery();
				}
				return HANDLED_RESET_QUERY;
			}
		} else {
			// otherwise, just return with an indication that a refresh is needed
			if ( event.description != null && event.description.length() != 0 ) {
				// save the description and values
				eventDescriptions.add( event.description );
				eventValues.add( event.value );
			}
			return REFRESH_NEEDED;
		}
		return NO_REFRESH;
	}
	
	// helper function to handle an update event
	protected void addUpdatedFieldsToList( final Event e, List<String> updatedFields ) {
		String[] fields = e.fields;
		if ( fields != null ) {
			for ( int i=0; i< fields.length; i++ ) {
				updatedFields.add( fields[i] );				
			}
		}
	}

	// find out if the list observer is interested in this class of active record
	protected boolean isBeingObserved( Class<? extends ActiveRecordBase> arClass ) {
		if ( observedClasses != null ) {
			for ( final Class<? extends ActiveRecordBase> observedClass : observedClasses ) {
				// Subclasses of an observed class also count as observed.
				if ( observedClass.isAssignableFrom(arClass))
					return true;	
			}
		}
		return false;
	}
	
	public void subscribe( final LunaARService service ) {
		addObservers( service, notificationMsg, observedClasses );		
	}
	
	public void unsubscribe( final LunaARService service ) {
		removeObservers( service, notificationMsg );
	}
}
