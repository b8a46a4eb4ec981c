package com.lanronia.common.cache.manager;

import java.util.List;

/**
 * Handle to one named disk-backed cache. In CommonCacheHandler, every method except the name and
 * path accessors is synchronized on the instance, and operations reopen the cache when it was
 * deleted, disposed or shut down.
 */
public interface ICommonCacheHandler {

    /**
     * Writes an object to the disk cache, with an associated key. The object
     * will be added to the memory layer of the cache, overflowing to the disk
     * store. All writes can only be done after a lock is obtained.
     * 
     * @param key
     *            The associated objectID for the request.
     * @param obj
     *            The object to store.
     */
    void write(Object key, Object obj);

    /**
     * Replaces the associated key's object with a new one. All writes can only
     * be done after a lock is obtained.
     * 
     * @param key
     *            The associated objectID for the request.
     * @param obj
     *            The object to store.
     * @return Object containing the previous stored object.
     */
    Object replace(Object key, Object obj);

    /**
     * Retrieves an object from the object cache. If the object is not in memory
     * cache, it will look in the associated disk store cache.
     * 
     * @param key
     *            The associated objectID for the request.
     * @return The object looked for. If not found, returns null.
     */
    Object read(Object key);

    /**
     * Removes an entry from the cache.
     * 
     * @param key
     *            The associated entry key for the request.
     * @return true if the element was removed from the cache, false otherwise
     */
    boolean remove(Object key);

    /**
     * Flushes contents of cache to persistent storage.
     */
    void flush();

    /**
     * Deletes the cache associated with this objects cacheName and
     * safeDiskStorePath.
     * 
     */
    void delete();

    /**
     * Returns a list of all the keys currently in the cache.
     * 
     * @return a list of all the keys currently in the cache
     */
    List<Object> getKeys();

    /**
     * Disposes the current cache associated to this object by removing it
     * from its cache manager.
     */
    void dispose();

    /**
     * Returns the number of elements stored in the cache.
     * 
     * @return the number of elements stored in the cache.
     */
    int getSize();

    /**
     * Returns the safe disk store path. This will be the container for the
     * cache objects.
     * 
     * @return A safe diskStore path.
     */
    String getSafeDiskStorePath();

    /**
     * Sets the cache's name.
     * 
     * @param cacheName
     *            The new name of the cache.
     */
    void setCacheName(String cacheName);

    /**
     * 
     * @return String containing the cache's name.
     */
    String getCacheName();
}
