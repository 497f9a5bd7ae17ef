/*
 * Exercises the sorted-set helper against Redis through beans from RedisTestConfig, clearing the
 * test's keys before each test. One test fills a plain set with five scored members, then checks
 * counting, paging in both orders, expiry as seen through the raw connection's TTL, removal of
 * members and deletion of the whole set. The other test writes a versioned set three times and
 * checks that a read returns only the members of the latest write.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;
import com.torvoro.comp.afcatstarredis.constant.SortType;

import redis.clients.util.SafeEncoder;

/** Sorted sets and versioned sorted sets through the Spring-wired RedisSortSetHelper, in single mode. */
public class RedisSortSetHelperTest {

    private static final RedisSortSetHelper sortHelper = RedisTestConfig.bean(RedisSortSetHelper.class);
    private static final CacheHelper cacheHelper = RedisTestConfig.bean(CacheHelper.class);
    private static final RedisConnection connection = RedisTestConfig.bean(RedisConnection.class);

    @Before
    public void clean() {
        // Both tests use the name "sstest", and the TTL check below shows the helper stores it
        // under this prefix with the name uppercased, so each test starts without the previous
        // test's members.
        cacheHelper.delKeys("SORTSET:SSTEST");
    }

    @Test
    public void sortSetPagesInBothOrdersCountsExpiresAndDeletes() {
        assertTrue(sortHelper.addSortSet("sstest", "score", 5, "e"));
        Map<String, Double> members = new HashMap<String, Double>();
        for (String member : new String[] {"a", "b", "c", "d"}) {
            // Scores follow the letter: a is 1, b is 2, c is 3 and d is 4, so with e at 5 the set
            // holds five members in alphabetical score order.
            members.put(member, (double) (member.charAt(0) - 'a' + 1));
        }
        sortHelper.addSortSet("sstest", "score", members);
        assertEquals(Long.valueOf(5), sortHelper.getSortSetCount("sstest", "score"));

        // The third and fourth arguments are a 1-based page number and a page size. Ascending
        // order is a to e, so page 1 is a, b and page 2 is c, d.
        assertEquals(Arrays.asList("a", "b"), sortHelper.getSortSet("sstest", "score", 1, 2, SortType.AESC));
        assertEquals(Arrays.asList("c", "d"), sortHelper.getSortSet("sstest", "score", 2, 2, SortType.AESC));
        // Descending order is e, d, c, b, a, so page 2 is c, b, and page 3 is the short last page
        // holding only a.
        assertEquals(Arrays.asList("c", "b"), sortHelper.getSortSet("sstest", "score", 2, 2, SortType.DESC));
        assertEquals(Arrays.asList("a"), sortHelper.getSortSet("sstest", "score", 3, 2, SortType.DESC));

        assertTrue(sortHelper.expireSortSet("sstest", "score", 60));
        // The raw key is the prefix, the uppercased name and the field joined by colons, encoded
        // to bytes for the connection.
        assertTrue(connection.ttl(SafeEncoder.encode("SORTSET:SSTEST:score")) > 0);
        assertTrue(sortHelper.delSortSet("sstest", "score", "a", "e"));
        // Removing a and e leaves b, c, d, and a page size above the count returns them all on
        // page 1.
        assertEquals(Arrays.asList("d", "c", "b"), sortHelper.getSortSet("sstest", "score", 1, 10, SortType.DESC));
        // With no members given, the whole set is deleted, so the count drops to 0.
        assertTrue(sortHelper.delSortSet("sstest", "score"));
        assertEquals(Long.valueOf(0), sortHelper.getSortSetCount("sstest", "score"));
    }

    @Test
    public void versionedWriteReplacesWhatReadersSee() {
        Map<String, Map<String, Double>> first = new HashMap<String, Map<String, Double>>();
        first.put("list", new HashMap<String, Double>());
        first.get("list").put("old1", 1d);
        first.get("list").put("old2", 2d);
        sortHelper.addVersionSortSet("sstest", "rank", first);
        assertEquals(Arrays.asList("old1", "old2"), sortHelper.getVersionSortSet("sstest", "rank", "list", 1, 10, SortType.AESC));

        Map<String, Map<String, Double>> second = new HashMap<String, Map<String, Double>>();
        second.put("list", Collections.singletonMap("new1", 1d));
        sortHelper.addVersionSortSet("sstest", "rank", second);
        // A new map is needed because the singleton map from the previous write cannot be
        // modified.
        second.put("list", new HashMap<String, Double>());
        second.get("list").put("new2", 2d);
        second.get("list").put("new3", 3d);
        sortHelper.addVersionSortSet("sstest", "rank", second);
        // Neither old1, old2 nor new1 appear, because each versioned write replaces what readers
        // see rather than adding to it.
        assertEquals(Arrays.asList("new3", "new2"), sortHelper.getVersionSortSet("sstest", "rank", "list", 1, 10, SortType.DESC));
    }
}
