/*
 * Serves IRedisClient in cluster mode by forwarding every key command to one JedisCluster, which
 * sends each key to the node owning its slot. Only dbSize does work of its own: it visits every
 * node's pool, because a single DBSIZE reply covers one node. getClusterNodes hands out the
 * cluster's own node map, so code that scans nodes uses the same pools that dbSize borrows from.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * 集群模式：把每个调用交给RedisUtil传入的JedisCluster。
 */
class RedisClusterClient implements IRedisClient {

    /**
     * The caller creates this cluster and passes it in; this class only uses it and never closes
     * it.
     */
    private final JedisCluster jedisCluster;

    RedisClusterClient(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    /**
     * DBSIZE answers for one node only, so the keys of every node are added up.
     */
    @Override
    public Long dbSize() {
        // Each node's reply is unboxed and added to a primitive total. For example, nodes holding
        // 5, 7 and 0 keys give 12.
        long size = 0;
        for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
            // try-with-resources hands the borrowed connection back to its pool even when DBSIZE
            // throws, so repeated calls cannot drain a node's pool.
            try (Jedis jedis = pool.getResource()) {
                size += jedis.dbSize();
            }
        }
        // With an empty node map the loop never runs and the result is 0.
        return size;
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return jedisCluster.set(key, value);
    }

    @Override
    public byte[] get(byte[] key) {
        return jedisCluster.get(key);
    }

    @Override
    public Long expire(byte[] key, int seconds) {
        return jedisCluster.expire(key, seconds);
    }

    @Override
    public Long del(byte[] key) {
        return jedisCluster.del(key);
    }

    @Override
    public Boolean exists(byte[] key) {
        return jedisCluster.exists(key);
    }

    @Override
    public Long incr(String key) {
        return jedisCluster.incr(key);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        // Every write below passes its arguments through unchanged, so the reply is the Redis
        // reply for that command, for example the number of new fields for hset.
        return jedisCluster.hset(key, field, value);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedisCluster.hsetnx(key, field, value);
    }

    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return jedisCluster.hmset(key, hash);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedisCluster.hget(key, field);
    }

    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        return jedisCluster.hmget(key, fields);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return jedisCluster.hgetAll(key);
    }

    @Override
    public Collection<byte[]> hvals(byte[] key) {
        return jedisCluster.hvals(key);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        return jedisCluster.hkeys(key);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedisCluster.hlen(key);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedisCluster.hexists(key, field);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        // The varargs array goes to one HDEL, so all fields of the key are removed by a single
        // command.
        return jedisCluster.hdel(key, fields);
    }

    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers) {
        return jedisCluster.zadd(key, scoreMembers);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
        // min and max are strings, so Redis score syntax such as "-inf" or "(5" passes through as
        // is; offset and count become the LIMIT of the command.
        return jedisCluster.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        // The arguments are max then min, the order Redis uses for the reverse range; swapping
        // them gives an empty result, not an error.
        return jedisCluster.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Long zcard(String key) {
        return jedisCluster.zcard(key);
    }

    @Override
    public Long zcount(String key, String min, String max) {
        return jedisCluster.zcount(key, min, max);
    }

    @Override
    public Long zrem(String key, String... members) {
        return jedisCluster.zrem(key, members);
    }

    @Override
    public Map<String, JedisPool> getClusterNodes() {
        // The map comes straight from JedisCluster, with no copy, so its pools are the live ones
        // of the cluster.
        return jedisCluster.getClusterNodes();
    }
}
