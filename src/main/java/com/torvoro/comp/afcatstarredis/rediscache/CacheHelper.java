package com.torvoro.comp.afcatstarredis.rediscache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.stereotype.Component;

import com.torvoro.comp.afcatstarredis.constant.Constant;

import redis.clients.util.SafeEncoder;

/**
 * 缓存帮助类，方便对缓存操作
 * 
 */
@Component
public class CacheHelper {

    private Log             logger = LogFactory.getLog(CacheHelper.class);

    /**
     * Used only by keys and hkeys; every other operation goes through the static RedisUtil.
     */
    @Autowired
    private RedisConnection redisConnection;

    /**
     * 把某个对象保存到redis缓存
     * 
     * @param key
     *            缓存键名
     * @param object
     *            要保存的对象
     * @return true-缓存成功
     */
    public <T> Boolean save(String key, T object) {
        // Passes -1 as the expiry, the value this class uses whenever the caller gives no seconds.
        return save(key, object, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 把某个对象保存到redis缓存
     */
    public <T> Boolean save(String key, T object, int seconds) {
        return RedisUtil.save(key, object, seconds);
    }
    
    /**
     * 把某个对象保存到redis缓存
     * 
     * @param groupName
     *            组名
     * @param key
     *            缓存键名
     * @param object
     *            要保存的对象
     * @return true-缓存成功
     */
    public <T> Boolean save(String groupName, String key, T object) {
        return save(groupName, key, object, Constant.CACHE_NOTOVERDUE_SECONDS);
    }
    
    /**
     * 把某个对象保存到redis缓存
     * 
     * @param groupName
     *          组名不为空，系统将自动对缓存进行分组。
     * @param key
     *          缓存键名
     * @param object
     *          要保存的对象
     * @param seconds
     *          缓存过期时间(秒)
     * @return
     */
    public <T> Boolean save(String groupName, String key, T object, int seconds) {
        // Uses the same grouped key as the grouped get, exists, expire and del, so all of them
        // must use the same group name.
        String cacheKey = generateGroupCacheName(groupName, key);
        return save(cacheKey, object, seconds);
    }    

    /**
     * 把某个对象保存到redis缓存 建议缓存大体积数据时使用
     * 
     * @param key
     *            缓存键名
     * @param object
     *            要保存的对象
     * @return
     */
    public <T> Boolean saveWithCompress(String key, T object) {
        return saveWithCompress(key, object, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 把某个对象保存到redis缓存 建议缓存大体积数据时使用
     * 
     * @param key
     *            缓存键名
     * @param object
     *            要缓存的对象
     * @param expireSeconds
     *            缓存过期时间(秒)
     * @return
     */
    public <T> Boolean saveWithCompress(String key, T object, int expireSeconds) {
        return RedisUtil.saveWithCompress(key, object, expireSeconds);
    }

    /**
     * 把某个对象保存到redis缓存 建议缓存大体积数据时使用
     * 
     * @param groupName
     *            组名不为空，系统将自动对缓存进行分组。
     * @param key
     *            缓存键名
     * @param object
     *            要缓存的对象
     * @return
     */
    public <T> Boolean saveWithCompress(String groupName, String key, T object) {
        return saveWithCompress(groupName, key, object, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 把某个对象保存到redis缓存 建议缓存大体积数据时使用
     * 
     * @param groupName
     *            组名不为空，系统将自动对缓存进行分组。
     * @param key
     *            缓存键名
     * @param object
     *            要缓存的对象
     * @param expireSeconds
     *            缓存过期时间(秒)
     * @return
     */
    public <T> Boolean saveWithCompress(String groupName, String key, T object, int expireSeconds) {
        // Stored under the grouped key; the grouped getWithDecompress reads the same key.
        String cacheKey = generateGroupCacheName(groupName, key);
        return RedisUtil.saveWithCompress(cacheKey, object, expireSeconds);
    }

    public <T extends Serializable> T get(Class<T> clazz, String key) {
        return get(clazz, key, Constant.CACHE_NOTOVERDUE_SECONDS, null);
    }

    public <T extends Serializable> T get(Class<T> clazz, String groupName, String key) {
        String cacheName = generateGroupCacheName(groupName, key);
        return get(clazz, cacheName, Constant.CACHE_NOTOVERDUE_SECONDS, null);
    }

    /**
     * Group and key are joined exactly as in save, so reads hit only entries saved under the same
     * group.
     */
    public <T extends Serializable> T get(Class<T> clazz, String groupName, String key, int seconds, ICacheCallBack<T> callback) {
        String cacheName = generateGroupCacheName(groupName, key);
        return get(clazz, cacheName, seconds, callback);
    }

    public <T extends Serializable> T get(Class<T> clazz, String key, ICacheCallBack<T> callback) {
        return get(clazz, key, Constant.CACHE_NOTOVERDUE_SECONDS, callback);
    }

    /**
     * 根据key,取出一个指定类型的值。缓存未命中时通过callback加载并写入缓存
     * 
     * @param clazz
     *            对象类型
     * @param key
     *            缓存key
     * @return
     */
    public <T extends Serializable> T get(Class<T> clazz, String key, int seconds, ICacheCallBack<T> callback) {
        // Cache-aside read: a miss calls the callback and stores its result for the given seconds.
        T value = RedisUtil.get(clazz, key);
        // Without a callback a null read is returned unchanged; nothing serializes misses, so
        // concurrent misses may each run the callback.
        if (value == null && callback != null) {
            value = callback.execute();
            // A null load is not cached, so every later miss calls the callback again.
            if (value != null) {
                RedisUtil.save(key, value, seconds);
            }
        }
        return value;
    }

    public <T extends Serializable> T getWithDecompress(String key, Class<T> clazz) {
        return RedisUtil.getWithDecompress(key,clazz);
    }

    /**
     * Resolves group:key the same way as the other grouped overloads before reading.
     */
    public <T extends Serializable> T getWithDecompress(String groupName, String key, Class<T> clazz) {
        String cacheName = generateGroupCacheName(groupName, key);
        return RedisUtil.getWithDecompress(cacheName,clazz);
    }

    /**
     * 判断对象是否存在
     * 
     * @param key 缓存key
     * @return true 存在
     */
    public boolean exists(String key) {
        return RedisUtil.exists(key);
    }

    /**
     * 判断对象是否存在
     * 
     * @param groupName 组名
     * @param key 键名
     * @return true 存在
     */
    public boolean exists(String groupName, String key) {
        // Checks the grouped key, so a key saved without a group is not found here.
        String cacheName = generateGroupCacheName(groupName, key);
        return exists(cacheName);
    }

    /**
     * redis中的计数器
     * 
     * @param key
     * @return
     */
    public Long incr(String key) {
        return RedisUtil.incr(key);
    }

    /**
     * 设置缓存过期
     * 
     * @param key 缓存key
     * @param seconds 过期时间(秒)
     * @return 
     */
    public Boolean expire(String key, int seconds) {
        return RedisUtil.expire(key, seconds);
    }

    /**
     * 设置缓存过期
     * 
     * @param groupName 组名
     * @param key 键名
     * @param seconds 过期时间(秒)
     * @return
     */
    public Boolean expire(String groupName, String key, int seconds) {
        String cacheName = generateGroupCacheName(groupName, key);
        return expire(cacheName,seconds);
    }

    /**
     * 删除缓存中的对象
     * 
     * @param key
     * @return true-如果删除成功
     */
    public Boolean del(String key) {
        return RedisUtil.del(key);
    }

    /**
     * 删除缓存中的对象
     * 
     * @param groupName 组名
     * @param key 键名
     * @return true-如果删除成功
     */
    public Boolean del(String groupName, String key) {
        String cacheName = generateGroupCacheName(groupName, key);
        return del(cacheName);
    }

    /**
     * 取出指定Hash中的所有字段名。
     * 
     * @param pattern
     *            key
     * @return
     */
    private List<String> hkeys(String pattern) {
        byte[] keys = SafeEncoder.encode("*" + pattern + "*");
        Set<byte[]> result = redisConnection.hKeys(keys);
        List<String> ret = new ArrayList<String>(result.size());
        for (byte[] bb : result) {
            ret.add(SafeEncoder.encode(bb));
        }
        return ret;
    }

    public String[] keys(String pattern) {
        // The pattern is wrapped in wildcards, so "abc" matches any key containing abc; KEYS scans
        // the whole keyspace of this connection.
        byte[] keys = SafeEncoder.encode("*" + pattern + "*");
        Set<byte[]> result = redisConnection.keys(keys);
        List<String> ret = new ArrayList<String>(result.size());
        for (byte[] bb : result) {
            ret.add(SafeEncoder.encode(bb));
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * 删除缓存中的对象
     * 
     * @param keys
     * @return
     */
    public Boolean del(String... keys) {
        // With two plain keys, del("a", "b") resolves to del(groupName, key) and deletes "a:b";
        // pass a String[] to reach this overload.
        return RedisUtil.del(keys);
    }

    public boolean bulkDel(String... keys) {
        return RedisUtil.bulkDel(keys);
    }

    /**
     * 删除缓存中的对象，根据key模糊匹配
     * 
     * @param pattern
     *            key匹配模式
     * @return true 成功
     */
    public Boolean delKeys(String pattern) {
        // Matching is by substring, so "user" deletes "user:1" and also "superuser:9".
        String[] keys = keys(pattern);
        return keys != null ? RedisUtil.del(keys) : Boolean.FALSE;
    }

    private String generateGroupCacheName(String groupName, String key) {
        // Key becomes group:key, e.g. group "user" and key "42" give "user:42"; a null group
        // yields "null:42".
        return String.format("%s:%s", groupName, key);
    }
}
