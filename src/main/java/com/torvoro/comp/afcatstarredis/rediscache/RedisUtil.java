/*
 * Wraps one shared Redis client, chosen once at class load from the configured node list, in
 * static helpers that turn String keys and fields into bytes with SafeEncoder and values into
 * bytes with SerializeUtils or CompressUtils. The static block runs initRedisConfig, which builds
 * a cluster client when more than one distinct node is configured and a single-connection client
 * otherwise. Every helper then goes through that one redisClient. Write helpers send the data
 * command first and a separate expire only when seconds differs from the no-expiry constant. Most
 * helpers catch exceptions, log them and return FALSE, null or an empty collection, so callers see
 * failure as a value rather than an exception.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import com.torvoro.comp.afcatstarredis.constant.Constant;
import com.torvoro.comp.afcatstarredis.constant.SortType;
import com.torvoro.comp.afcatstarredis.redisconfig.RedisClusterProperties;
import com.torvoro.framework.commons.util.SerializeUtils;
import com.torvoro.framework.commons.util.compress.CompressUtils;
import com.torvoro.framework.spring.config.ParamConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.SafeEncoder;

/**
 * 标题: 公用redis工具类
 */
public class RedisUtil {
    /**
     * Private so the class is used only through its static members.
     */
    private RedisUtil() {
    }

    private static Logger logger = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * Set only by initRedisConfig. It stays null when initialization throws; after that, helpers
     * with a try block return their failure value and the others throw NullPointerException.
     */
    private static IRedisClient redisClient;

