package com.lanronia.common.cache.manager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.exceptionhandler.CacheExceptionHandler;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Manages disk caches for each disk store path. Each cache manager and disk store path is associated with a single cache or multiple caches
 * depending on the parameter provided to the static method {@link CommonCacheManager#getCache(String, String, Integer)}.
 * 
 */
public final class CommonCacheManager {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(CommonCacheManager.class);

    /** Default in-memory object cache size. */
    protected static final int DEFAULT_MAX_ELEMENTS_IN_MEMORY = 10000;

    /**
     * System property for maxElements caching. To allow increase or decrease of
     * elements in cache via startup.
     */
    private static final String CACHE_SYSTEM_PROPERTY = "cm.cache.maxElements";

    /** Disk store cache extensions. */
    private static final String DATA_FILE_EXTENSION = ".data";
    /**
     * Cache files are named store path, separator, cache name and extension, e.g.
     * "tempCache1001.data" and "tempCache1001.index".
     */
    private static final String INDEX_FILE_EXTENSION = ".index";

    /**
     * Built once and reused for every manager's default cache, so the system property is read into
     * it only on first manager creation.
     */
    private static CacheConfiguration cacheConfig;

    /**
     * One manager per path string. Paths spelled differently, such as with a trailing separator,
     * get separate managers.
     */
    private static Map<String, CacheManager> managersMap = new ConcurrentHashMap<String, CacheManager>();

    /**
     * Replaced each time a manager is added. Each cache keeps the handler current when it was
     * created.
     */
    private static CacheExceptionHandler cacheExceptionHandler;

    /**
     * Maps the original path, safe path and name to the safe name a handler opened.
     */
    private static Map<CacheIdentifier, String> safeCacheMap = new ConcurrentHashMap<CacheIdentifier, String>();

    private CommonCacheManager() {
    	// Do nothing
    }

    /**
     * Retrieves a cache associated to an diskStorePath parameter. The diskStorePath is considered the diskStore to particularize the cache
     * objects. If the provided cache and disk store doesn't exist, one will be created. The maxElements will be obtained first via the
     * parameter, if not, or invalid, via a system property, and if not, or invalid, via a default value.
     * 
     * @param diskStorePath
     *            String containing the path of diskStore to be used by the cache. Will be used to track different caches.
     * @param cache
     *            String containing the cacheName to associate file system files with.
     * @param maxElementsInMemory
     *            Integer containing the number of objects to save in memory. If null or negative, will be set through a system property.
     * @return the requested cache.
     **/
    synchronized static Cache getCache(String diskStorePath, String cache, Integer maxElementsInMemory) {
        if (!managersMap.containsKey(diskStorePath)) {
            addCacheManager(diskStorePath);
        }
        CacheManager manager = managersMap.get(diskStorePath);
        Cache myCache = manager.getCache(cache);
        // Null or negative values fall back to the system property or the default. Zero is kept as
        // given.
        if (maxElementsInMemory == null || maxElementsInMemory < 0) {
            maxElementsInMemory = getMaxElementsInMemory();
        }
        // The size only applies when the cache is created here. An existing cache keeps its own.
        if (myCache == null) {
            // LFU eviction, overflow to disk, eternal entries and a persistent disk store. The
            // null path means files go to the manager's configured disk store.
            myCache = new Cache(cache, maxElementsInMemory, MemoryStoreEvictionPolicy.LFU, true, null, true, 0l, 0l, true, Long.MAX_VALUE,
                    null);
            myCache.setName(cache);
            manager.addCache(myCache);
            myCache.setCacheExceptionHandler(cacheExceptionHandler);
        }
        logActiveManagers();
        return myCache;
    }

    /**
     * Returns the safe cache name that was stored for a provided disk store's path, safe disk store path and cache name via
     * storeSafeCacheID.
     * 
     * @param diskStorePath
     *            The path of the original diskStore.
     * @param safeDiskStorePath
     *            The file path of the safe diskStore.
     * @param cacheName
     *            The name of the cache.
     * @return A string containing the safe cacheName, or null if none was stored.
     */
    synchronized static String getSafeCacheID(String diskStorePath, String safeDiskStorePath, String cacheName) {
        CacheIdentifier ci = new CacheIdentifier(diskStorePath, safeDiskStorePath, cacheName);
        return safeCacheMap.get(ci);
    }
    
    /**
     * Stores a safe cacheName. This makes sure that if the calling cacheHandler
     * tries to assign a new name to the same cache, both will read from the
     * same cache.
     * 
     * @param diskStorePath
     *            The path of the original diskStore.
     * @param safeDiskStorePath
     *            The file path of the safe diskStore.
     * @param cacheName
     *            The name of the cache.
     * @param safeCacheName
     *            The name of the cache to persist.
     */
    synchronized static void storeSafeCacheID(String diskStorePath, String safeDiskStorePath, String cacheName, String safeCacheName) {
        CacheIdentifier ci = new CacheIdentifier(diskStorePath, safeDiskStorePath, cacheName);
        safeCacheMap.put(ci, safeCacheName);
    }
    
    /**
     * 
     * @param diskStorePath
     *            The path of the diskStore.
     * @param cacheName
     *            The name of the cache.
     * @return true if both the cached data and index files are found.
     */
    synchronized protected static boolean existsCache(String diskStorePath, String cacheName) {
        // Both files are required. A lone data or index file counts as no cache.
        File cacheData = new File(diskStorePath + File.separator + cacheName + DATA_FILE_EXTENSION);
        File cacheIndex = new File(diskStorePath + File.separator + cacheName + INDEX_FILE_EXTENSION);
        return (cacheData.isFile() && cacheIndex.isFile());
    }

    /**
     * Copies the content of the original diskStore's cache as copy's cache.
     * The cache manager of the original diskStore is shut down first.
     * <p>
     * If the copy fails to copy either a cacheData or cacheIndex, false will
     * be returned.
     * 
     * @param diskStorePath
     *            The original path of the diskStore file.
     * @param copyPath
     *            The directory where the caches will be placed to.
     * @param original
     *            The full name of the original cache. Can be any tag.
     * @param copy
     *            The full name of the copied cache. Must match the diskStore
     *            path's diskStore name.
     * @param removeOnExit
     *            Whether the copied files are marked for deletion on exit.
     * @return true if both files were created, false otherwise.
     */
    synchronized public static boolean copyCache(String diskStorePath, String copyPath, String original, String copy, boolean removeOnExit) {
        // Releases the original manager before reading its files. Handlers on that path reopen on
        // their next access, because their getCache checks the cache status.
        shutdownManager(diskStorePath);

        File originalData = new File(diskStorePath + File.separator + original + DATA_FILE_EXTENSION);
        File copyData = new File(copyPath + File.separator + copy + DATA_FILE_EXTENSION);
        File originalIndex = new File(diskStorePath + File.separator + original + INDEX_FILE_EXTENSION);
        File copyIndex = new File(copyPath + File.separator + copy + INDEX_FILE_EXTENSION);

        // We program them both to be deleted on exit.
        if (removeOnExit) {
            copyData.deleteOnExit();
            copyIndex.deleteOnExit();
            new File(copyPath).deleteOnExit();
        }

        // Waits for threads named after the file names, e.g. "tempCache1001.data". Each file may
        // wait up to 15 tries of 2 seconds, about 30 seconds.
        if (!canCopy(original + DATA_FILE_EXTENSION) || !canCopy(original + INDEX_FILE_EXTENSION)) {
            return false;
        }

        // Data is copied before the index. If the index copy fails, a data copy may remain and
        // false is returned.
        if (copyCache(originalData, copyData) && copyCache(originalIndex, copyIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the contents of the cache located at the provided disk store
     * path.
     * 
     * @param diskStorePath
     *            A String containing the path of the disk store.
     */
    public synchronized static void deleteCaches(String diskStorePath) {
        // Paths without a registered manager are ignored, even if their files exist on disk.
        if (managersMap.containsKey(diskStorePath)) {
            CacheManager manager = managersMap.get(diskStorePath);
            // Retrieves all cacheNames and removes data and index files.
            String[] cachesArray = manager.getCacheNames();
            for (int i = 0; i < cachesArray.length; ++i) {
                String cacheName = cachesArray[i];

                // A failure on one cache is logged and the loop goes on to the next.
                try {
                    // Removes cacheName from manager.
                    manager.removeCache(cacheName);

                    // Deletes cacheData and cacheIndex from the file system.
                    deleteCacheFile(diskStorePath, cacheName);
                } catch (Exception ex) {
                    String message = MessageFormat.format(Messages.getString("CommonCacheManager_ExceptionWhileDeleting"), diskStorePath);
                    LOG.error(message, ex);
                }
            }
        }
    }

    /**
     * Deletes the contents of the cache located at the provided disk store
     * path.
     * 
     * @param diskStorePath
     *            A String containing the path of the disk store.
     * @param cacheName
     *            The cacheName to be deleted.
     */
    public synchronized static void deleteCache(String diskStorePath, String cacheName) {
        // Without a registered manager for the path, nothing is deleted, not even the files.
        if (managersMap.containsKey(diskStorePath)) {
            CacheManager manager = managersMap.get(diskStorePath);
            try {
                // Removes cacheName from manager.
                manager.removeCache(cacheName);

                // Deletes cacheData and cacheIndex from the file system.
                deleteCacheFile(diskStorePath, cacheName);
            } catch (Exception ex) {
                String message = MessageFormat.format(Messages.getString("CommonCacheManager_ExceptionWhileDeleting"), diskStorePath);
                LOG.error(message, ex);
            }
        }
    }

    /**
     * Deletes the cacheData and cacheIndex file pair pointed by diskStorePath
     * and cacheName.
     * 
     * @param diskStorePath
     *            String containing the path of the diskStore.
     * @param cacheName
     *            String containing the cacheName name.
     */
    synchronized private static void deleteCacheFile(String diskStorePath, String cacheName) {
        File cacheData = new File(diskStorePath + File.separator + cacheName + DATA_FILE_EXTENSION);
        File cacheIndex = new File(diskStorePath + File.separator + cacheName + INDEX_FILE_EXTENSION);
        // The results of delete are not checked.
        if (cacheData.exists()) {
            cacheData.delete();
        }
        if (cacheIndex.exists()) {
            cacheIndex.delete();
        }
    }

    /**
     * Removes the cache manager and its associated cache object.
     * 
     * @param diskStorePath
     *            Absolute path to diskStore file.
     */
    public synchronized static void shutdownManager(String diskStorePath) {
        if (managersMap.containsKey(diskStorePath)) {
            CacheManager manager = managersMap.get(diskStorePath);

            // Removed before shutdown, so the path is unregistered even if shutdown throws. The
            // next getCache for it creates a fresh manager.
            managersMap.remove(diskStorePath);
            try {
                String[] cacheNames = manager.getCacheNames();
                for (String name : cacheNames) {
                    manager.removeCache(name);
                }
                manager.shutdown();
            } catch (Exception e) {
                LOG.error(MessageFormat.format(Messages.getString("CommonCacheManager_ExceptionWhileShuttingDown"), diskStorePath), e);
            }
        }
        logActiveManagers();
    }

    /**
     * Removes a set of cache managers and their associated cache objects.
     */
    public synchronized static void shutdownAll() {
        // The ConcurrentHashMap key set tolerates removal by shutdownManager during this loop.
        for (String key : managersMap.keySet()) {
            CommonCacheManager.shutdownManager(key);
        }
    }

    /**
     * Creates and registers a cache manager for the given disk store path.
     * 
     * @param diskStorePath
     *            String containing the diskStorePath associated with this cache
     *            manager.
     */
    private synchronized static void addCacheManager(String diskStorePath) {
        cacheConfig = getCacheConfiguration();

        Configuration cmConfig = new Configuration();
        cmConfig.addDefaultCache(cacheConfig);

        DiskStoreConfiguration dsc = new DiskStoreConfiguration();
        dsc.setPath(diskStorePath);
        cmConfig.addDiskStore(dsc);

        // Creating the manager opens the disk store at diskStorePath.
        CacheManager cacheManager = new CacheManager(cmConfig);
        managersMap.put(diskStorePath, cacheManager);

        // Applies to caches created after this point. The handler calls key.toString, so it
        // expects a non-null key.
        cacheExceptionHandler = new CacheExceptionHandler() {
            @Override
            public void onException(Ehcache cache, Object key, Exception exception) {
                String errorMessage = MessageFormat.format(Messages.getString("CommonCacheManager_CacheException"),
                        new Object[] { cache.getName(), key.toString() });
                LOG.error(errorMessage, exception);
            }
        };
    }

    private synchronized static CacheConfiguration getCacheConfiguration() {
        if (cacheConfig == null) {
            cacheConfig = new CacheConfiguration();
            // Takes a snapshot of the property when the configuration is first built.
            cacheConfig.setMaxElementsInMemory(getMaxElementsInMemory());
            cacheConfig.setEternal(true);
            cacheConfig.setMemoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU.toString());
            cacheConfig.setOverflowToDisk(true);
            cacheConfig.setDiskPersistent(true);
            // Combined with eternal entries, the expiry thread effectively never runs.
            cacheConfig.diskExpiryThreadIntervalSeconds(Long.MAX_VALUE);
        }
        return cacheConfig;
    }
    
    private synchronized static int getMaxElementsInMemory() {
        int maxElementsInMemory = DEFAULT_MAX_ELEMENTS_IN_MEMORY;
        Map<Object, Object> props = System.getProperties();
        Object maxElements = props.get(CACHE_SYSTEM_PROPERTY);
        // Unparsable values fall back to 10000. Parsed negative values are returned unchanged,
        // e.g. "-5" gives -5.
        if (maxElements != null) {
            try {
                maxElementsInMemory = Integer.parseInt((String) maxElements);
            } catch (Exception e) {
                maxElementsInMemory = DEFAULT_MAX_ELEMENTS_IN_MEMORY;
            }
        }
        LOG.debug(MessageFormat.format(Messages.getString("CommonCacheManager_RunningMsg"), maxElementsInMemory));
        return maxElementsInMemory;
    }

    private synchronized static void logActiveManagers() {
        // True when the effective level is DEBUG or finer, so the message is only built when it
        // will be logged.
        if (Level.DEBUG.isGreaterOrEqual(LOG.getEffectiveLevel())) {
            LOG.debug(MessageFormat.format(Messages.getString("CommonCacheManager_ActiveCache"), getActiveManagersMessage()));
        }
    }

    private synchronized static String getActiveManagersMessage() {
        // Output format per manager: the path on one line, then each cache name on its own
        // tab-indented line.
        StringBuffer activeSB = new StringBuffer();
        for (String key : managersMap.keySet()) {
            CacheManager cm = managersMap.get(key);
            activeSB.append(key).append("\n");
            for (String cacheName : cm.getCacheNames()) {
                activeSB.append("\t").append(cacheName).append("\n");
            }
        }
        return activeSB.toString();
    }

    /**
     * Checks whether any thread, starting from the root thread group, is named
     * after the cacheFile. Will try up to 15 times, every 2 seconds, before
     * abandoning the copying operation.
     * 
     * @param cacheFile
     *            The filePath of the cache to be copied.
     * @return true if permission is granted, false if permission is denied.
     */
    synchronized private static boolean canCopy(String cacheFile) {
        // Returns true as soon as no matching thread is found. After 15 waits, or on interrupt,
        // the copy is refused.
        int tries = 0;
        do {
            try {
                if (hasThread(getRootThreadGroup(), 0, cacheFile)) {
                    Thread.sleep(2000);
                } else {
                    return true;
                }
                tries++;
            } catch (InterruptedException ex) {
                LOG.error(ex.getLocalizedMessage(), ex);
                break;
            }
        } while (tries < 15);
        LOG.warn(MessageFormat.format(Messages.getString("CommonCacheManager_CannotBackupCache"), cacheFile));
        return false;
    }

    synchronized private static boolean copyCache(File originalFile, File copyFile) {
        FileChannel in = null;
        FileChannel out = null;
        try {
            // Destination directory and file must exist.
            new File(copyFile.getParent()).mkdirs();
            copyFile.createNewFile();

            // Create channel on the source
            in = new FileInputStream(originalFile).getChannel();

            // Create channel on the destination
            out = new FileOutputStream(copyFile).getChannel();

            // Copy file contents from source to destination; one transfer may move only part of it
            long size = in.size(), position = 0, moved;
            // transferTo may move fewer bytes than asked. The loop stops on no progress, and
            // success needs every byte copied.
            while (position < size && (moved = in.transferTo(position, size - position, out)) > 0) {
                position += moved;
            }
            return position == size;
        } catch (IOException e) {
            LOG.error(e.getLocalizedMessage(), e);
        } finally {
            // Both channels are closed even if one step failed. Close errors are only logged.
            close(in);
            close(out);
        }
        return false;
    }

    synchronized private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    synchronized private static ThreadGroup getRootThreadGroup() {
        // Climbs to the group with no parent, so threads across the whole JVM are searched.
        ThreadGroup tg = Thread.currentThread().getThreadGroup().getParent();
        while (tg.getParent() != null) {
            tg = tg.getParent();
        }
        return tg;
    }

    synchronized private static boolean hasThread(ThreadGroup group, int level, String name) {
        // Will start from root group looking for a Thread that may already be
        // on a cache object.
        Thread[] threads = new Thread[group.activeCount() * 2];
        // Get references to all of the threads in the ThreadGroup
        int count = group.enumerate(threads, false);
        for (int i = 0; i < count; ++i) {
            if (name.equals(threads[i].getName())) {
                return true;
            }
        }
        // Recurse through all sub-ThreadGroups
        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() * 2];
        count = group.enumerate(groups, false);
        for (int i = 0; i < count; ++i) {
            if (hasThread(groups[i], level + 1, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key for safeCacheMap. Any field may be null, and two nulls count as equal.
     */
    private static class CacheIdentifier {

        private String diskStorePath;
        private String safeDiskStorePath;
        private String cacheID;

        public CacheIdentifier(String diskStorePath, String safeDiskStorePath, String cacheID) {
            this.diskStorePath = diskStorePath;
            this.safeDiskStorePath = safeDiskStorePath;
            this.cacheID = cacheID;
        }

        public String getDiskStorePath() {
            return diskStorePath;
        }

        public String getSafeDiskStorePath() {
            return safeDiskStorePath;
        }

        public String getCacheID() {
            return cacheID;
        }

        @Override
        public int hashCode() {
            final int PRIME = 31;
            int result = 1;
            // Uses the same three fields as equals, so equal identifiers hash alike.
            result = PRIME * result + ((getDiskStorePath() == null) ? 0 : getDiskStorePath().hashCode());
            result = PRIME * result + ((getSafeDiskStorePath() == null) ? 0 : getSafeDiskStorePath().hashCode());
            result = PRIME * result + ((getCacheID() == null) ? 0 : getCacheID().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheIdentifier)) {
                return false;
            }
            CacheIdentifier that = (CacheIdentifier) obj;
            return (match(this.getDiskStorePath(), that.getDiskStorePath()))
                    && (match(this.getSafeDiskStorePath(), that.getSafeDiskStorePath())) && (match(this.getCacheID(), that.getCacheID()));
        }

        private boolean match(String str1, String str2) {
            return ((str1 == null && str2 == null) || (str1 != null && str1.equals(str2)));
        }
    }
}
