/*
 * Checks cluster mode. Listing three nodes in spring.redis.cluster.nodes makes RedisUtil choose
 * RedisClusterClient over the local cluster on ports 7000 to 7002. The test writes twenty keys
 * that fall in different slots, reads one back, checks that the dbSize summed over all nodes grows
 * by exactly twenty, and then deletes everything it wrote.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;

/** Three nodes in spring.redis.cluster.nodes give cluster mode over the local cluster. */
public class ClusterModeTest {

    static {
        // The static block runs before the static field below, so the property is set before this
        // class asks for a bean. It takes effect only if no earlier class in the JVM has already
        // built the shared context.
        System.setProperty("spring.redis.cluster.nodes", "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002");
    }

    private static final CacheHelper cacheHelper = RedisTestConfig.bean(CacheHelper.class);

    @Test
    public void keysOfEverySlotAreSavedReadCountedAndDeleted() {
        assertTrue(RedisUtil.getRedisClient() instanceof RedisClusterClient);
        Map<String, Object> values = new HashMap<String, Object>();
        String[] keys = new String[20];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "cluster:" + i;
            values.put(keys[i], i);
        }
        // Keys left from an earlier run are removed first, so the dbSize difference below counts
        // only this run's keys.
        cacheHelper.bulkDel(keys);
        cacheHelper.bulkDel("cluster:counter");
        long before = RedisUtil.getRedisClient().dbSize();
        assertTrue(RedisUtil.bulkSave(values));
        assertEquals(Integer.valueOf(7), cacheHelper.get(Integer.class, "cluster:7"));
        // For example, 100 keys before and 20 new ones gives 120; any other writer to the cluster
        // during the test would break this count.
        assertEquals(before + keys.length, RedisUtil.getRedisClient().dbSize().longValue());

        assertTrue(cacheHelper.save("cluster:saved", "v", 60));
        assertEquals("v", cacheHelper.get(String.class, "cluster:saved"));
        // The counter was deleted above, so incr starts from a missing key and returns 1.
        assertEquals(Long.valueOf(1), cacheHelper.incr("cluster:counter"));
        assertTrue(cacheHelper.del(new String[] {"cluster:saved", "cluster:counter"}));
        assertTrue(cacheHelper.bulkDel(keys));
        assertFalse(cacheHelper.exists("cluster:7"));
        assertNull(cacheHelper.get(String.class, "cluster:saved"));
    }
}
