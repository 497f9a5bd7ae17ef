/*
 * Lets MyBatis build a Redis-backed cache from a mapper id, wrapped in LoggingCache.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import org.apache.ibatis.cache.decorators.LoggingCache;

/**
 * 用于Mybaties集成。
 */
@SuppressWarnings("deprecation")
public class MybatiesRedisCache extends LoggingCache {

    public MybatiesRedisCache(String id) {
        super(new RedisCache(id));
    }
}
