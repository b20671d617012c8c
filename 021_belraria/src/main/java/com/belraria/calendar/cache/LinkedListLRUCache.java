/*
 * Implements a fixed-capacity least-recently-used map as a doubly linked list of nodes, ordered
 * from the most recently used entry at the head to the least recently used at the tail. Lookups
 * walk the list from the head comparing keys with equals, so get and put take time linear in the
 * number of entries. A successful get moves the node to the head, and put inserts new nodes at the
 * head and evicts the tail once capacity is exceeded. The two end pointers and the entry count are
 * shared state that every mutating method must keep consistent; get, put and setCacheSize
 * synchronize on the instance.
 */
package com.belraria.calendar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LinkedListLRUCache<K, V> implements LRUCache<K, V>
{
    /**
     * One list entry; previous points toward the head (more recent) and next toward the tail (less
     * recent).
     */
    class Node
    {
        K                               key;
        V                               value;
        LinkedListLRUCache<K, V>.Node previous;
        LinkedListLRUCache<K, V>.Node next;
    }

    /**
     * Capacity in entries; while it is 0, put stores nothing.
     */
    private int                          maximumSize       = 0;
    /**
     * Number of nodes reachable from the head, kept in step by put, setCacheSize and clear.
     */
    private int                          currentSize       = 0;
    /**
     * Head of the list, null when the cache is empty.
     */
    private LinkedListLRUCache<K, V>.Node mostRecentlyUsed  = null;
    private LinkedListLRUCache<K, V>.Node leastRecentlyUsed = null;


    public LinkedListLRUCache(int size)
    {
        // Going through setCacheSize rejects a negative size; with no entries yet, only the
        // capacity is recorded.
        setCacheSize(size);
    }

    /*
     * (non-Javadoc)
     * @see com.belraria.calendar.cache.LRUCache#clear()
     */
    @Override
    public void clear()
    {
        // Dropping both end pointers detaches the whole chain, so the nodes become unreachable.
        currentSize = 0;
        mostRecentlyUsed = null;
        leastRecentlyUsed = null;
    }

    /*
     * (non-Javadoc)
     * @see com.belraria.calendar.cache.LRUCache#get(K)
     */
    @Override
    public synchronized V get(K key)
    {
        // Walks from the head, so the first node with an equal key wins; put keeps at most one
        // node per key.
        for (LinkedListLRUCache<K, V>.Node n = mostRecentlyUsed; n != null; n = n.next)
            if (n.key.equals(key))
            {
                // A node already at the head needs no relinking.
                if (n != mostRecentlyUsed)
                {
                    LinkedListLRUCache<K, V>.Node previous = n.previous;
                    LinkedListLRUCache<K, V>.Node next = n.next;

                    // Splices n out by joining its neighbours to each other.
                    if (previous != null)
                    {
                        previous.next = next;
                    }
                    if (next != null)
                    {
                        next.previous = previous;
                    }

                    // If the tail is being moved, the tail pointer steps back to its predecessor.
                    if (n == leastRecentlyUsed)
                    {
                        leastRecentlyUsed = leastRecentlyUsed.previous;
                    }

                    // Relinks n in front of the old head.
                    mostRecentlyUsed.previous = n;
                    n.next = mostRecentlyUsed;
                    mostRecentlyUsed = n;
                }
                return n.value;
            }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.belraria.calendar.cache.LRUCache#put(K, V)
     */
    @Override
    public synchronized V put(K key, V value)
    {
        // A zero capacity makes the cache a no-op: nothing is stored and nothing is evicted.
        if (maximumSize <= 0)
        {
            return null;
        }
        
        // An existing key has its value replaced and is moved to the head through get; the count
        // is unchanged and null is returned rather than the old value.
        for (LinkedListLRUCache<K, V>.Node e = mostRecentlyUsed; e != null; e = e.next)
            if (e.key.equals(key))
            {
                e.value = value;
                get(key);
                return null;
            }

        LinkedListLRUCache<K, V>.Node n = new Node();
        n.key = key;
        n.value = value;

        // The first entry is both head and tail.
        if (mostRecentlyUsed == null)
        {
            mostRecentlyUsed = n;
            leastRecentlyUsed = n;
            currentSize++;
            return null;
        }

        // The new node is linked before the capacity check, so the list briefly holds one node
        // more than allowed.
        mostRecentlyUsed.previous = n;
        n.next = mostRecentlyUsed;
        mostRecentlyUsed = n;

        // Room remains, so the entry is simply counted.
        if (currentSize < maximumSize)
        {
            currentSize++;
            return null;
        }

        // Full cache: the tail is evicted. With capacity 2, putting a, b, then c gives c, b, a;
        // the count is 2, which is not below 2, so a is unlinked, its value returned, and the
        // count stays 2.
        LinkedListLRUCache<K, V>.Node toBeRemoved = leastRecentlyUsed;
        leastRecentlyUsed = toBeRemoved.previous;
        // The list holds at least two nodes here (capacity of at least 1, plus the new node), so
        // the new tail is non-null.
        leastRecentlyUsed.next = null;

        toBeRemoved.previous = null;

        return toBeRemoved.value;
    }

    /*
     * (non-Javadoc)
     * @see com.belraria.calendar.cache.LRUCache#setCacheSize(int)
     */
    @Override
    public synchronized void setCacheSize(int size)
    {
        if (size < 0)
        {
            throw new IllegalArgumentException("size must be >= zero.");
        }
        // Size zero empties the cache; the count is then 0, so the else branch just records the
        // capacity.
        if (size == 0)
        {
            clear();
        }

        // Truncates only when the new size is below the current count, keeping the first size
        // nodes from the head. With 5 entries and size 3, count reaches 3 at the third node;
        // everything after it is cut, and it becomes the tail.
        if (size < maximumSize && size < currentSize)
        {
            int count = 1;
            LinkedListLRUCache<K, V>.Node n = mostRecentlyUsed;
            while (n != null)
            {
                if (count == size)
                {
                    LinkedListLRUCache<K, V>.Node toBeChopped = n.next;
                    toBeChopped.previous = null;
                    n.next = null;
                    leastRecentlyUsed = n;
                    break;
                }
                n = n.next;
                count++;
            }
            maximumSize = size;
            currentSize = size;
        }
        else
        {
            // Growing, or shrinking no lower than the current count, only changes the capacity;
            // nothing is evicted.
            maximumSize = size;
        }
    }

    @Override
    public Collection<K> getKeys()
    {
        // Copies keys into a new list in most to least recently used order, without reordering the
        // cache.
        List<K> keys = new ArrayList<K>();
        LinkedListLRUCache<K, V>.Node n = mostRecentlyUsed;
        while (n != null)
        {
            keys.add(n.key);
            n = n.next;
        }
        return keys;
    }

    @Override
    public Collection<V> getValues()
    {
        // Copies values in the same head-to-tail order as getKeys.
        List<V> values = new ArrayList<V>();
        LinkedListLRUCache<K, V>.Node n = mostRecentlyUsed;
        while (n != null)
        {
            values.add(n.value);
            n = n.next;
        }
        return values;

    }

    public int size()
    {
        return currentSize;
    }

    public int getCacheSize()
    {
        return maximumSize;
    }

    /**
     * Renders entries head to tail, then the counters, for example "b=2<->a=1
     * [size=2,cacheSize=2,mostRecentlyUsed=b,leastRecentlyUsed=a]".
     */
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        for (LinkedListLRUCache<K, V>.Node n = mostRecentlyUsed; n != null; n = n.next)
        {
            if (n != mostRecentlyUsed)
            {
                str.append("<->");
            }
            str.append(n.key).append("=").append(n.value);
        }
        str.append("  [size=").append(currentSize);
        str.append(",cacheSize=").append(maximumSize);
        str.append(",mostRecentlyUsed=");
        str.append(mostRecentlyUsed == null ? "null" : mostRecentlyUsed.key);
        str.append(",leastRecentlyUsed=");
        str.append(leastRecentlyUsed == null ? "null" : leastRecentlyUsed.key);
        str.append("]");
        return str.toString();
    }
}
