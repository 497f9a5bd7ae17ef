/*
 * Keeps entity data and key/value data in Redis hashes under upper-cased names, using two key
 * layouts: plain hashes at "prefix:NAME" and index hashes at "NAME:prefix". An index hash stores
 * each entity object under its primary-key value, and each index column gets a sorted set of
 * key-to-score entries through RedisSortSetHelper. initIndexHashSet must run first, because it
 * records the key column and the comma-joined index columns under per-entity keys. Later index
 * adds, deletes and paging read those columns back. Several getters take a callback that loads the
 * data when the cache comes back empty, then store the result with the default expiry.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import com.torvoro.comp.afcatstarredis.constant.Constant;
import com.torvoro.comp.afcatstarredis.constant.SortType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RedisHashHelper {

    /**
     * Builds and fills the per-column index sorted sets, and builds their keys for deletes.
     */
    @Autowired
    private RedisSortSetHelper sortHelper;
    /**
     * Used only by keys() to run the Redis pattern lookup.
     */
    @Autowired
    private CacheHelper cacheHelper;

    public Long getHashSetCount(String hashName) {

        return getCount(hashName, false);
    }

    public Long getIndexHashSetCount(String entityName) {

        return getCount(entityName, true);
    }

    /**
     * The flag picks the key layout, so a plain hash and an index hash with the same name are
     * counted as separate keys.
     */
    private Long getCount(String hashName, boolean isIndexHash) {

        String hashCachkey = generateHashCacheKey(hashName, isIndexHash);
        return RedisUtil.getHashSetCount(hashCachkey);
    }

    /**
     * 存入索引缓存
     * 
     * @param entityName
     * @param obj
     * @return
     * @throws Exception
     */
    public Boolean addIndexHash(String entityName, Object obj) throws Exception {

        // getKeyColumn throws when no key column was stored, so this fails unless initIndexHashSet
        // ran for the entity. The isEmpty check also rejects an empty stored column name.
        String keyColumn = getKeyColumn(entityName);
        if (StringUtils.isEmpty(keyColumn)) {
            throw new Exception(Constant.REDIS_ADDHASH_ERROR);
        }
        String[] indexColumns = getIndexColumns(entityName);
        // Wraps the single object in a list so it takes the same reflection path as bulk adds: its
        // key field value becomes the hash field and its index fields become sorted-set scores.
        List<Object> objs = new ArrayList<Object>();
        objs.add(obj);
        return addIndexHashSetData(entityName, objs, keyColumn, indexColumns);
    }

    public <T extends Serializable> Boolean addHash(String hashName, String field, T obj) {

        // Passes Constant.CACHE_NOTOVERDUE_SECONDS as the expiry, as do the other overloads that
        // take no seconds argument.
        return addHash(hashName, field, obj, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    public <T> Boolean addHashWithCompress(String hashName, String field, T value) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.addHashWithCompress(cachkey, field, value, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    public <T extends Serializable> Boolean addHashSetWithCompress(String hashName, Map<String, T> fieldValus) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.addHashSetWithCompress(cachkey, fieldValus, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    public <T extends Serializable> Boolean addHashNX(String hashName, String field, T obj) {

        return addHashNX(hashName, field, obj, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    public <T extends Serializable> Boolean addHashNX(String hashName, String field, T obj, int seconds) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.addHashNX(cachkey, field, obj, seconds);
    }

    public <T extends Serializable> Boolean addHash(String hashName, String field, T obj, int seconds) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.addHash(cachkey, field, obj, seconds);
    }

    /***
     * 【强制】 将实体列表加入索引Hash中。 请注意，因为是将实体类加入索引中， 因此必须先调用initIndexHashSet。以获取主键信息。
     * 
     * @param entityName
     *            实体名称
     * @param list
     *            对象列表
     * @return 是否成功
     * @throws Exception
     */
    public <T> Boolean addIndexHashSet(String entityName, List<T> list) throws Exception {

        // getKeyColumn already throws REDIS_KEYCOLUMN_ERROR when the entity has no stored key
        // column.
        String keyColumn = getKeyColumn(entityName);
        if (keyColumn == null) {
            throw new Exception(Constant.REDIS_KEYCOLUMN_ERROR);
        }
        // Returns null when no index columns were stored, and addIndexHashSetData then throws
        // REDIS_INDEXHASH_ERROR.
        String[] indexColumns = getIndexColumns(entityName);
        return addIndexHashSetData(entityName, list, keyColumn, indexColumns);
    }

    public <T> Boolean addHashSet(String hashName, Map<String, T> dataMaps) {

        return addHashSet(hashName, dataMaps, Constant.CACHE_NOTOVERDUE_SECONDS);
    }

    /***
     * 【强制】向该Hash中添加缓存，只能使用场景: 无索引列，有索引列时需要使用addIndexHashSet
     * 
     * @param hashName
     * @param dataMaps
     * @param seconds
     * @return
     */
    public <T> Boolean addHashSet(String hashName, Map<String, T> dataMaps, int seconds) {

        String hashCachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.addHashSet(hashCachkey, dataMaps, seconds);
    }

    /***
     * 【强制】初始化缓存，生成缓存的索引列，只需要调用一次，
     * 缓存已存在时再次调用将抛出异常，如果需要新增或者删除索引列，必须先把该缓存删除
     * 
     * @param entityName
     *            实体名称
     * @param list
     *            初始化集合
     * @param keyColumn
     *            主键字段
     * @param indexColumns
     *            索引字段列表
     * @return
     * @throws Exception
     */
    public <T> Boolean initIndexHashSet(String entityName, List<T> list, String keyColumn, String... indexColumns)
            throws Exception {

        try {
            String cachkey = generateHashCacheKey(entityName, true);
            // Only the index hash key is checked. To change the columns, call delIndexHashSet
            // first, which removes the hash, the sorted sets and both metadata keys.
            if (RedisUtil.exists(cachkey)) {
                throw new Exception(Constant.REDIS_INITHASH_ERROR);
            }
            // The metadata is saved before the data is written, so if addIndexHashSetData throws
            // (for example on a String index field), the key and index columns remain stored.
            RedisUtil.save(generateKeyColumnCacheKey(entityName), keyColumn);
            // Stored as one comma-joined string that getIndexColumns splits back. Example:
            // "age","created" is saved as "age,created".
            RedisUtil.save(generateIndexColumnsCacheKey(entityName), StringUtils.arrayToCommaDelimitedString(indexColumns));
            // The Boolean result is not used; this method returns true whenever nothing throws.
            addIndexHashSetData(entityName, list, keyColumn, indexColumns);
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /***
     * 【强制】生成索引缓存
     * 
     * @param entityName
     * @param list
     * @param keyColumn
     * @param indexColumns
     * @return
     * @throws Exception
     */
    private <T> Boolean addIndexHashSetData(String entityName, List<T> list, String keyColumn, String... indexColumns)
            throws Exception {

        try {
            // At least one index column is required. Every object must supply a score for every
            // column.
            if (indexColumns == null || indexColumns.length <= 0) {
                throw new Exception(Constant.REDIS_INDEXHASH_ERROR);
            }
            // dataMaps maps key text to the object. indexMaps maps each column to a map of key
            // text to score. It is prefilled so each column gets a map even when the list is
            // empty.
            Map<String, Object> dataMaps = new HashMap<String, Object>();
            Map<String, Map<String, Double>> indexMaps = new HashMap<String, Map<String, Double>>();
            for (String index : indexColumns) {
                indexMaps.put(index, new HashMap<String, Double>());
            }
            for (Object obj : list) {
                Class<?> c = obj.getClass();
                // getDeclaredField looks only at fields declared on the runtime class itself, so a
                // key field inherited from a superclass raises NoSuchFieldException.
                Field keyField = c.getDeclaredField(keyColumn);
                if (keyField == null) {
                    throw new Exception(Constant.REDIS_INIT_ERROR_NOKEY);
                }
                keyField.setAccessible(true);
                Object keyvalue = keyField.get(obj);
                // The key value's toString is used both as the hash field and as the sorted-set
                // member. A null key value throws NullPointerException, and of two objects with
                // equal keys the later one wins.
                dataMaps.put(keyvalue.toString(), obj);

                for (String index : indexColumns) {
                    Field indexField = c.getDeclaredField(index);
                    if (indexField == null) {
                        throw new Exception(Constant.REDIS_INIT_ERROR_NOINDEXCOLUMN);
                    }
                    indexField.setAccessible(true);
                    Object scoreObj = indexField.get(obj);
                    // Numbers are parsed from their text (Integer 42 becomes 42.0) and Dates
                    // become epoch milliseconds. A null value or any other type throws the type
                    // error.
                    Double score = null;
                    if (scoreObj instanceof Number) {
                        score = Double.valueOf(scoreObj.toString());
                    } else if (scoreObj instanceof Date) {
                        score = Double.valueOf(((Date) scoreObj).getTime());
                    } else {
                        throw new Exception(Constant.REDIS_INIT_ERROR_INDEXCOLUMNTYPEERROR);
                    }
                    Map<String, Double> indexMap = indexMaps.get(index);
                    indexMap.put(keyvalue.toString(), score);
                    // Puts back the same map instance fetched above, so the entry is unchanged.
                    indexMaps.put(index, indexMap);
                }
            }
            // Writes one sorted set per column before the hash, passing an empty map for a column
            // when the list is empty.
            for (Map.Entry<String, Map<String, Double>> entry : indexMaps.entrySet()) {
                sortHelper.addIndexSortSet(entityName, entry.getKey(), entry.getValue());
            }
            String hashCachkey = generateHashCacheKey(entityName, true);
            // Unlike addHashSet, this write passes no seconds argument.
            return RedisUtil.addHashSet(hashCachkey, dataMaps);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public <T extends Serializable> List<T> getIndexHashSet(Class<T> clazz, String entityName, String sortField, int pageNum,
            int pageSize, SortType sortType) {

        // Gets one page of key strings from the column's sorted set, ordered by score.
        // RedisSortSetHelper turns the 1-based page into an offset: page 3 with size 10 gives
        // offset 20. These keys are then used as field names in the index hash.
        List<String> members = sortHelper.getIndexSortSet(entityName, sortField, pageNum, pageSize, sortType);
        String cachkey = generateHashCacheKey(entityName, true);
        return RedisUtil.getHashSet(clazz, cachkey, members.toArray(new String[members.size()]));
    }

    public <T extends Serializable> List<T> getAllValues(final Class<T> clazz, String hashName) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getAllHashValues(clazz, cachkey);
    }

    public <T extends Serializable> Map<String, T> getAllHashSet(final Class<T> clazz, String hashName) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getAllHashSet(clazz, cachkey);
    }

    public <T extends Serializable> List<T> getHashSet(final Class<T> clazz, String hashName, String... fields) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getHashSet(clazz, cachkey, fields);
    }

    public <T extends Serializable> Map<String, T> getHashMapSet(final Class<T> clazz, String hashName, String... fields) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getHashMapSet(clazz, cachkey, fields);
    }

    /***
     * 【强制】 根据回调函数从缓存读取列表，如果缓存里没有，则从回调函数中读取缺失的列表。并将读取后的列表加入到缓存中
     * 
     * @param clazz
     *            读取列表的类型
     * @param hashName
     *            缓存名称
     * @param callback
     *            回调函数
     * @return 列表
     */
    public <T extends Serializable> List<T> getAllValues(final Class<T> clazz, String hashName, ICacheCallBack<Map<String, T>> callback) {

        List<T> values = getAllValues(clazz, hashName);
        // The callback runs only when the cache is null or empty. Its results are cached with the
        // default expiry. If it returns null or empty, the original, possibly null, values are
        // returned.
        if ((null == values || values.isEmpty()) && callback != null) {
            Map<String, T> results = callback.execute();
            if (results != null && !results.isEmpty()) {
                addHashSet(hashName, results);
                values = new ArrayList<T>(results.values());
            }

        }
        return values;
    }

    public List<String> getAllKeys(String hashName) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getMapKeysByHashKey(cachkey);
    }

    /***
     * 【强制】 根据回调函数从缓存读取数据，如果缓存里没有，则从回调函数中读取缺失的数据。并将读取后的数据加入到缓存中
     * 
     * @param clazz
     *            读取数据的类型
     * @param hashName
     *            缓存名称
     * @param callback
     *            回调函数
     * @return 字段与值的映射
     */
    public <T extends Serializable> Map<String, T> getAllHashSet(final Class<T> clazz, String hashName, ICacheCallBack<Map<String, T>> callback) {

        Map<String, T> values = getAllHashSet(clazz, hashName);
        // Unlike the list variant, this returns whatever the callback produced, even null or an
        // empty map.
        if ((null == values || values.isEmpty()) && callback != null) {
            values = callback.execute();
            if (values != null && !values.isEmpty()) {
                addHashSet(hashName, values);
            }

        }
        return values;
    }

    /***
     * 【强制】 根据回调函数从缓存读取对象，如果缓存里没有，则从回调函数中读取缺失的对象。并将读取后的对象加入到缓存中
     * 
     * @param clazz
     *            对象类型
     * @param hashName
     *            缓存名称
     * @param field
     *            读取对象具体字段
     * @param callback
     *            回调函数
     * @return 对象
     */
    public <T extends Serializable> T getHash(final Class<T> clazz, String hashName, String field, ICacheCallBack<T> callback) {

        T value = getHash(clazz, hashName, field, false);
        // A missing field and a stored null value both count as a miss, so the callback runs again
        // for either.
        if (value == null && callback != null) {
            value = callback.execute();
            if (value != null) {
                addHash(hashName, field, value);
            }
        }
        return value;
    }

    public <T extends Serializable> T getHash(final Class<T> clazz, String hashName, String field) {

        return getHash(clazz, hashName, field, false);
    }

    public <T> T getHashWithDecompress(String key, String field, Class<T> clazz) {

        String cachkey = generateHashCacheKey(key, false);
        return RedisUtil.getHashWithDecompress(cachkey, field, clazz);
    }

    public <T> Map<String, T> getAllHashWithDecompress(String key) {

        String cachkey = generateHashCacheKey(key, false);
        return RedisUtil.getAllHashWithDecompress(cachkey);
    }

    public <T extends Serializable> T getIndexHash(Class<T> clazz, String entityName, String field) {

        return getHash(clazz, entityName, field, true);
    }

    private <T extends Serializable> T getHash(Class<T> clazz, String entityName, String field, boolean isIndexHash) {

        String cachkey = generateHashCacheKey(entityName, isIndexHash);
        return RedisUtil.getHash(clazz, cachkey, field);
    }

    public Object getHash(String hashName, String field) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.getHash(cachkey, field);
    }

    /***
     * 【强制】根据关键字来寻找Redis中所有Hash缓存
     * 
     * @param pattern
     * @return
     */
    public String[] keys(String pattern) {

        // An empty or null pattern gives null rather than an empty array.
        if (StringUtils.isEmpty(pattern)) {
            return null;
        }
        // Matches only plain hash keys, because index hash keys begin with the entity name.
        // Example: "user" becomes "<prefix>:*USER".
        pattern = String.format("%s:*%s", Constant.REDIS_HASH_PREFIX, pattern.toUpperCase());
        return cacheHelper.keys(pattern);
    }

    public boolean existHashSet(String hashName) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.exists(cachkey);
    }

    public boolean existHashKey(String hashName, String field) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.existHashKey(cachkey, field);
    }

    /***
     * 【强制】 设置过期时间
     * 
     * @param hashName
     *            Hash名称
     * @param seconds
     *            秒
     * @return
     */
    public boolean expireHashSet(String hashName, int seconds) {

        String cachkey = generateHashCacheKey(hashName, false);
        return RedisUtil.expire(cachkey, seconds);
    }

    public Boolean delHash(String hashName, String field) {

        return delHash(hashName, field, false);
    }

    public Boolean delIndexHash(String entityName, String field) {

        return delHash(entityName, field, true);
    }

    private Boolean delHash(String entityName, String field, boolean isIndexHash) {

        String cachkey = generateHashCacheKey(entityName, isIndexHash);
        // For an index hash, the member is first removed from each index column's sorted set, then
        // the hash field is removed. If no columns are stored, only the hash field goes.
        if (isIndexHash) {
            String[] indexColumns = getIndexColumns(entityName);
            if (indexColumns != null) {
                for (String column : indexColumns) {
                    String indexCachekey = sortHelper.generateKey(entityName, column, true);
                    RedisUtil.delSortSet(indexCachekey, field);
                }
            }
        }
        return RedisUtil.delHash(cachkey, field);
    }

    public Boolean delHashSet(String hashName) {

        return delHashSet(hashName, false);
    }

    public Boolean delIndexHashSet(String entityName) {

        return delHashSet(entityName, true);
    }

    private Boolean delHashSet(String entityName, boolean isIndexHash) {

        // Collects every key and deletes them in one RedisUtil.del call. For an index hash this
        // includes the column sorted sets and both metadata keys, which lets initIndexHashSet run
        // again. Returns true regardless of the del result.
        List<String> cacheKeys = new ArrayList<String>();
        if (isIndexHash) {
            String[] indexColumns = getIndexColumns(entityName);
            if (indexColumns != null) {
                for (String column : indexColumns) {
                    String indexCachekey = sortHelper.generateKey(entityName, column, true);
                    cacheKeys.add(indexCachekey);
                }
            }
            cacheKeys.add(generateKeyColumnCacheKey(entityName));
            cacheKeys.add(generateIndexColumnsCacheKey(entityName));
        }
        String hashCachkey = generateHashCacheKey(entityName, isIndexHash);
        cacheKeys.add(hashCachkey);
        RedisUtil.del(cacheKeys.toArray(new String[] {}));
        return true;
    }

    /***
     * 【强制】 获取缓存的键列
     * 
     * @param entityName
     *            实体名称
     * @return 键列
     * @throws Exception
     *             当指定的缓存没有查找到时
     */
    private String getKeyColumn(String entityName) throws Exception {

        // Throws rather than returning null, so callers never see a missing key column.
        Object keyColumn = RedisUtil.get(generateKeyColumnCacheKey(entityName));
        if (keyColumn == null) {
            throw new Exception(Constant.REDIS_KEYCOLUMN_ERROR);
        }
        return keyColumn.toString();
    }

    /***
     * 【强制】 获取缓存的索引列，如果未设置则返回为空。
     * 
     * @param entityName
     * @return
     */
    private String[] getIndexColumns(String entityName) {

        Object indexColumns = RedisUtil.get(generateIndexColumnsCacheKey(entityName));
        // Splits the text saved by initIndexHashSet: "age,created" becomes {"age","created"}.
        return indexColumns == null ? null : StringUtils.commaDelimitedListToStringArray(indexColumns.toString());
    }

    /***
     * 【强制】生成hashcacheKey
     * 
     * @param hashName
     *            缓存名
     * @return
     */
    private String generateHashCacheKey(String hashName, Boolean isIndexHash) {

        // The name is upper-cased, so "user" and "User" share a hash. Plain keys are "PREFIX:USER"
        // and index keys "USER:PREFIX". A null name throws NullPointerException.
        return isIndexHash ? String.format("%s:%s", hashName.toUpperCase(), Constant.REDIS_HASH_PREFIX) : String.format(
                "%s:%s", Constant.REDIS_HASH_PREFIX, hashName.toUpperCase());
    }

    private String generateKeyColumnCacheKey(String entityName) {

        // Shares the "ENTITY:" layout with the index hash, with a different suffix for the key
        // column.
        return String.format("%s:%s", entityName.toUpperCase(), Constant.REDIS_HASH_KEYCOUMNPREFIX);
    }

    private String generateIndexColumnsCacheKey(String entityName) {

        return String.format("%s:%s", entityName.toUpperCase(), Constant.REDIS_HASH_INDEXCOLUMNPREFIX);
    }
}
