/*
 * Stores score-ordered members in Redis sorted sets and reads them back a page at a time. It uses
 * three key layouts: plain "prefix:NAME:field", index "NAME:prefix:field" (reached through the
 * protected methods that RedisHashHelper calls), and versioned "prefix:TYPE:field:version:dataId".
 * A separate pointer key records which of two versions readers see. addVersionSortSet writes the
 * version not currently pointed at and switches the pointer at the end, and getVersionSortSet
 * follows the pointer. Every read turns a 1-based page number into an offset and picks ascending
 * or descending order.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import com.torvoro.comp.afcatstarredis.constant.Constant;
import com.torvoro.comp.afcatstarredis.constant.SortType;
import com.torvoro.comp.afcatstarredis.constant.VersionType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.stereotype.Component;

@Component
public class RedisSortSetHelper {

    protected Boolean addIndexSortSet(String sortSetName, String sortField, double score, String member) {

        return addSortSet(sortSetName, sortField, score, member, true);
    }

    public Boolean addSortSet(String sortSetName, String sortField, double score, String member) {

        return addSortSet(sortSetName, sortField, score, member, false);
    }

    private Boolean addSortSet(String sortSetName, String sortField, double score, String member, boolean isIndex) {

        String cachkey = generateKey(sortSetName, sortField, isIndex);
        return RedisUtil.addSortSet(cachkey, score, member);
    }

    protected void addIndexSortSet(String sortSetName, String sortField, Map<String, Double> members) {

        addSortSet(sortSetName, sortField, members, true);
    }

    public void addSortSet(String sortSetName, String sortField, Map<String, Double> members) {

        addSortSet(sortSetName, sortField, members, false);
    }

    public void addVersionSortSet(String dataType, String sortField, Map<String, Map<String, Double>> datas) {

        String versionCacheKey = generateVersionKey(dataType, sortField);
        VersionType oldVersion = getCurrentVersionType(versionCacheKey);
        // A missing or unknown pointer counts as AVERSION, so the first call writes BVERSION keys.
        // Example: with the pointer at BVERSION, this call writes the AVERSION keys.
        VersionType currentVersion = oldVersion == VersionType.AVERSION ? VersionType.BVERSION : VersionType.AVERSION;

        // Only the dataIds in datas are cleared and rewritten in the target version. A
        // target-version set for any other dataId keeps whatever it held before.
        for (Map.Entry<String, Map<String, Double>> entry : datas.entrySet()) {
            String dataId = entry.getKey();
            Map<String, Double> members = entry.getValue();

            // 每次调用都在A/B版本之间切换，先清空目标版本的数据再写入
            String dataCachKey = generateVersionSortSetKey(currentVersion.toString(), dataType, sortField, dataId);
            RedisUtil.del(dataCachKey);
            RedisUtil.addSortSet(dataCachKey, members);
        }
        // The pointer is saved only after all sets are written, so readers keep paging the
        // previous version until then.
        RedisUtil.save(versionCacheKey, currentVersion.toString());
    }

    private void addSortSet(String sortSetName, String sortField, Map<String, Double> members, boolean isIndex) {

        String cachkey = generateKey(sortSetName, sortField, isIndex);
        RedisUtil.addSortSet(cachkey, members);
    }

    protected List<String> getIndexSortSet(String sortSetName, String sortField, int pageNum, int pageSize, SortType sort) {

        return getSortSet(sortSetName, sortField, pageNum, pageSize, sort, true);
    }

    public List<String> getSortSet(String sortSetName, String sortField, int pageNum, int pageSize, SortType sort) {

        return getSortSet(sortSetName, sortField, pageNum, pageSize, sort, false);
    }

    public List<String> getVersionSortSet(String dataType, String sortField, String dataId, int pageNum, int pageSize, SortType sort) {

        String versionCacheKey = generateVersionKey(dataType, sortField);
        // The pointer is read at call time, so a read that runs during addVersionSortSet still
        // sees the old version's sets.
        VersionType currentVersion = getCurrentVersionType(versionCacheKey);
        String cacheKey = generateVersionSortSetKey(currentVersion.toString(), dataType, sortField, dataId);
        
        // Pages start at 1. A pageNum of 0 or 1 gives offset 0, and pageNum 3 with pageSize 20
        // gives offset 40.
        int offset = (pageNum <= 1) ? 0 : (pageNum - 1) * pageSize;
        // A null sort type means ascending.
        if (sort == null || sort == SortType.AESC) {
            return RedisUtil.getSortFieldAesc(cacheKey, offset, pageSize);
        } else {
            return RedisUtil.getSortFieldDesc(cacheKey, offset, pageSize);
        }
    }

    private List<String> getSortSet(String sortSetName, String sortField, int pageNum, int pageSize, SortType sort, boolean isIndex) {

        String cacheKey = generateKey(sortSetName, sortField, isIndex);
        // 根据页码计算偏移量
        int offset = (pageNum <= 1) ? 0 : (pageNum - 1) * pageSize;
        // As in the versioned read, a null sort type pages ascending.
        if (sort == null || sort == SortType.AESC) {
            return RedisUtil.getSortFieldAesc(cacheKey, offset, pageSize);
        } else {
            return RedisUtil.getSortFieldDesc(cacheKey, offset, pageSize);
        }
    }

    /***
     * 【强制】 设置过期时间
     * 
     * @param sortSetName
     *            SortSet名称
     * @param sortField
     *            排序字段
     * @param seconds
     *            秒
     * @return
     */
    public Boolean expireSortSet(String sortSetName, String sortField, int seconds) {

        // Uses the plain layout only, so this cannot reach index or versioned sets.
        String cachkey = generateKey(sortSetName, sortField, false);
        return RedisUtil.expire(cachkey, seconds);
    }

    public Long getSortSetCount(String sortSetName, String sortField) {

        String cachkey = generateKey(sortSetName, sortField, false);
        // Counts the plain-layout set only.
        return RedisUtil.getSortSetCount(cachkey);
    }

    protected Boolean delIndexSortSet(String sortSetName, String sortField, String... members) {

        return delSortSet(sortSetName, sortField, true, members);
    }

    public Boolean delSortSet(String sortSetName, String sortField, String... members) {

        return delSortSet(sortSetName, sortField, false, members);
    }

    private Boolean delSortSet(String sortSetName, String sortField, boolean isIndex, String... members) {

        // Removes only the given members and leaves the key itself in place.
        String cachkey = generateKey(sortSetName, sortField, isIndex);
        return RedisUtil.delSortSet(cachkey, members);
    }

    protected Boolean delIndexSortSet(String sortSetName, String sortField) {

        return delSortSet(sortSetName, sortField, true);
    }

    public Boolean delSortSet(String sortSetName, String sortField) {

        return delSortSet(sortSetName, sortField, false);
    }

    private Boolean delSortSet(String sortSetName, String sortField, boolean isIndex) {

        String cachkey = generateKey(sortSetName, sortField, isIndex);
        // Deletes the whole sorted set key, unlike the variant that takes members.
        return RedisUtil.del(cachkey);
    }

    /**
     * Public so RedisHashHelper can build index keys for its deletes. Only the set name is
     * upper-cased, so the field's case matters: ("user","age",true) gives "USER:<prefix>:age".
     */
    public String generateKey(String sortSetName, String sortField, boolean isIndex) {

        return isIndex ? String.format("%s:%s:%s", sortSetName.toUpperCase(), Constant.REDIS_SORTSET_PREFIX, sortField) : String.format("%s:%s:%s",
                Constant.REDIS_SORTSET_PREFIX, sortSetName.toUpperCase(), sortField);
    }

    // 生成保存当前版本号的缓存键
    private String generateVersionKey(String dataType, String sortField) {
        return String.format("%s:%s:%s:%s", Constant.REDIS_SORTSET_PREFIX, dataType.toUpperCase(), sortField, Constant.REDIS_SORTSET_VERSIONFLAG);
    }

    // 生成指定版本的排序集合缓存键
    private String generateVersionSortSetKey(String versionType, String dataType, String sortField, String dataId) {
        // The version text sits between the field and the dataId, so each version keeps its own
        // set per dataId.
        return String.format("%s:%s:%s:%s:%s", Constant.REDIS_SORTSET_PREFIX, dataType.toUpperCase(), sortField, versionType, dataId);
    }

    private VersionType getCurrentVersionType(String versionCacheKey) {
        Object currentVersion = RedisUtil.get(versionCacheKey);
        // The stored text is upper-cased and matched against the enum's constant names.
        // EnumUtils.getEnum gives null for a null or unknown name, which falls back to AVERSION.
        String versionTypeStr = (currentVersion == null) ? null : currentVersion.toString().toUpperCase();
        VersionType versionType = EnumUtils.getEnum(VersionType.class, versionTypeStr);
        return versionType == null ? VersionType.AVERSION : versionType;
    }
}
