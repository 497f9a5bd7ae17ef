/*
 * Supplies the value to load and store when a cache lookup misses.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

public interface ICacheCallBack<T> {
    /**
     * 缓存未命中。加载缓存对象。
     */
    public T execute();
}
