/*
 * Checks that entries stay readable, persist through shutdown, honour the memory limit, get
 * generated names and copy, delete or safe-copy as expected. Each test writes into new folders
 * from the temporary-folder rule, and the disk files are checked as the pair "<name>.data" and
 * "<name>.index". Managers are static and shared between tests, so every test ends by shutting all
 * of them down and clearing the limit property.
 */
package com.lanronia.common.cache.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.IntStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the jobs of {@link CommonCacheHandler} and {@link CommonCacheManager}
 * through their public calls, each in its own new folder.
 */
public class CommonCacheTest {

    /**
     * JUnit creates a fresh root before each test and deletes it, with every folder made under it,
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after every test, even a failing one, so no manager or property setting leaks into the
     * next test.
     */
    @After
    public void shutdown() {
        CommonCacheManager.shutdownAll();
        // Several tests set this property, and any cache opened later would otherwise take its
        // limit from it.
        System.clearProperty("cm.cache.maxElements");
    }

    /**
     * Each call yields a distinct folder, so caches made in separate calls never share files.
     */
    private String newFolder() throws IOException {
        return tmp.newFolder().getPath();
    }

    private static File file(String folder, String name) {
        return new File(folder, name);
    }

    private static byte[] bytes(String folder, String name) throws IOException {
        return Files.readAllBytes(file(folder, name).toPath());
    }

    /**
     * Flushing before returning puts the entry into the data and index files, so callers can check
     * those files at once.
     */
    private static ICommonCacheHandler writeToDisk(String folder, String name, Object key, Object value) {
        ICommonCacheHandler handler = new CommonCacheHandler(folder, name);
        handler.write(key, value);
        handler.flush();
        return handler;
    }

