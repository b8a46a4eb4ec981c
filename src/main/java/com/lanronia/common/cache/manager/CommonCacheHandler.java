package com.lanronia.common.cache.manager;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;

/**
 * Handles specific cache I/O operations.
 * <p>
 * Note: If two instances of this object are created, with the same diskStore
 * Path and cache Name, both instances will modify the same cache object.
 * 
 */
public class CommonCacheHandler implements ICommonCacheHandler {
    /**
     * Prefix for generated cache names, so a generated name reads "tempCache" followed by the id,
     * e.g. "tempCache1001".
     */
    private static final String TEMP_CACHE = "tempCache";
    /**
     * Last id handed out by generateCacheName. It is shared by all instances and guarded by the
     * class lock.
     */
    private static long lastCacheId;

    /**
     * The store and name actually opened. They hold either the copy's location or, when no copy is
     * made, the original path and name.
     */
    private String safeDiskStorePath;
    private String diskStorePath;
    private String safeCacheName;
    private String cacheName;
    private Cache cache;
    private Integer maxElementsInMemory;

    /**
     * @see CommonCacheHandler#CommonCacheHandler(String, String, Integer)
     */
    public CommonCacheHandler(String dsp, String cn) {
        this(dsp, cn, null);
    }

    /**
     * @see CommonCacheHandler#CommonCacheHandler(String, String, Integer)
     */
    public CommonCacheHandler(String dsp, Integer maxElementsInMemory) {
        // A generated name gives each such handler its own cache under the store path.
        this(dsp, generateCacheName(), maxElementsInMemory);
    }

    /**
     * @see CommonCacheHandler#CommonCacheHandler(String, String, Integer)
     */
    public CommonCacheHandler(String dsp, String cn, Integer maxElementsInMemory) {
        // With no safe path, no copy is made and the original store is opened directly.
        this(dsp, null, cn, maxElementsInMemory);
    }

    /**
     * Constructor. On instantiation, it will find or generate a new safe cache
     * name/id. A cache will then be finally created with the safe id under the
     * safe diskStorePath.
     * 
     * @param diskStorePath
     *            String containing the path of the original diskStore.
     * @param safeDiskStorePath
     *            String containing the path where a copy of the cache is
     *            placed. May be null, in which case the original diskStore is
     *            used.
     * @param cacheName
     *            String containing the name of the cache under the
     *            diskStorePath.
     * @param maxElementsInMemory
     *            Integer containing the max elements in memory
     */
    public CommonCacheHandler(String diskStorePath, String safeDiskStorePath, String cacheName,
            Integer maxElementsInMemory) {
        this.diskStorePath = diskStorePath;
        this.safeDiskStorePath = safeDiskStorePath;
        this.cacheName = cacheName;
        this.maxElementsInMemory = maxElementsInMemory;
        // The cache is opened here, so construction can touch the file system and, when copying,
        // shut down the manager of the original path.
        initializeCache();
    }

    @Override
    synchronized public void write(Object key, Object obj) {
        getCache().put(new Element(key, obj));
    }

    @Override
    synchronized public Object replace(Object key, Object obj) {
        Element previous = getCache().replace(new Element(key, obj));
        return previous != null ? previous.getValue() : null;
    }

    @Override
    synchronized public Object read(Object key) {
        Element e = getCache().get(key);
        return e != null ? e.getValue() : null;
    }

    @Override
    synchronized public boolean remove(Object key) {
        return getCache().remove(key);
    }

    @Override
    synchronized public void flush() {
        getCache().flush();
    }

    @Override
    synchronized public void delete() {
        CommonCacheManager.deleteCache(safeDiskStorePath, safeCacheName);
        // Later calls through getCache reopen a cache under the same safe path and name.
        cache = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    synchronized public List<Object> getKeys() {
        return getCache().getKeys();
    }

    @Override
    synchronized public int getSize() {
        return getCache().getSize();
    }

    @Override
    synchronized public void dispose() {
        // The name is read first because each getCache call may reopen the cache.
        String cacheName = getCache().getName();
        getCache().getCacheManager().removeCache(cacheName);
        // Later calls reopen the cache through getCache.
        cache = null;
    }

    /**
     * Resolution order: reuse a safe name already stored for this path, safe path and name;
     * otherwise copy the original files under a fresh name when a safe path is given and the files
     * exist; otherwise open the original store and name.
     */
    private void initializeCache() {
        if (safeDiskStorePath != null) {
            // Handlers built with the same three values share one safe name, so they open the same
            // cache instead of making a second copy.
            safeCacheName = CommonCacheManager.getSafeCacheID(diskStorePath, safeDiskStorePath, cacheName);
        }
        if (safeCacheName == null) {
            boolean copied = false;
            if (safeDiskStorePath != null && CommonCacheManager.existsCache(diskStorePath, cacheName)) {
                // A fresh name keeps this copy apart from copies made by other handlers in the
                // same safe store.
                safeCacheName = generateCacheName();
                // Copies the diskStore and caches under another diskStore and
                // cache name.
                copied = CommonCacheManager.copyCache(diskStorePath, safeDiskStorePath, cacheName, safeCacheName, true);
            }
            if (!copied) {
                // Uses the original diskStore and cache name directly.
                safeCacheName = cacheName;
                // Reached also when the copy fails. Since the safe path is overwritten here, the
                // id stored below is keyed with the original path in both path slots.
                safeDiskStorePath = diskStorePath;
            }
        }
        cache = CommonCacheManager.getCache(safeDiskStorePath, safeCacheName, maxElementsInMemory);
        // The key is built from the current safe path, which may differ from the one passed to the
        // constructor.
        CommonCacheManager.storeSafeCacheID(diskStorePath, safeDiskStorePath, cacheName, safeCacheName);
    }

    private Cache getCache() {
        // This reopens after delete or dispose, or after the manager was shut down, e.g. by
        // copyCache on the same path. maxElementsInMemory only applies if the cache is created
        // anew.
        if (cache == null || cache.getStatus() != Status.STATUS_ALIVE) {
            cache = CommonCacheManager.getCache(safeDiskStorePath, safeCacheName, maxElementsInMemory);
        }
        return cache;
    }

    synchronized private static String generateCacheName() {
        // Ids strictly increase even within one millisecond. Example: two calls at time 1000 give
        // 1000, then 1001.
        lastCacheId = Math.max(System.currentTimeMillis(), lastCacheId + 1);
        return TEMP_CACHE + lastCacheId;
    }

    @Override
    public String getSafeDiskStorePath() {
        return safeDiskStorePath;
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    @Override
    public void setCacheName(String name) {
        // Only changes what getCacheName returns. The open cache and the safe name keep the values
        // set at construction.
        this.cacheName = name;
    }

}
