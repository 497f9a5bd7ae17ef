/*
 * Checks that a node entry with no port does not set up a Redis client, and that CacheHelper then
 * returns failure values instead of throwing.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;

/** A node without a port is refused; the client stays null and calls return their failure value. */
public class MalformedNodeTest {

    static {
        // Set before the context is built; "localhost" has no ":port", so no client is created.
        System.setProperty("spring.redis.cluster.nodes", "localhost");
    }

    @Test
    public void nodeWithoutPortLeavesNoClient() {
        CacheHelper cacheHelper = RedisTestConfig.bean(CacheHelper.class);
        assertNull(RedisUtil.getRedisClient());
        // With no client, save gives false, get gives null and exists gives false.
        assertFalse(cacheHelper.save("malformed", "v"));
        assertNull(cacheHelper.get(String.class, "malformed"));
        assertFalse(cacheHelper.exists("malformed"));
    }
}
