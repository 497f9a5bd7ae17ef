/*
 * Implements MyBatis's second-level cache on the Redis client shared through RedisUtil. Every
 * entry lives under "COM:<id>:" plus a SHA-1 of the key's string form, with values stored as
 * serialized bytes and no expiry. The put, get and remove methods each build that key and call the
 * client directly. clear gathers this id's keys from every cluster node and deletes them one by
 * one. The read-write lock is only handed to MyBatis; no method here acquires it.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import com.torvoro.framework.commons.util.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.script.DigestUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.util.SafeEncoder;

/**
 * 基于Redis的Mybatis缓存实现
 * 
 */
class RedisCache implements Cache {

    private static Logger         log       = LoggerFactory.getLogger(RedisCache.class);

    private final ReadWriteLock   readWriteLock = new ReentrantReadWriteLock();

    /**
     * Common prefix for all ids; each id then gets its own namespace below it, which clear relies
     * on.
     */
    private final String          COMMON_CACHE_KEY = "COM:";

    private String                id;

    public RedisCache(String id) {
        // The id scopes every key, so a missing id fails at construction.
        if (id == null) {
            throw new IllegalArgumentException("必须传入ID");
        }
        if (log.isDebugEnabled()) {
            log.debug("MybatisRedisCache:id={}", id);
        }
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public int getSize() {
        // dbSize counts every key in the database, not only this id's entries, and is narrowed to
        // int.
        IRedisClient redisClient = RedisUtil.getRedisClient();
        return redisClient.dbSize().intValue();
    }

    @Override
    public void putObject(Object key, Object value) {
        if (log.isDebugEnabled()) {
            // Logs only the key's hash code, not the full key.
            log.debug("putObject:{}={}", key.hashCode(), value);
        }
        IRedisClient redisClient = RedisUtil.getRedisClient();
        try {
            // No expiry is set, so an entry stays until removeObject or clear deletes it or Redis
            // evicts it.
            redisClient.set(generateKey(key), SerializeUtils.serialize(value));
        }
        catch (UnsupportedEncodingException e) {
            log.error("写入缓存失败", e);
        }

    }

    @Override
    public Object getObject(Object key) {
        IRedisClient redisClient = RedisUtil.getRedisClient();
        try {
            Object value = SerializeUtils.unserialize(redisClient.get(generateKey(key)));
            if (log.isDebugEnabled()) {
                log.debug("getObject:{}={}", key.hashCode(), value);
            }
            return value;
        }
        catch (UnsupportedEncodingException e) {
            log.error("获取缓存失败", e);
            return null;
        }
    }

    @Override
    public Object removeObject(Object key) {
        IRedisClient redisClient = RedisUtil.getRedisClient();
        try {
            // The result is whatever expire returns, not the previously cached object.
            Object value = redisClient.expire(generateKey(key),0);
            if (log.isDebugEnabled()) {
                log.debug("getObject:{}={}", key.hashCode(), value);
            }
            return value;
        }
        catch (UnsupportedEncodingException e) {
            log.error("", e);
            return null;
        }
    }

    @Override
    public void clear() {
        IRedisClient redisClient = RedisUtil.getRedisClient();
        try {
            // In a cluster each node holds part of the keyspace, so every node is scanned for the
            // pattern "COM:<id>:*".
            Set<byte[]> keys = getRedisKeys(redisClient, getKeysPrefix());
            if (log.isDebugEnabled()) {
                log.debug("出现CUD操作，清空对应Mapper缓存======>{}", keys.size());
            }
            for (byte[] key : keys) {
                redisClient.del(key);
            }
        }
        catch (UnsupportedEncodingException e) {
            log.error("清除缓存失败", e);
        }
    }

    private Set<byte[]> getRedisKeys(IRedisClient redisClient, byte[] pattern) {
        try {
            Set<byte[]> keys = new HashSet<byte[]>();
            Map<String, JedisPool> clusterNodes = redisClient.getClusterNodes();
            for (Map.Entry<String, JedisPool> item : clusterNodes.entrySet()) {
                JedisPool jp = item.getValue();
                // Borrows one pooled connection per node; close in the finally block returns it
                // even when keys fails.
                Jedis connection = jp.getResource();
                try {
                    keys.addAll(connection.keys(pattern));
                }
                catch (Exception e) {
                    // A failing node is logged and its error reaches clear's caller, so its
                    // entries are not left stale unreported.
                    log.error("Getting keys error: {}", e);
                    throw e;
                }
                finally {
                    if (log.isDebugEnabled()) {
                        log.debug("Connection closed.");
                    }
                    connection.close();
                }
            }
            return keys;
        }
        catch (Exception e) {
            log.error("mybatis 模糊查找keys 失败", e);
            // Only unchecked exceptions can reach this point, so rethrowing needs no throws
            // clause.
            throw e;
        }
    }

    private byte[] getKeysPrefix() throws UnsupportedEncodingException {
        // For example, the id "UserMapper" gives the pattern "COM:UserMapper:*", which matches
        // every key that generateKey builds for that id.
        return SafeEncoder.encode(COMMON_CACHE_KEY +id + ":*");
    }

    private byte[] generateKey(Object key) throws UnsupportedEncodingException {
        StringBuilder accum = new StringBuilder();
        accum.append(COMMON_CACHE_KEY);
        accum.append(id).append(":");
        // SHA-1 hex gives a fixed 40 characters whatever the key's length. Two keys whose
        // String.valueOf results are equal share one entry.
        accum.append(DigestUtils.sha1DigestAsHex(String.valueOf(key)));
        return SafeEncoder.encode(accum.toString());
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return this.readWriteLock;
    }
}
