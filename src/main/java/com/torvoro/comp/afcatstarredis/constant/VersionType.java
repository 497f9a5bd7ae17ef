package com.torvoro.comp.afcatstarredis.constant;

/**
 * 标签枚举,用于判断SortSet版本。<br/>
 * 
 */
public enum VersionType {
	// 版本A
	AVERSION,
	// 版本B
	BVERSION;
}
