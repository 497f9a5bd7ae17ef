package com.torvoro.comp.afcatstarredis.distributelock;

import java.util.concurrent.TimeUnit;

/**
 * Runs a callback while holding the distributed lock named by its getLockName(); waitTime bounds
 * acquiring the lock, leaseTime bounds holding it.
 */
public interface DistributedLockTemplate {

	/****************************
	 * @description 默认分布式锁
	 *****************************/
	public <T> T lock(DistributedLockCallback<T> callback);

	/****************************
	 * @description 带超时时间的加锁
	 * @param callback
	 *            回调接口
	 * @param waitTime
	 *            获取锁等待时长
	 * @param leaseTime
	 *            加锁超时时长
	 * @param timeUnit
	 *            时间单位
	 *****************************/
	public <T> T lock(DistributedLockCallback<T> callback, long waitTime, long leaseTime, TimeUnit timeUnit);
}