    @Test
    public void writesAndReadsObjects() throws IOException {
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), "objects");
        handler.write("a", "one");
        // Keys and values need not be strings: an Integer key maps to a List value here.
        handler.write(2, Arrays.asList(1, 2, 3));
        assertEquals("one", handler.read("a"));
        assertEquals(Arrays.asList(1, 2, 3), handler.read(2));
        assertNull(handler.read("never"));
    }

    /**
     * Replace only changes keys already stored and returns their old value; for an absent key it
     * returns null and stores nothing.
     */
    @Test
    public void replaceReturnsPreviousAndSkipsMissingKeys() throws IOException {
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), "replace");
        handler.write("k", "old");
        assertEquals("old", handler.replace("k", "new"));
        assertEquals("new", handler.read("k"));
        assertNull(handler.replace("missing", "value"));
        assertNull(handler.read("missing"));
    }

    @Test
    public void removeReportsWhetherKeyWasStored() throws IOException {
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), "remove");
        handler.write("k", "v");
        assertTrue(handler.remove("k"));
        assertFalse(handler.remove("k"));
        assertNull(handler.read("k"));
    }

    @Test
    public void listsAndCountsKeys() throws IOException {
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), "keys");
        handler.write("a", 1);
        handler.write("b", 2);
        handler.write("c", 3);
        assertEquals(new HashSet<Object>(Arrays.asList("a", "b", "c")), new HashSet<Object>(handler.getKeys()));
        assertEquals(3, handler.getSize());
    }

    @Test
    public void persistsAcrossManagerShutdown() throws IOException {
        String folder = newFolder();
        ICommonCacheHandler handler = new CommonCacheHandler(folder, "persist");
        handler.write("a", "one");
        handler.write("b", "two");
        handler.flush();
        // Shutting down this folder's manager alone must leave both files behind, and a new
        // handler on the same folder and name must read the entries back.
        CommonCacheManager.shutdownManager(folder);
        assertTrue(file(folder, "persist.data").isFile());
        assertTrue(file(folder, "persist.index").isFile());

        ICommonCacheHandler reopened = new CommonCacheHandler(folder, "persist");
        assertEquals("one", reopened.read("a"));
        assertEquals("two", reopened.read("b"));
        assertEquals(2, reopened.getSize());
    }

    /**
     * The limit comes from the constructor argument first, then from the property, then from the
     * default; null as the third argument of getCache supplies no limit.
     */
    @Test
    public void memoryLimitComesFromArgumentPropertyOrDefault() throws IOException {
        String folder = newFolder();
        ICommonCacheHandler handler = new CommonCacheHandler(folder, "limited", 2);
        assertEquals(2, CommonCacheManager.getCache(folder, "limited", null).getCacheConfiguration().getMaxElementsInMemory());
        // Five entries against a limit of two: all five must still read back, so entries past the
        // in-memory limit are not lost.
        for (int i = 0; i < 5; ++i) {
            handler.write(i, "value" + i);
        }
        for (int i = 0; i < 5; ++i) {
            assertEquals("value" + i, handler.read(i));
        }

        System.setProperty("cm.cache.maxElements", "7");
        assertEquals(7, CommonCacheManager.getCache(folder, "fromProperty", null).getCacheConfiguration().getMaxElementsInMemory());
        // A value that does not parse as a number falls back to the default rather than failing.
        System.setProperty("cm.cache.maxElements", "many");
        assertEquals(CommonCacheManager.DEFAULT_MAX_ELEMENTS_IN_MEMORY,
                CommonCacheManager.getCache(folder, "notANumber", null).getCacheConfiguration().getMaxElementsInMemory());
        System.clearProperty("cm.cache.maxElements");
        assertEquals(CommonCacheManager.DEFAULT_MAX_ELEMENTS_IN_MEMORY,
                CommonCacheManager.getCache(folder, "absent", null).getCacheConfiguration().getMaxElementsInMemory());
    }

    @Test
    public void generatesTemporaryCacheName() throws IOException {
        // The cast selects the constructor whose second parameter is an Integer, so no cache name
        // is passed and one is generated.
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), (Integer) null);
        assertTrue(handler.getCacheName().startsWith("tempCache"));
        handler.write("k", "v");
        assertEquals("v", handler.read("k"));

        String folder = newFolder();
        // Forty handlers built in parallel on one folder must get forty different names, so name
        // generation must hold up under concurrent calls.
        assertEquals(40, IntStream.range(0, 40).parallel()
                .mapToObj(i -> new CommonCacheHandler(folder, (Integer) null).getCacheName()).distinct().count());
    }

    /**
     * The four-argument constructor opens the cache from the original folder but keeps all writes
     * in the safe folder.
     */
    @Test
    public void safeCopyLeavesOriginalAsItWas() throws IOException {
        String original = newFolder();
        String safe = newFolder();
        writeToDisk(original, "shared", "old", "entry");
        // The byte snapshots are taken with every manager shut down, so only the copy's later
        // writes could change those files.
        CommonCacheManager.shutdownAll();
        byte[] data = bytes(original, "shared.data");
        byte[] index = bytes(original, "shared.index");

        ICommonCacheHandler copy = new CommonCacheHandler(original, safe, "shared", null);
        assertEquals(safe, copy.getSafeDiskStorePath());
        assertEquals("entry", copy.read("old"));
        copy.write("new", "entry");
        copy.flush();
        // A second handler on the same pair of folders sees the new entry, so the copy's writes
        // persisted in the safe folder.
        assertEquals("entry", new CommonCacheHandler(original, safe, "shared", null).read("new"));
        // The original files must match the snapshots byte for byte after the copy has been
        // written to and flushed.
        assertArrayEquals(data, bytes(original, "shared.data"));
        assertArrayEquals(index, bytes(original, "shared.index"));

        String empty = newFolder();
        // When the original folder holds no such cache, the reported safe path is the original
        // folder itself.
        assertEquals(empty, new CommonCacheHandler(empty, safe, "none", null).getSafeDiskStorePath());
    }

    @Test
    public void deleteRemovesCacheFiles() throws IOException {
        String folder = newFolder();
        // Deleting through a handler and deleting by folder and name must each remove both files.
        ICommonCacheHandler handler = writeToDisk(folder, "byHandler", "k", "v");
        assertTrue(file(folder, "byHandler.data").isFile());
        handler.delete();
        assertFalse(file(folder, "byHandler.data").exists());
        assertFalse(file(folder, "byHandler.index").exists());

        writeToDisk(folder, "byName", "k", "v");
        CommonCacheManager.deleteCache(folder, "byName");
        assertFalse(file(folder, "byName.data").exists());
        assertFalse(file(folder, "byName.index").exists());
    }

    @Test
    public void deleteCachesRemovesEveryCacheOfFolder() throws IOException {
        String folder = newFolder();
        writeToDisk(folder, "first", "k", "first");
        writeToDisk(folder, "second", "k", "second");
        CommonCacheManager.deleteCaches(folder);
        for (String name : new String[] { "first", "second" }) {
            assertFalse(file(folder, name + ".data").exists());
            assertFalse(file(folder, name + ".index").exists());
            // Reopening each name after deleteCaches finds no entry, so the old data is gone as
            // well as the files.
            assertNull(new CommonCacheHandler(folder, name).read("k"));
        }
    }

    @Test
    public void disposeKeepsEntries() throws IOException {
        ICommonCacheHandler handler = new CommonCacheHandler(newFolder(), "disposed");
        handler.write("k", "v");
        // Dispose must not discard entries: the same handler still reads the value afterwards.
        handler.dispose();
        assertEquals("v", handler.read("k"));
    }

    @Test
    public void copyCacheCopiesBothFilesOrReportsMissingOriginal() throws IOException {
        String from = newFolder();
        String to = newFolder();
        writeToDisk(from, "source", "k", "v");
        // Both files are copied under the new name with identical bytes, and the call returns
        // true; for a source name with no files it returns false.
        assertTrue(CommonCacheManager.copyCache(from, to, "source", "target", false));
        assertArrayEquals(bytes(from, "source.data"), bytes(to, "target.data"));
        assertArrayEquals(bytes(from, "source.index"), bytes(to, "target.index"));

        assertFalse(CommonCacheManager.copyCache(from, to, "absent", "other", false));
    }

    @Test
    public void logsRunningMessageAndActiveManagers() throws IOException {
        Logger log = Logger.getLogger(CommonCacheManager.class);
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        // The original level is saved so the finally block can restore it along with removing the
        // appender, leaving later tests' logging as it was.
        Level level = log.getLevel();
        String folder = newFolder();
        log.addAppender(appender);
        log.setLevel(Level.DEBUG);
        try {
            // Setting the property here makes the running message report 5 as the limit.
            System.setProperty("cm.cache.maxElements", "5");
            new CommonCacheHandler(folder, "logged");
        } finally {
            log.removeAppender(appender);
            log.setLevel(level);
        }
        String text = out.toString();
        assertTrue(text, text.contains("Running with 5 elements in memory"));
        assertTrue(text, text.contains("Active cache managers"));
        // The list of active managers shows each folder followed by its cache names on new lines,
        // indented by a tab.
        assertTrue(text, text.contains(folder + "\n\tlogged"));
        // No word wrapped in exclamation marks, such as "!abc!", may appear; "(?s)" lets ".*"
        // match across the line breaks of the log.
        assertFalse(text, text.matches("(?s).*!\\w+!.*"));
    }
}
