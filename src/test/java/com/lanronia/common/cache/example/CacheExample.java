package com.lanronia.common.cache.example;

import com.lanronia.common.cache.manager.CommonCacheHandler;
import com.lanronia.common.cache.manager.CommonCacheManager;
import com.lanronia.common.cache.manager.ICommonCacheHandler;

/**
 * Example: writes key=value pairs to a cache in a disk store folder, then
 * prints every entry the cache holds. Run again on the same folder with no
 * pairs, it prints the entries that persisted.
 */
public final class CacheExample {

    private CacheExample() {
        // Do nothing
    }

    /**
     * @param args
     *            the disk store folder, the cache name, then key=value pairs.
     */
    public static void main(String[] args) {
        // The folder and cache name are required, so anything shorter exits with status 2 before a
        // handler is created.
        if (args.length < 2) {
            System.err.println("Usage: CacheExample <diskStoreFolder> <cacheName> [key=value ...]");
            System.exit(2);
        }
        ICommonCacheHandler handler = new CommonCacheHandler(args[0], args[1]);
        for (int i = 2; i < args.length; ++i) {
            // A limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
            // "b=c", and a bare "a" gets an empty value.
            String[] pair = args[i].split("=", 2);
            handler.write(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Flushing before listing puts the new pairs on disk, so a later run on the same folder
        // can print them.
        handler.flush();
        for (Object key : handler.getKeys()) {
            System.out.println(key + "=" + handler.read(key));
        }
        System.out.println("size=" + handler.getSize());
        CommonCacheManager.shutdownAll();
    }
}
