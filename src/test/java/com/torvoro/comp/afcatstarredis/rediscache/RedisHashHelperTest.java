/*
 * Checks RedisHashHelper over the local single server. Plain hashes are stored under "HASH:" plus
 * the upper-cased name, compressed hashes are read back decompressed, and callback reads fill a
 * missing hash or field. Index hashes keep each Product in a hash keyed by its id, plus one sorted
 * set per numeric index column found through RedisSortSetHelper. They are paged, added to, deleted
 * from and guarded against misuse. Every test first deletes the hashes "hhtest", "hhzip" and the
 * index set "product".
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;

import com.torvoro.comp.afcatstarredis.RedisTestConfig;
import com.torvoro.comp.afcatstarredis.constant.SortType;

import redis.clients.util.SafeEncoder;

/** Compressed, plain and indexed hashes through the Spring-wired RedisHashHelper, in single mode. */
public class RedisHashHelperTest {

    /**
     * Serializable so it can be stored as a hash value. id is the hash field, price, created and
     * rank are numeric index columns, and name is text, which initIndexHashSet refuses as an
     * index.
     */
    public static class Product implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private Integer price;
        private Date created;
        private Double rank;
        private String name;

        /**
         * created is given in milliseconds and wrapped in a Date.
         */
        Product(long id, int price, long created, double rank, String name) {
            this.id = id;
            this.price = price;
            this.created = new Date(created);
            this.rank = rank;
            this.name = name;
        }
    }

    private static final RedisHashHelper hashHelper = RedisTestConfig.bean(RedisHashHelper.class);
    private static final RedisSortSetHelper sortHelper = RedisTestConfig.bean(RedisSortSetHelper.class);
    private static final RedisConnection connection = RedisTestConfig.bean(RedisConnection.class);

    @Before
    public void clean() {
        hashHelper.delHashSet("hhtest");
        hashHelper.delHashSet("hhzip");
        hashHelper.delIndexHashSet("product");
    }

    /**
     * Reduces a page of products to their names, so the order can be compared directly.
     */
    private static List<String> names(List<Product> products) {
        List<String> names = new ArrayList<String>();
        for (Product product : products) {
            names.add(product.name);
        }
        return names;
    }

    @Test
    public void hashFieldsAreWrittenReadCountedAndDeleted() {
        assertTrue(hashHelper.addHash("hhtest", "a", "A"));
        assertTrue(hashHelper.addHashNX("hhtest", "b", "B"));
        // NX writes only when the field is absent; "b" exists, so this gives false and the value
        // stays "B".
        assertFalse(hashHelper.addHashNX("hhtest", "b", "other"));
        Map<String, String> more = new HashMap<String, String>();
        more.put("c", "C");
        more.put("d", "D");
        assertTrue(hashHelper.addHashSet("hhtest", more, 100));
        // The raw key "HASH:HHTEST" carries the TTL of 100 seconds set by addHashSet.
        assertTrue(connection.ttl(SafeEncoder.encode("HASH:HHTEST")) > 0);

        assertEquals("B", hashHelper.getHash(String.class, "hhtest", "b"));
        assertEquals("A", hashHelper.getHash("hhtest", "a"));
        // Values come back in the order the fields were asked for, with null for the missing field
        // "x".
        assertEquals(Arrays.asList("A", null, "C"), hashHelper.getHashSet(String.class, "hhtest", "a", "x", "c"));
        Map<String, String> picked = hashHelper.getHashMapSet(String.class, "hhtest", "d", "x");
        assertEquals("D", picked.get("d"));
        // The map form also keeps a field that is missing, mapped to null.
        assertTrue(picked.containsKey("x") && picked.get("x") == null);
        List<String> values = hashHelper.getAllValues(String.class, "hhtest");
        // The values come back in no set order, so they are sorted before comparing.
        Collections.sort(values);
        assertEquals(Arrays.asList("A", "B", "C", "D"), values);
        assertEquals(4, hashHelper.getAllHashSet(String.class, "hhtest").size());
        // RedisUtil takes the full stored key, not the short name the helper takes.
        assertEquals(4, RedisUtil.getAllHash("HASH:HHTEST").size());
        List<String> keys = hashHelper.getAllKeys("hhtest");
        Collections.sort(keys);
        assertEquals(Arrays.asList("a", "b", "c", "d"), keys);
        assertEquals(Long.valueOf(4), hashHelper.getHashSetCount("hhtest"));

        assertTrue(hashHelper.existHashSet("hhtest"));
        assertTrue(hashHelper.existHashKey("hhtest", "a"));
        assertFalse(hashHelper.existHashKey("hhtest", "x"));
        assertTrue(hashHelper.expireHashSet("hhtest", 50));
        // keys returns the full stored key name for the short name.
        assertArrayEquals(new String[] {"HASH:HHTEST"}, hashHelper.keys("hhtest"));

        assertTrue(hashHelper.delHash("hhtest", "a"));
        // The field is already gone, so a second delete gives false.
        assertFalse(hashHelper.delHash("hhtest", "a"));
        assertTrue(RedisUtil.delHashSet("HASH:HHTEST", "b"));
        // Four fields minus "a" and "b" leaves 2.
        assertEquals(Long.valueOf(2), hashHelper.getHashSetCount("hhtest"));
        assertTrue(hashHelper.delHashSet("hhtest"));
        assertFalse(hashHelper.existHashSet("hhtest"));
    }

    @Test
    public void callbacksLoadMissesIntoTheHash() {
        // The field is missing, so the callback's value is returned and stored.
        assertEquals("loaded", hashHelper.getHash(String.class, "hhtest", "f", () -> "loaded"));
        // The field now exists, so the stored "loaded" is returned and this callback's value is
        // not used.
        assertEquals("loaded", hashHelper.getHash(String.class, "hhtest", "f", () -> "not called"));

        Map<String, String> loaded = new HashMap<String, String>();
        loaded.put("g", "G");
        loaded.put("h", "H");
        hashHelper.delHashSet("hhtest");
        // The hash is gone, so the loaded map is stored whole and its two values are returned.
        assertEquals(2, hashHelper.getAllValues(String.class, "hhtest", () -> loaded).size());
        assertEquals(loaded, hashHelper.getAllHashSet(String.class, "hhtest"));
        hashHelper.delHashSet("hhtest");
        assertEquals(loaded, hashHelper.getAllHashSet(String.class, "hhtest", () -> loaded));
        // The loaded map was stored field by field, so one field reads back on its own.
        assertEquals("G", hashHelper.getHash(String.class, "hhtest", "g"));
    }

    @Test
    public void compressedHashFieldsReadBackDecompressed() {
        // One field is written on its own and two more as a map; all three are compressed.
        assertTrue(hashHelper.addHashWithCompress("hhzip", "one", "first"));
        Map<String, String> more = new HashMap<String, String>();
        more.put("two", "second");
        more.put("three", "third");
        assertTrue(hashHelper.addHashSetWithCompress("hhzip", more));
        assertEquals("second", hashHelper.getHashWithDecompress("hhzip", "two", String.class));
        Map<String, String> all = hashHelper.getAllHashWithDecompress("hhzip");
        more.put("one", "first");
        // The decompressing read of the whole hash returns all three fields with their plain
        // values.
        assertEquals(more, all);
    }

    @Test
    public void indexHashPagesByEveryIndexColumnAndDeletesFromEach() throws Exception {
        // p1 has price 30, created 3000 and rank 0.2; p2 has 10, 1000 and 0.3; p3 has 20, 2000 and
        // 0.1.
        List<Product> products = Arrays.asList(new Product(1, 30, 3000, 0.2, "p1"),
                new Product(2, 10, 1000, 0.3, "p2"), new Product(3, 20, 2000, 0.1, "p3"));
        // The first column, "id", becomes the hash field, and the others each get a sorted set.
        assertTrue(hashHelper.initIndexHashSet("product", products, "id", "price", "created", "rank"));

        // Price ascending gives p2 (10), p3 (20), p1 (30); page 1 of size 2 is p2 and p3, so pages
        // count from 1.
        assertEquals(Arrays.asList("p2", "p3"),
                names(hashHelper.getIndexHashSet(Product.class, "product", "price", 1, 2, SortType.AESC)));
        // Created descending gives p1, p3, p2; page 2 of size 2 holds only p2.
        assertEquals(Arrays.asList("p2"),
                names(hashHelper.getIndexHashSet(Product.class, "product", "created", 2, 2, SortType.DESC)));
        // Rank descending gives p2 (0.3), p1 (0.2), p3 (0.1).
        assertEquals(Arrays.asList("p2", "p1", "p3"),
                names(hashHelper.getIndexHashSet(Product.class, "product", "rank", 1, 10, SortType.DESC)));

        assertTrue(hashHelper.addIndexHash("product", new Product(4, 5, 500, 0.9, "p4")));
        assertTrue(hashHelper.addIndexHashSet("product", Arrays.asList(new Product(5, 40, 4000, 0.0, "p5"))));
        // The id 4 is looked up as the string field "4".
        assertEquals("p4", hashHelper.getIndexHash(Product.class, "product", "4").name);
        assertEquals(Long.valueOf(5), hashHelper.getIndexHashSetCount("product"));
        // Rank ascending over all five gives p5 (0.0), p3 (0.1), p1 (0.2), p2 (0.3), p4 (0.9).
        assertEquals(Arrays.asList("p5", "p3", "p1", "p2", "p4"),
                names(hashHelper.getIndexHashSet(Product.class, "product", "rank", 1, 10, SortType.AESC)));

        assertTrue(hashHelper.delIndexHash("product", "4"));
        assertNull(hashHelper.getIndexHash(Product.class, "product", "4"));
        for (String column : new String[] {"price", "created", "rank"}) {
            // Deleting id 4 removes it from every index sorted set, so each one drops from 5 to 4.
            assertEquals(Long.valueOf(4), RedisUtil.getSortSetCount(sortHelper.generateKey("product", column, true)));
        }

        assertTrue(hashHelper.delIndexHashSet("product"));
        // The delete removes both the hash and the index sorted sets; "PRODUCT:SORTSET:rank" is
        // one of the latter.
        assertTrue(hashHelper.keys("product").length == 0 && !RedisUtil.exists("PRODUCT:SORTSET:rank"));
        // Once everything is deleted, a new init with fewer index columns succeeds.
        assertTrue(hashHelper.initIndexHashSet("product", products, "id", "price"));
    }

    @Test
    public void indexHashRefusesMisuse() throws Exception {
        List<Product> products = Arrays.asList(new Product(1, 30, 3000, 0.2, "p1"));
        try {
            // Adding before any init throws, and no "PRODUCT:HASH" is created.
            hashHelper.addIndexHash("product", products.get(0));
            fail("addIndexHash before initIndexHashSet");
        } catch (Exception expected) {
            assertFalse(RedisUtil.exists("PRODUCT:HASH"));
        }
        try {
            // A text column as an index is refused with an exception before anything is stored.
            hashHelper.initIndexHashSet("product", products, "id", "name");
            fail("an index column of text");
        } catch (Exception expected) {
            assertFalse(RedisUtil.exists("PRODUCT:HASH"));
        }
        // Clears what the failed calls might have left, so the init below starts from nothing.
        hashHelper.delIndexHashSet("product");
        hashHelper.initIndexHashSet("product", products, "id", "price");
        try {
            // A second init over an existing set throws, and the one stored product stays.
            hashHelper.initIndexHashSet("product", products, "id", "price");
            fail("a second initIndexHashSet");
        } catch (Exception expected) {
            assertEquals(Long.valueOf(1), hashHelper.getIndexHashSetCount("product"));
        }
    }
}
