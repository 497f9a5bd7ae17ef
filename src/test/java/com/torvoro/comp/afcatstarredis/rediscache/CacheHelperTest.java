/*
 * Checks CacheHelper against the local single server using beans from the shared test context. The
 * tests cover grouped keys stored as "group:key", cache-aside reads that run a loader only on a
 * miss, compressed values, and search and delete by key substring. Each test first deletes every
 * key containing "chtest", so values left by an earlier run cannot satisfy a check.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;

import redis.clients.util.SafeEncoder;

/** Grouped cache, cache-aside reads, compressed values and key search through the Spring-wired CacheHelper, in single mode. */
public class CacheHelperTest {

    /**
     * Fetched when the class loads, from the context that is shared by the whole JVM.
     */
    private static final CacheHelper cacheHelper = RedisTestConfig.bean(CacheHelper.class);
    private static final RedisConnection connection = RedisTestConfig.bean(RedisConnection.class);

    @Before
    public void clean() {
        // delKeys matches by substring, as keysFindAndDeleteBySubstring shows, so this removes
        // every key whose name contains "chtest".
        cacheHelper.delKeys("chtest");
    }

    @Test
    public void groupedCallsUseGroupColonKey() {
        assertTrue(cacheHelper.save("chtest", "a", "first"));
        assertTrue(cacheHelper.save("chtest", "b", "second"));
        // The grouped save wrote the plain key "chtest:a", which RedisUtil reads directly.
        assertEquals("first", RedisUtil.get("chtest:a"));
        assertEquals("second", cacheHelper.get(String.class, "chtest", "b"));
        // With one argument, exists looks up the key "b" itself, not "chtest:b", so the answer is
        // false.
        assertFalse(cacheHelper.exists("b"));
        assertTrue(cacheHelper.exists("chtest", "b"));
        assertTrue(cacheHelper.expire("chtest", "b", 60));
        // The raw key is read through the Spring connection so that the TTL set by the grouped
        // expire is seen directly.
        assertTrue(connection.ttl(SafeEncoder.encode("chtest:b")) > 0);
        assertTrue(cacheHelper.del("chtest", "a"));
        assertFalse(cacheHelper.exists("chtest", "a"));

        // A concrete ArrayList is stored so the decompressing read can be given ArrayList.class.
        assertTrue(cacheHelper.saveWithCompress("chtest", "zip", new ArrayList<String>(Arrays.asList("x", "y"))));
        assertEquals(Arrays.asList("x", "y"), cacheHelper.getWithDecompress("chtest", "zip", ArrayList.class));
    }

    @Test
    public void cacheAsideLoadsAMissOnceAndStoresNoNull() {
        AtomicInteger loads = new AtomicInteger();
        // Each load returns "loaded" plus a running count, so the text shows how many times the
        // loader has run.
        ICacheCallBack<String> loader = () -> "loaded" + loads.incrementAndGet();
        assertEquals("loaded1", cacheHelper.get(String.class, "chtest:aside", 100, loader));
        // The second read finds "loaded1" already stored, so the loader does not run and the count
        // stays at 1.
        assertEquals("loaded1", cacheHelper.get(String.class, "chtest:aside", 100, loader));
        assertEquals(1, loads.get());
        assertTrue(connection.ttl(SafeEncoder.encode("chtest:aside")) > 0);

        // The grouped form stores under "chtest:grouped", so the plain grouped get on the next
        // line finds it. The count reaches 2 because this is a new key.
        assertEquals("loaded2", cacheHelper.get(String.class, "chtest", "grouped", 100, loader));
        assertEquals("loaded2", cacheHelper.get(String.class, "chtest", "grouped"));

        // A loader that returns null gives null, and no key is written.
        assertNull(cacheHelper.get(String.class, "chtest:none", () -> null));
        assertFalse(cacheHelper.exists("chtest:none"));
    }

    @Test
    public void compressedValueReadsBackOnlyDecompressed() {
        // 1000 copies of a 14-character phrase make 14000 characters of highly repetitive text.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            big.append("repeated text ");
        }
        assertTrue(cacheHelper.saveWithCompress("chtest:big", big.toString()));
        // The stored value must be under 1400 bytes, a tenth of 14000, which a plain serialized
        // copy of the string could not be.
        assertTrue(connection.get(SafeEncoder.encode("chtest:big")).length < big.length() / 10);
        assertEquals(big.toString(), cacheHelper.getWithDecompress("chtest:big", String.class));
        // A key that does not exist decompresses to null rather than throwing.
        assertNull(cacheHelper.getWithDecompress("chtest:missing", String.class));
    }

    @Test
    public void keysFindAndDeleteBySubstring() {
        cacheHelper.save("chtest:k1", 1);
        cacheHelper.save("chtest:k2", 2);
        cacheHelper.save("chtest:other", 3);
        // keys returns names in no set order, so the array is sorted before comparing.
        String[] found = cacheHelper.keys("chtest:k");
        Arrays.sort(found);
        assertArrayEquals(new String[] {"chtest:k1", "chtest:k2"}, found);
        assertTrue(cacheHelper.delKeys("chtest:k"));
        // After the delete, only "chtest:other" still contains "chtest".
        assertArrayEquals(new String[] {"chtest:other"}, cacheHelper.keys("chtest"));
    }
}
