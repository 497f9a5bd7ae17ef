package com.torvoro.comp.afcatstarredis.constant;

/**
 * 排序类型枚举。<br/>
 * 
 */
public enum SortType {
	// 正序排序
	AESC,
	// 倒序排序
	DESC;
}