    static {
        try {
            // Runs once when the class is first loaded. A bad node setting is logged here instead
            // of stopping class loading.
            initRedisConfig();
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    /**
     * Exposes the shared client for commands these helpers do not wrap; it is null if
     * initialization failed.
     */
    public static IRedisClient getRedisClient() {
        return redisClient;
    }

    /**
     * 序列化后保存到redis。
     *
     * key中的不能出现汉字（中文标点符号也不支持）
     *
     * @param key
     *            redis中的key
     * @param object
     *            内容
     * @param <T>
     *            泛型
     * @return 是否保存成功
     */
    public static <T> Boolean save(String key, T object) {
        return save(key, object, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 序列化后保存到redis
     *
     * key中的不能出现汉字，如果seconds==-1，则无过期时间
     *
     * @param key
     *            redis中的key
     * @param object
     *            内容
     * @param seconds
     *            过期 s
     * @param <T>
     *            泛型
     * @return 是否保存成功
     */
    public static <T> Boolean save(String key, T object, int seconds) {
        try {
            // The value is written as serialized bytes. The expire is a second command, so if it
            // throws, the value is already stored but FALSE is returned.
            redisClient.set(SafeEncoder.encode(key), SerializeUtils.serialize(object));
            // Redis SET clears any earlier TTL, so with the no-expiry constant the key ends up
            // persistent even if it had an expiry before.
            if (seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(SafeEncoder.encode(key), seconds);
            }
        } catch (Exception e) {
            logger.error("Cache保存失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 利用Redis获取Cache
     *
     * @param key
     *            get(String)
     * @return object
     */
    public static Object get(String key) {
        try {
            byte[] obj = redisClient.get(SafeEncoder.encode(key));
            // A missing key gives null bytes, which are returned as null without deserializing. A
            // deserialization failure also returns null, so a null result cannot tell a missing
            // key from a broken one.
            return obj == null ? null : SerializeUtils.unserialize(obj);
        } catch (Exception e) {
            logger.error("Cache获取失败", e);
            return null;
        }
    }

    /**
     * 利用Redis获取Cache
     *
     * @param key
     *            get(String)
     * @param clazz
     *            T的类型
     * @param <T>
     *            泛型
     * @return T mayNull
     */
    public static <T extends Serializable> T get(Class<T> clazz, String key) {
        try {
            byte[] obj = redisClient.get(SafeEncoder.encode(key));
            return obj == null ? null : SerializeUtils.unserialize(obj, clazz);
        } catch (Exception e) {
            logger.error("Cache获取失败", e);
        }
        return null;
    }

    /**
     * 删除单个key
     *
     * @param key
     *            del(String)
     * @return 是否删除成功
     */
    public static Boolean del(String key) {
        try {
            // The count of removed keys is ignored, so deleting a key that does not exist still
            // returns TRUE.
            redisClient.del(SafeEncoder.encode(key));
        } catch (Exception e) {
            logger.error("Cache删除失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 删除多个key
     *
     * @param keys
     *            可变参数keys
     * @return 是否删除成功
     */
    public static Boolean del(String... keys) {
        try {
            // A null array returns false; an empty array skips the loop and returns TRUE.
            if (keys == null) {
                return false;
            }
            for (String key : keys) {
                // Each key is a separate DEL. The single-key overload catches its own errors, so a
                // failure on one key is logged there, the loop goes on, and this method still
                // returns TRUE.
                del(key);
            }
        } catch (Exception e) {
            logger.error("Cache删除失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 设置key的超时时间
     *
     * @param key
     *            设置超时key
     * @param seconds
     *            超时时间
     * @return 设置是否成功
     */
    public static Boolean expire(String key, int seconds) {
        try {
            // Applies to the whole key. The Redis reply, which says whether the key existed, is
            // not checked, so a missing key still returns TRUE.
            redisClient.expire(SafeEncoder.encode(key), seconds);
        } catch (Exception e) {
            logger.error("Cache设置超时时间失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 以hash的方式保存缓存，仅当field不存在时写入。
     *
     * 格式：
     * hsetnx key field value
     * @param key
     *            key值
     * @param field
     *            字段
     * @param value
     *            值
     * @param seconds
     *            超时时间
     * @param <T>
     *            泛型类型
     * @return 是否成功
     */
    static <T> Boolean addHashNX(String key, String field, T value, int seconds) {
        try {
            // HSETNX answers 1 when the field was newly written and 0 when it already existed.
            Long result = redisClient.hsetnx(SafeEncoder.encode(key), SafeEncoder.encode(field), SerializeUtils.serialize(value));
            boolean writeSuccess = result == 1;
            // The TTL is set only when this call wrote the field, so an existing field leaves the
            // hash's expiry unchanged. Example: a second call with the same field gets 0, returns
            // false and sends no expire.
            if (writeSuccess && seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(SafeEncoder.encode(key), seconds);
            }
            return writeSuccess;
        } catch (Exception e) {
            logger.error("hsetnx 设置失败", e);
            return Boolean.FALSE;
        }
    }

    /**
     * 以hash的方式保存缓存，如果已存在则覆盖存储
     *
     * 格式：
     * hmset key field values
     *
     * @param key
     *            key值
     * @param field
     *            字段
     * @param value
     *            值
     * @param <T>
     *            泛型类型
     * @return 是否成功
     */
    public static <T> Boolean addHash(String key, String field, T value) {
        return addHash(key, field, value, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 以hash的方式保存缓存，如果已存在则覆盖存储
     *
     * 格式：
     * hmset key field values
     *
     * @param key
     *            key值
     * @param field
     *            字段
     * @param value
     *            值
     * @param seconds
     *            超时时间
     * @param <T>
     *            泛型类型
     * @return 是否成功
     */
    public static <T> Boolean addHash(String key, String field, T value, int seconds) {
        try {
            // Wraps the single field in a one-entry map so the write goes through addHashSet and
            // its HMSET and expiry logic.
            Map<String, T> hash = new HashMap<String, T>();
            hash.put(field, value);
            return addHashSet(key, hash, seconds);
        } catch (Exception e) {
            logger.error("hash cache保存失败", e);
        }
        return Boolean.FALSE;
    }

    /**
     * 以hash方式保存到redis中
     *
     * 格式：
     * hmset key field values
     *
     * @param key
     *            hash的key值
     * @param hash
     *            值，key-value使用传统的方式，不能出现汉字
     * @param <T>
     *            泛型类型
     * @return 是否成功
     */
    public static <T> Boolean addHashSet(String key, Map<String, T> hash) {
        return addHashSet(key, hash, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 以hash方式保存到redis中
     *
     * 格式：
     * hmset key field values
     *
     * @param key
     *            hash的key值
     * @param hash
     *            值，key-value使用传统的方式，不能出现汉字
     * @param seconds
     *            超时时间，如果为-1，则无过期
     * @param <T>
     *            泛型类型
     * @return 是否成功
     */
    public static <T> Boolean addHashSet(String key, Map<String, T> hash, int seconds) {
        try {
            Map<byte[], byte[]> maps = new HashMap<byte[], byte[]>();
            // Each value is serialized on its own, so a field can later be read alone with getHash
            // or getHashSet.
            for (Map.Entry<String, T> entry : hash.entrySet()) {
                maps.put(SafeEncoder.encode(entry.getKey()), SerializeUtils.serialize(entry.getValue()));
            }
            // HMSET overwrites the listed fields and leaves other fields in the hash untouched.
            // The TTL set next covers the whole hash key, not single fields.
            redisClient.hmset(SafeEncoder.encode(key), maps);
            if (seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(SafeEncoder.encode(key), seconds);
            }
        } catch (Exception e) {
            logger.error("HashSet Cache保存失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 判断key是否存在
     *
     * @param hashKey
     *            判断的key值
     * @param field
     *            字段
     * @return 是否存在
     */
    static Boolean existHashKey(String hashKey, String field) {
        try {
            // True only when both the hash and the field exist. A client error is reported as
            // false, the same as absent.
            return redisClient.hexists(SafeEncoder.encode(hashKey), SafeEncoder.encode(field));
        } catch (Exception e) {
            logger.error("判断key是否存在hash失败", e);
            return Boolean.FALSE;
        }
    }

    /**
     * 从redis中读取hash
     *
     * @param key
     *            key值
     * @param field
     *            字段
     * @param clazz
     *            T的类型
     * @param <T>
     *            对象类型
     * @return 对象
     */
    public static <T extends Serializable> T getHash(Class<T> clazz, String key, String field) {
        try {
            byte[] obj = redisClient.hget(SafeEncoder.encode(key), SafeEncoder.encode(field));
            return SerializeUtils.unserialize(obj, clazz);
        } catch (Exception e) {
            logger.error("Cache读取失败", e);
        }
        return null;
    }

    /**
     * 从redis中读取hash
     *
     * @param key
     *            key值
     * @param field
     *            字段
     * @return 对象
     */
    public static Object getHash(String key, String field) {
        try {
            byte[] obj = redisClient.hget(SafeEncoder.encode(key), SafeEncoder.encode(field));
            return SerializeUtils.unserialize(obj);
        } catch (Exception e) {
            logger.error("Cache读取失败", e);
        }
        return null;
    }

    /**
     * 获取整个hash，Map<fieldkey, value>
     *
     * @param key
     *            key值
     * @return 对象
     */
    public static Map<byte[], byte[]> getAllHash(String key) {
        try {
            // Returns raw bytes for both field names and values, so callers decode them. A missing
            // key gives an empty map, while null here means the call threw.
            return redisClient.hgetAll(SafeEncoder.encode(key));
        } catch (Exception e) {
            logger.error("Cache获取失败", e);
        }
        return null;
    }

    /**
     * 从redis中读取hash
     *
     * @param key
     *            key值
     * @param fields
     *            字段名称
     * @param clazz
     *            T的类型
     * @param <T>
     *            对象类型
     * @return 对象集合
     */
    public static <T extends Serializable> List<T> getHashSet(Class<T> clazz, String key, String... fields) {
        try {
            // HMGET returns one entry per requested field, in request order, with null for a field
            // that is absent.
            List<byte[]> result = redisClient.hmget(SafeEncoder.encode(key), SafeEncoder.encodeMany(fields));
            if (result == null) {
                return new ArrayList<>(1);
            }
            List<T> ret = new ArrayList<T>(result.size());
            for (byte[] v : result) {
                // Nulls are kept so the list stays aligned with fields. Example: for fields (a, b,
                // c) with only b present, the result is [null, B, null].
                if (v == null) {
                    ret.add(null);
                } else {
                    ret.add(SerializeUtils.unserialize(v, clazz));
                }
            }
            return ret;
        } catch (Exception e) {
            logger.error("HashSet Cache读取失败", e);
        }
        return new ArrayList<>(1);
    }

    /**
     * 从redis中读取hash
     *
     * @param key
     *            key值
     * @param fields
     *            字段名称
     * @param clazz
     *            T的类型
     * @param <T>
     *            对象类型
     * @return 对象集合
     */
    public static <T extends Serializable> Map<String, T> getHashMapSet(Class<T> clazz, String key, String... fields) {
        try {
            List<byte[]> result = redisClient.hmget(SafeEncoder.encode(key), SafeEncoder.encodeMany(fields));
            if (result == null) {
                return new HashMap<String, T>();
            }
            Map<String, T> ret = new HashMap<String, T>(result.size());
            // i walks fields in step with the HMGET reply, which comes back in request order, to
            // pair each value with its field name.
            int i = 0;
            for (byte[] v : result) {
                if (v == null) {
                    // Absent fields map to null, so containsKey is true for every requested field.
                    // A field requested twice collapses into one map entry.
                    ret.put(fields[i], null);
                } else {
                    ret.put(fields[i], SerializeUtils.unserialize(v, clazz));
                }
                i++;
            }
            return ret;
        } catch (Exception e) {
            logger.error("getHashMapSet Cache读取失败", e);
        }
        return new HashMap<String, T>();
    }

    /**
     * 从redis中读取hash全部的field value，勿滥用！防止导致阻塞
     *
     * @param key
     *            key值
     * @param clazz
     *            T的类型
     * @param <T>
     *            对象类型
     * @return 对象集合
     */
    public static <T extends Serializable> Map<String, T> getAllHashSet(Class<T> clazz, String key) {
        try {
            // The fetch and the decoding are timed separately, so the log shows which step is slow
            // for a large hash.
            long start = System.currentTimeMillis();
            Map<byte[], byte[]> result = redisClient.hgetAll(SafeEncoder.encode(key));
            long time = System.currentTimeMillis() - start;
            // Empty also covers a missing key, which HGETALL reports as an empty reply.
            if (result == null || result.isEmpty()) {
                return new HashMap<String, T>();
            } else {
                logger.info("{} ms: jedisCluster.hgetAll {} key-value", time, result.size());

                Map<String, T> ret = new HashMap<String, T>();
                start = System.currentTimeMillis();

                for (Map.Entry<byte[], byte[]> entry : result.entrySet()) {
                    // If one field fails to deserialize, control goes to the catch. All fields
                    // already decoded are discarded and an empty map is returned.
                    ret.put(SafeEncoder.encode(entry.getKey()), SerializeUtils.unserialize(entry.getValue(), clazz));
                }
                time = System.currentTimeMillis() - start;
                logger.info("{} ms: jedisCluster.serialize {} key-value", time, result.size());
                return ret;
            }
        } catch (Exception e) {
            logger.error("HashSet Cache读取失败", e);
        }
        return new HashMap<String, T>();
    }

    /**
     * 从redis中读取hash全部value
     *
     * @param key
     *            key值
     * @param clazz
     *            T的类型
     * @param <T>
     *            对象类型
     * @return 对象集合
     */
    public static <T extends Serializable> List<T> getAllHashValues(Class<T> clazz, String key) {
        try {
            // HVALS returns values without field names, so the resulting list cannot be matched
            // back to fields.
            Collection<byte[]> result = redisClient.hvals(SafeEncoder.encode(key));
            if (result == null || result.isEmpty()) {
                return new ArrayList<T>(1);
            } else {
                List<T> ret = new ArrayList<T>(result.size());
                for (byte[] v : result) {
                    ret.add(SerializeUtils.unserialize(v, clazz));
                }
                return ret;
            }
        } catch (Exception e) {
            logger.error("HashSet Cache读取失败", e);
        }
        return new ArrayList<T>(1);
    }

    /**
     * 获取key下所有的field
     * @param hashKey
     *            key
     * @return Fields list
     */
    static List<String> getMapKeysByHashKey(String hashKey) {
        try {
            // Field names are decoded back to Strings with the same SafeEncoder used when writing
            // them.
            Set<byte[]> keys = redisClient.hkeys(SafeEncoder.encode(hashKey));
            List<String> result = new ArrayList<String>(keys.size());
            for (byte[] key : keys) {
                result.add(SafeEncoder.encode(key));
            }
            return result;
        } catch (Exception e) {
            logger.error("HashSet Cache读取失败", e);
        }
        return new ArrayList<String>();
    }

    /**
     * 获取hashmap的记录数
     * @param key
     *            hashmap的key
     * @return 记录数
     */
    public static Long getHashSetCount(String key) {
        // Unlike most helpers, this has no try block, so a client error propagates to the caller.
        // A missing key counts as 0.
        return redisClient.hlen(SafeEncoder.encode(key));
    }

    /**
     * 删除HashSet中的值
     *
     * @param key
     *            key
     * @param fields
     *            字段
     * @return 删除的记录数为1时返回true
     */
    public static Boolean delHashSet(String key, String... fields) {
        try {
            // HDEL returns how many of the listed fields were actually removed.
            long result = redisClient.hdel(SafeEncoder.encode(key), SafeEncoder.encodeMany(fields));
            // Only exactly one removal counts as success. Deleting fields a and b that both exist
            // returns 2 and so FALSE, as does deleting a field that is absent (0).
            if (result == 1) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            logger.error("HashSet Cache删除失败", e);
        }
        return Boolean.FALSE;
    }

    /**
     * 删除HashSet中的值
     *
     * @param key
     *            key
     * @param field
     *            字段
     * @return 是否删除成功
     */
    public static Boolean delHash(String key, String field) {
        try {
            // Single-field form: the result is 1 when the field existed and 0 when it did not, so
            // an absent field returns FALSE.
            long result = redisClient.hdel(SafeEncoder.encode(key), new byte[][]{SafeEncoder.encode(field)});
            if (result == 1) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            logger.error("Cache删除失败", e);
        }
        return Boolean.FALSE;
    }

    /**
     * 单个有序集合插入或更新
     *
     * @param key
     *            key
     * @param score
     *            score,需要排序的值，可以为Date或则时间戳
     * @param member
     *            有序集合中的元素
     * @return 是否创建成功
     */
    static Boolean addSortSet(String key, double score, String member) {
        // Wraps the one member in a map to reuse the batch ZADD path. If the member already
        // exists, ZADD only updates its score.
        Map<String, Double> maps = new HashMap<String, Double>();
        maps.put(member, score);
        return addSortSet(key, maps);
    }

    /**
     * 有序集合插入或更新
     *
     * @param key
     *            key
     * @param members
     *            的key为有序集合的values，value为score,需要排序的值，可以为Date或则时间戳
     * @return 是否创建成功
     */
    static Boolean addSortSet(String key, Map<String, Double> members) {
        try {
            // Sorted-set helpers pass the key as a String, unlike the byte-array keys used by the
            // value and hash helpers.
            redisClient.zadd(key, members);
        } catch (Exception e) {
            logger.error("有序集合添加失败" + e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按排序类型获取有序集合信息
     * @param key
     *            key
     * @param sortType
     *            排序类型
     * @param offset
     *            偏移量
     * @param count
     *            返回条目数. -1为取所有
     * @return 有序集合
     */
    static List<String> getSortSet(String key, SortType sortType, int offset, int count) {
        try {
            Set<String> members;
            // Any sortType other than AESC, null included, falls to the descending branch.
            if (sortType == SortType.AESC) {
                // The score range -inf to +inf covers every member, so offset and count page
                // through the whole set. In Redis, a negative count returns all members from
                // offset on.
                members = redisClient.zrangeByScore(key, "-inf", "+inf", offset, count);
            } else {
                members = redisClient.zrevrangeByScore(key, "+inf", "-inf", offset, count);
            }

            // Null from this method means the call failed; an empty list means the key has no
            // members.
            return new ArrayList<>(members);
        } catch (Exception e) {
            logger.error("获取有序集合失败", e);
        }

        return null;
    }

    /**
     * 升序获取有序集合信息
     *
     * @param key
     *            key
     * @return 有序集合
     */
    static List<String> getSortFieldAesc(String key, int offset, int count) {
        try {
            // Lowest score first, the same query as the AESC branch of getSortSet.
            Set<String> members = redisClient.zrangeByScore(key, "-inf", "+inf", offset, count);
            return new ArrayList<>(members);
        } catch (Exception e) {
            logger.error("升序获取有序集合失败", e);
        }
        return null;
    }

    /**
     * 降序获取有序集合信息
     *
     * @param key
     *            key
     * @return 有序集合
     */
    static List<String> getSortFieldDesc(String key, int offset, int count) {
        try {
            // Highest score first; for the reversed range, max is passed before min.
            Set<String> members = redisClient.zrevrangeByScore(key, "+inf", "-inf", offset, count);
            return new ArrayList<>(members);
        } catch (Exception e) {
            logger.error("倒序获取有序集合失败", e);
        }

        return null;
    }

    /**
     * 获取有序集合的记录数
     *
     * @param key
     *            有序集合的key
     * @return 记录数
     */
    static Long getSortSetCount(String key) {
        try {
            // ZCARD gives 0 for a missing key, so null here only signals an error.
            return redisClient.zcard(key);
        } catch (Exception e) {
            logger.error("获取有序集合count失败", e);
        }

        return null;
    }

    /**
     * 获取有序集合的记录数
     *
     * @param key
     *            有序集合的key
     * @param min
     *            min
     * @param max
     *            max
     * @return 记录数
     */
    static Long getSortSetCount(String key, String min, String max) {
        try {
            // min and max use Redis score syntax such as -inf, +inf, or a leading ( for an
            // exclusive bound. Example: min 10 and max (20 count scores from 10 up to, but not
            // including, 20.
            return redisClient.zcount(key, min, max);
        } catch (Exception e) {
            logger.error("获取有序集合count失败", e);
        }

        return null;
    }

    /**
     * 删除有序集合中的某个元素
     *
     * @param key
     *            有序集合 key
     * @param members
     *            删除的元素key集合
     * @return 是否删除成功
     */
    static Boolean delSortSet(String key, String... members) {
        try {
            // ZREM ignores members that are not in the set, so TRUE only means the command ran.
            redisClient.zrem(key, members);
        } catch (Exception e) {
            logger.error("有序集合添加失败", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * INCR treats a missing key as 0, so the first call returns 1. It is not wrapped in try, so
     * errors propagate.
     */
    static Long incr(String key) {
        return redisClient.incr(key);
    }

    public static Boolean exists(String key) {
        try {
            // Returns false both for a missing key and for a client error.
            return redisClient.exists(SafeEncoder.encode(key));
        } catch (Exception e) {
            logger.error("Cache获取失败", e);
            return Boolean.FALSE;
        }
    }

    /**
     * 初始化redis配置，多个节点使用集群模式，单个节点使用单机模式
     */
    private static synchronized void initRedisConfig() throws Exception {

        // A set, so a host:port listed twice counts once. For example, h:7000,h:7000 yields one
        // node and therefore single mode.
        Set<HostAndPort> haps = new HashSet<HostAndPort>();

        String redisNodes = ParamConfig.getString(Constant.REDIS_CLUSTER_NODES);

        // Entries are comma-separated host:port pairs. An empty setting gives no entries and fails
        // the size check below.
        for (String node : StringUtils.split(redisNodes, Constant.CHAR_COMMA)) {
            // Each entry must match the node pattern before it is split and its port parsed, so
            // one malformed entry aborts the whole setup with the node error.
            validateRedisNode(node);
            String[] ipAndPort = node.split(Constant.DIVISION_COLON);
            HostAndPort hap =
                new HostAndPort(ipAndPort[0].trim(),
                    Integer.parseInt(ipAndPort[1].trim()));
            haps.add(hap);
        }

        // With no nodes no client can be built, so setup stops here; the static block logs the
        // exception and redisClient stays null.
        if (haps.size() <= 0) {
            throw new IllegalArgumentException(Constant.REDIS_CLUSTER_NODEERROR);
        }

        // More than one distinct node selects cluster mode with a pooled JedisCluster; exactly one
        // selects a single Jedis connection.
        if (haps.size() > 1) {

            RedisClusterProperties redisClusterProperties = new RedisClusterProperties();
            redisClusterProperties.setRedisNodes(haps);
            redisClusterProperties.setMaxTotal(ParamConfig.getInt(Constant.REDIS_CLUSTER_MAXTOTAL));
            redisClusterProperties.setMaxIdle(ParamConfig.getInt(Constant.REDIS_CLUSTER_MAXIDLE));
            redisClusterProperties.setMaxWaitMillis(ParamConfig
                .getInt(Constant.REDIS_CLUSTER_WAITMILLIS));
            redisClusterProperties.setTimeout(ParamConfig.getInt(Constant.REDIS_CLUSTER_TIMEOUT));
            redisClusterProperties.setMaxRedirection(ParamConfig
                .getInt(Constant.REDIS_CLUSTER_MAX_REDIRECTS));

            JedisPoolConfig jedisPoolConfig = generateJedisPoolConfig(redisClusterProperties);

            // Timeout and maximum redirections come from config. Redirections bound how many MOVED
            // or ASK hops one command may follow between cluster nodes.
            JedisCluster jedisCluster =
                new JedisCluster(redisClusterProperties.getRedisNodes(),
                    redisClusterProperties.getTimeout(),
                    redisClusterProperties.getMaxRedirection(), jedisPoolConfig);

            redisClient = new RedisClusterClient(jedisCluster);

            logger.info("===== initRedisConfig，cluster mode：{}", redisNodes);

        } else {
            HostAndPort hostAndPort = haps.iterator().next();

            // A single Jedis connection with no pool, so the pool settings read for cluster mode
            // play no part here.
            Jedis jedis = new Jedis(hostAndPort.getHost(), hostAndPort.getPort());

            redisClient = new RedisSingleClient(jedis);
            logger.info("===== initRedisConfig，single mode：{}", redisNodes);
        }
    }

    /**
     * 生成连接池配置信息
     *
     * @param redisClusterProperties properties
     * @return JedisPoolConfig
     */
    private static JedisPoolConfig generateJedisPoolConfig(RedisClusterProperties redisClusterProperties) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxIdle(redisClusterProperties.getMaxIdle());
        config.setMaxTotal(redisClusterProperties.getMaxTotal());
        config.setMaxWaitMillis(redisClusterProperties.getMaxWaitMillis());
        // Connections are checked when borrowed, when returned and while idle, so dead connections
        // are dropped from the pool instead of being handed out.
        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);
        config.setTestWhileIdle(true);
        return config;
    }

    /**
     * 校验redis nodes的格式。
     *
     * @param node Node in redis
     */
    private static void validateRedisNode(String node) {
        // matches() requires the whole entry to fit the pattern, not just a part of it.
        if (!Constant.REDIS_NODE_PATTERN.matcher(node).matches()) {
            throw new IllegalArgumentException(Constant.REDIS_CLUSTER_NODEERROR);
        }
    }

    //====================压缩增强封装===================================

    /**
     * 将传入的对象压缩后以hash方式保存到redis，使用默认的压缩算法。
     * key中的不能出现汉字，会被被转换为utf-8编码存储，可以使用不带压缩的方式存储。
     *
     * @param key
     *            redis中的key
     * @param field
     *            字段
     * @param value
     *            内容
     * @param <T>
     *            泛型
     * @return 是否保存成功
     */
    public static <T> boolean addHashWithCompress(String key, String field, T value) {
        return addHashWithCompress(key, field, value, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 将传入的对象压缩后以hash方式保存到redis，使用默认的压缩算法。
     * key中的不能出现汉字，会被被转换为utf-8编码存储，可以使用不带压缩的方式存储。
     *
     * @param key
     *            redis中的key
     * @param field
     *            字段
     * @param value
     *            内容
     * @param <T>
     *            泛型
     * @param seconds
     *            过期（秒），如果为-1，则无过期
     * @return 是否保存成功
     */
    public static <T> boolean addHashWithCompress(String key, String field, T value, int seconds) {
        try {
            // CompressUtils replaces SerializeUtils here, so these entries pair with
            // getHashWithDecompress and getAllHashWithDecompress for reading.
            byte[] compressedValue = CompressUtils.compress(value);
            // HSET overwrites an existing field; the expiry below covers the whole hash key.
            redisClient.hset(SafeEncoder.encode(key), SafeEncoder.encode(field), compressedValue);
            if (seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(SafeEncoder.encode(key), seconds);
            }
            return true;
        } catch (Exception e) {
            logger.error(null, e);
            return false;
        }
    }

    /**
     * 将传入的多个field的对象压缩后以hash方式保存到redis，使用默认的压缩算法。
     * key不能认为的使用中文，可能导致乱码
     *
     * @param key
     *            redis中的key
     * @param fieldValues
     *            多个field的数据
     * @param <T>
     *            泛型
     * @param seconds
     *            过期（秒），如果为-1，则无过期
     * @return 是否保存成功
     */
    public static <T> boolean addHashSetWithCompress(String key, Map<String, T> fieldValues, int seconds) {
        // The key is encoded once and reused for both HMSET and EXPIRE.
        byte[] encodedKey = SafeEncoder.encode(key);

        Map<byte[], byte[]> compressedFieldValues = new HashMap<byte[], byte[]>();
        try {
            for (Map.Entry<String, T> entry : fieldValues.entrySet()) {
                byte[] field = SafeEncoder.encode(entry.getKey());
                // Each field is compressed on its own, so any single field can be read back alone
                // with getHashWithDecompress.
                byte[] value = CompressUtils.compress(entry.getValue());
                compressedFieldValues.put(field, value);
            }

            redisClient.hmset(encodedKey, compressedFieldValues);
            if (seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(encodedKey, seconds);
            }
        } catch (Exception e) {
            logger.error(null, e);
            return false;
        }
        return true;
    }

    /**
     * 将传入的对象压缩后保存到redis（整个key存放一个大数据），使用默认的压缩算法。
     * key中的不能出现汉字，会被被转换为utf-8编码存储，可以使用不带压缩的方式存储。
     *
     * @param key redis中的key
     * @param bigValue 大数据
     * @param <T>     泛型
     * @return 是否保存成功
     */
    public static <T> Boolean saveWithCompress(String key, T bigValue) {
        return saveWithCompress(key, bigValue, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /**
     * 将传入的对象压缩后保存到redis（整个key存放一个大数据），使用默认的压缩算法。
     * key中的不能出现汉字，会被被转换为utf-8编码存储，可以使用不带压缩的方式存储。
     *
     * @param key redis中的key
     * @param bigValue 大数据
     * @param seconds 过期时间s，如果为-1，则不过期
     * @param <T>     泛型
     * @return 是否保存成功
     */
    public static <T> Boolean saveWithCompress(String key, T bigValue, int seconds) {
        try {
            // Stores one compressed value under the key; getWithDecompress reads it back.
            byte[] compressedValue = CompressUtils.compress(bigValue);
            redisClient.set(SafeEncoder.encode(key), compressedValue);
            if (seconds != Constant.CACHE_NOTOVERDUE_SECONDS) {
                redisClient.expire(SafeEncoder.encode(key), seconds);
            }
            return true;
        } catch (Exception e) {
            logger.error(null, e);
            return false;
        }
    }

    /**
     * 从redis中获取hash数据，将获取的数据自动解压缩
     *
     * @param key redis中的key
     * @param field 字段
     * @param clazz 泛型类的类型
     * @param <T>     泛型
     * @return 解压后的对象
     */
    public static <T> T getHashWithDecompress(String key, String field, Class<T> clazz) {
        // This call is outside the try, so a client error propagates; only decompression errors
        // are caught. A missing field returns null.
        byte[] rawData = redisClient.hget(SafeEncoder.encode(key), SafeEncoder.encode(field));
        if (rawData == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
            // caller assigns the result.
            return (T) CompressUtils.uncompress(rawData);
        } catch (Exception e) {
            logger.error(null, e);
        }
        return null;
    }

    /**
     * 从redis中获取整个hash，将获取的数据自动解压缩
     *
     * @param key redis中的key
     * @param <T>     泛型
     * @return 解压后的field-value
     */
    public static <T> Map<String, T> getAllHashWithDecompress(String key) {
        Map<byte[], byte[]> rawData = redisClient.hgetAll(SafeEncoder.encode(key));
        // A missing key gives an empty map, which is decoded to an empty result. Null is returned
        // only when the client itself returns null.
        if (rawData == null) {
            return null;
        }

        Map<String, T> result = new HashMap<String, T>();
        try {
            for (Map.Entry<byte[], byte[]> entry : rawData.entrySet()) {
                byte[] rowKey = entry.getKey();
                byte[] rowValue = entry.getValue();
                // Field names are decoded as UTF-8, matching SafeEncoder on write. If any single
                // value fails to decompress, the whole call returns null rather than a partial
                // map.
                result.put(new String(rowKey, "UTF-8"), (T) CompressUtils.uncompress(rowValue));
            }
            return result;
        } catch (Exception e) {
            logger.error(null, e);
        }
        return null;
    }
    /**
     * 从redis中获取数据，将获取的数据自动解压缩
     *
     * @param key redis中的key
     * @param clazz 泛型类的类型
     * @param <T>     泛型
     * @return 解压后的对象
     */
    public static <T extends Serializable> T getWithDecompress(String key, Class<T> clazz) {
        // As in getHashWithDecompress, only decompression is guarded; a missing key returns null
        // and client errors propagate.
        byte[] rawData = redisClient.get(SafeEncoder.encode(key));
        if (rawData == null) {
            return null;
        }
        try {
            return (T) CompressUtils.uncompress(rawData);
        } catch (Exception e) {
            logger.error(null, e);
        }
        return null;
    }

    /**
     * 批量存储
     *
     * @param keyValues 要存的对象
     * @return 是否存储成功
     */
    public static boolean bulkSave(Map<String, Object> keyValues) {
        long start = System.currentTimeMillis();
        // How the batch is sent is up to the client implementation. The log records elapsed
        // milliseconds and the number of entries.
        boolean result = redisClient.bulkSave(keyValues);
        logger.info("{} ms : bulk set {} values", System.currentTimeMillis() - start, keyValues.size());
        return result;
    }


    /**
     * 批量删除
     *
     * @param keys 要删除的keys
     * @return 是否删除成功
     */
    public static boolean bulkDel(String... keys) {
        long start = System.currentTimeMillis();
        // Delegates the batch to the client and logs elapsed milliseconds and the number of keys
        // passed in.
        boolean result = redisClient.bulkDel(keys);
        logger.info("{} ms : bulk del {} values", System.currentTimeMillis() - start, keys.length);
        return result;
    }

}
