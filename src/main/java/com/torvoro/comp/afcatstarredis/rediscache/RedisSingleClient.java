/*
 * Serves IRedisClient in single mode by forwarding every command to one Jedis connection, which
 * all callers share. The constructor also builds a one-entry map from "host:port" to a new
 * JedisPool for the same server. With that map, code that walks getClusterNodes can treat the
 * server like a cluster with one node. dbSize needs no summing here, because there is only one
 * server to ask.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 单机模式：把每个调用交给RedisUtil传入的同一个Jedis连接。
 */
class RedisSingleClient implements IRedisClient {

    /**
     * Every command goes through this one connection, which the caller supplies; nothing in this
     * class closes it.
     */
    private final Jedis jedis;

    /**
     * One pool on the same host and port, so RedisCache.clear can scan this server as a node.
     */
    private final Map<String, JedisPool> clusterNodes;

    RedisSingleClient(Jedis jedis) {
        this.jedis = jedis;
        // Host and port are read from the connection that was passed in, so the extra pool below
        // reaches the same server.
        String host = jedis.getClient().getHost();
        int port = jedis.getClient().getPort();
        this.clusterNodes = Collections.singletonMap(host + ":" + port, new JedisPool(host, port));
    }

    @Override
    public Long dbSize() {
        // The count covers only the database that this connection has selected on the one server.
        return jedis.dbSize();
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return jedis.set(key, value);
    }

    @Override
    public byte[] get(byte[] key) {
        return jedis.get(key);
    }

    @Override
    public Long expire(byte[] key, int seconds) {
        return jedis.expire(key, seconds);
    }

    @Override
    public Long del(byte[] key) {
        return jedis.del(key);
    }

    @Override
    public Boolean exists(byte[] key) {
        return jedis.exists(key);
    }

    @Override
    public Long incr(String key) {
        return jedis.incr(key);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return jedis.hset(key, field, value);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedis.hsetnx(key, field, value);
    }

    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return jedis.hmset(key, hash);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedis.hget(key, field);
    }

    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        return jedis.hmget(key, fields);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Collection<byte[]> hvals(byte[] key) {
        return jedis.hvals(key);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        return jedis.hkeys(key);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedis.hlen(key);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedis.hexists(key, field);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        return jedis.hdel(key, fields);
    }

    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers) {
        return jedis.zadd(key, scoreMembers);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Long zcard(String key) {
        return jedis.zcard(key);
    }

    @Override
    public Long zcount(String key, String min, String max) {
        return jedis.zcount(key, min, max);
    }

    @Override
    public Long zrem(String key, String... members) {
        return jedis.zrem(key, members);
    }

    @Override
    public Map<String, JedisPool> getClusterNodes() {
        // The same immutable map is returned on every call; its pool is the one built in the
        // constructor.
        return clusterNodes;
    }
}
