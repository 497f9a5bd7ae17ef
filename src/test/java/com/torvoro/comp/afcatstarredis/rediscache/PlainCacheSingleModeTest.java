/*
 * Checks the plain key cache in single mode, where the default setting gives one node and
 * RedisSingleClient is chosen. The tests cover save, read, TTL, exists, delete, incr and bulk
 * operations through both CacheHelper and the static RedisUtil. Each test first deletes every key
 * containing "plain:".
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;

import redis.clients.util.SafeEncoder;

/** The default setting's one node gives single mode, and the plain cache works. */
public class PlainCacheSingleModeTest {

    private static final CacheHelper cacheHelper = RedisTestConfig.bean(CacheHelper.class);
    private static final RedisConnection connection = RedisTestConfig.bean(RedisConnection.class);

    @Before
    public void clean() {
        // Substring delete, so any key containing "plain:" from an earlier run is removed.
        cacheHelper.delKeys("plain:");
    }

    @Test
    public void cacheHelperSavesReadsExpiresAndDeletes() {
        // The shared context is single mode only if no earlier class in the JVM set
        // spring.redis.cluster.nodes.
        assertTrue(RedisUtil.getRedisClient() instanceof RedisSingleClient);
        assertTrue(cacheHelper.save("plain:a", "alpha"));
        // The third argument is a TTL in seconds, which the ttl check below sees as positive.
        assertTrue(cacheHelper.save("plain:b", 42, 100));
        assertEquals("alpha", cacheHelper.get(String.class, "plain:a"));
        assertEquals(Integer.valueOf(42), cacheHelper.get(Integer.class, "plain:b"));
        // Redis answers -1 for a key that exists with no expiry, so save without a TTL left the
        // key permanent.
        assertEquals(-1L, (long) connection.ttl(SafeEncoder.encode("plain:a")));
        assertTrue(connection.ttl(SafeEncoder.encode("plain:b")) > 0);

        assertTrue(cacheHelper.expire("plain:a", 50));
        // expire added a TTL to the key that had none.
        assertTrue(connection.ttl(SafeEncoder.encode("plain:a")) > 0);
        assertTrue(cacheHelper.exists("plain:a"));
        assertTrue(cacheHelper.del("plain:a"));
        assertFalse(cacheHelper.exists("plain:a"));
        assertNull(cacheHelper.get(String.class, "plain:a"));

        cacheHelper.save("plain:c", "gamma");
        // One array call removes both keys.
        assertTrue(cacheHelper.del(new String[] {"plain:b", "plain:c"}));
        assertFalse(cacheHelper.exists("plain:b") || cacheHelper.exists("plain:c"));

        // incr on a missing key counts from 0, so it gives 1 and then 2.
        assertEquals(Long.valueOf(1), cacheHelper.incr("plain:counter"));
        assertEquals(Long.valueOf(2), cacheHelper.incr("plain:counter"));
        // bulkDel with one key also works, and it removes the counter so the next run starts again
        // at 1.
        assertTrue(cacheHelper.bulkDel("plain:counter"));
        assertFalse(cacheHelper.exists("plain:counter"));
    }

    @Test
    public void redisUtilSavesReadsInBulkAndDeletes() {
        assertTrue(RedisUtil.save("plain:a", "one"));
        assertEquals("one", RedisUtil.get("plain:a"));
        assertTrue(RedisUtil.expire("plain:a", 30));
        assertTrue(RedisUtil.del("plain:a"));
        assertFalse(RedisUtil.exists("plain:a"));

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("plain:bulk1", "x");
        // A Long is stored, so the typed get below reads it back as a Long.
        values.put("plain:bulk2", 7L);
        assertTrue(RedisUtil.bulkSave(values));
        assertEquals(7L, RedisUtil.get(Long.class, "plain:bulk2").longValue());
        assertEquals("x", RedisUtil.get("plain:bulk1"));
        assertTrue(RedisUtil.bulkDel("plain:bulk1", "plain:bulk2"));
        // No key containing "plain:bulk" is left, so both bulk deletes took effect.
        assertArrayEquals(new String[0], cacheHelper.keys("plain:bulk"));
    }
}
