/*
 * Collects the Redis commands the cache helpers need into one interface, with a single-server and
 * a cluster implementation, so callers never branch on the mode. String and hash commands take
 * byte[] keys and values, while incr and the sorted-set commands take String. The two default bulk
 * methods are built only from set and del. They send one command per key, so keys that live in
 * different cluster slots can be mixed in one call.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import com.torvoro.framework.commons.util.SerializeUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPool;
import redis.clients.util.SafeEncoder;

/**
 * RedisUtil和RedisCache使用的redis命令，单机模式由RedisSingleClient实现，集群模式由RedisClusterClient实现。
 */
public interface IRedisClient {

    /**
     * 所有节点上的key总数
     */
    Long dbSize();

    String set(byte[] key, byte[] value);

    byte[] get(byte[] key);

    Long expire(byte[] key, int seconds);

    Long del(byte[] key);

    Boolean exists(byte[] key);

    Long incr(String key);

    Long hset(byte[] key, byte[] field, byte[] value);

    Long hsetnx(byte[] key, byte[] field, byte[] value);

    String hmset(byte[] key, Map<byte[], byte[]> hash);

    byte[] hget(byte[] key, byte[] field);

    List<byte[]> hmget(byte[] key, byte[]... fields);

    Map<byte[], byte[]> hgetAll(byte[] key);

    Collection<byte[]> hvals(byte[] key);

    Set<byte[]> hkeys(byte[] key);

    Long hlen(byte[] key);

    Boolean hexists(byte[] key, byte[] field);

    Long hdel(byte[] key, byte[]... fields);

    Long zadd(String key, Map<String, Double> scoreMembers);

    Set<String> zrangeByScore(String key, String min, String max, int offset, int count);

    Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count);

    Long zcard(String key);

    Long zcount(String key, String min, String max);

    Long zrem(String key, String... members);

    /**
     * 每个节点一个连接池，key为host:port
     */
    Map<String, JedisPool> getClusterNodes();

    /**
     * 逐个key序列化后保存，各key可能位于不同的slot
     *
     * @param keyValues 要存的对象
     * @return 是否存储成功
     */
    default boolean bulkSave(Map<String, Object> keyValues) {
        // Each entry is serialized and written by its own set. If one set throws, the loop stops
        // there and the entries already written stay in Redis.
        for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
            set(SafeEncoder.encode(entry.getKey()), SerializeUtils.serialize(entry.getValue()));
        }
        // The replies of set are not checked, so true only means the loop finished; an empty map
        // writes nothing and still gives true.
        return true;
    }

    /**
     * 逐个key删除，各key可能位于不同的slot
     *
     * @param keys 要删除的keys
     * @return 是否删除成功
     */
    default boolean bulkDel(String... keys) {
        // del answers 0 for a key that does not exist, and that count is ignored, so missing keys
        // still give true.
        for (String key : keys) {
            del(SafeEncoder.encode(key));
        }
        return true;
    }
}
