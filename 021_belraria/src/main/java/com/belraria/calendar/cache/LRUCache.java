package com.belraria.calendar.cache;

import java.util.Collection;

/**
 * Most objects in the Calendar application can be edited, thereby potentially invalidating
 * the contents of a cache.  Because an object cache only improves performance, it is never a 
 * functional requirement for the application to store all objects in cache.  Therefore, if the
 * object cache is too large to fit into memory, a smaller cache can be implemented.  This cache
 * uses a least recently used (LRU) algorithm.
 * 
 */
public interface LRUCache<K, V>
{
    /**
     * Set the size of the cache. 
     * @param newSize The new size for the cache (in number of key-value pairs).
     * @exception IllegalArgumentException if newSize < 0 
     */
    void setCacheSize(int newSize);
    /**
     * Maximum number of key-value pairs the cache may hold, as last passed to setCacheSize.
     */
    int getCacheSize();
    /**
     * Number of key-value pairs currently held; never more than getCacheSize once a put or resize
     * completes.
     */
    int size();

    /**
     * Put a new object into the cache.   
     * @param key     The key for the object to be cached.
     * @param value   The corresponding object to be cached. 
     * @return the least recently used value if the cache is full, null otherwise.
     */
    V put(K key, V value);

    /**
     * Get an object from the cache.  
     * The "get" method for LRUCache is a mutative operation, as the last-called key is "marked"
     * as the most recently used key and will not be the key removed from the cache if a new 
     * key is added.   
     *
     *
     * @param key The unique key for the cached object the caller wishes to retrieve.
     * @return the object associated with the given key, null if the cache has no mapping.
     */
    V get(K key);

    /**
     * Keys in recency order, most recently used first; reading them does not change that order.
     */
    Collection<K> getKeys();
    /**
     * Values in the same most-recently-used-first order as getKeys.
     */
    Collection<V> getValues();


    /**
     * Empties the cache.
     */
    void clear();
}
