package com.torvoro.comp.afcatstarredis.distributelock;

/****************************
 * @description 处理业务逻辑
 *****************************/
public interface DistributedLockCallback<T> {

	/****************************
	 * @description 处理业务逻辑
	 *****************************/
	public T process();

	/****************************
	 * @description 获取锁的名称
	 *****************************/
	public String getLockName();
}
