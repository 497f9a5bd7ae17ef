/*
 * Holds the shared constants of the Redis component: error messages, key prefixes and separators,
 * Spring cluster property names, a node address pattern and the no-expiry marker.
 */
package com.torvoro.comp.afcatstarredis.constant;

import java.util.regex.Pattern;

/**
 * 静态变量和常量
 * 
 */
public final class Constant {

	/**
	 * Private, so this holder of static values is never instantiated.
	 */
	private Constant() {

	}

	public static final String REDIS_KEYCOLUMN_ERROR = "未找到对象的主键， 无法写入Hash.";
	public static final String REDIS_INIT_ERROR_NOKEY = "缓存初始化失败,关键字字段不存在";
	public static final String REDIS_INIT_ERROR_NOINDEXCOLUMN = "缓存初始化失败,索引字段不存在";
	public static final String REDIS_INIT_ERROR_INDEXCOLUMNTYPEERROR = "缓存初始化失败,索引字段只能为日期或数字类型";
	public static final String REDIS_ADDHASH_ERROR = "缓存写入失败，未找到对象的主键字段";
	public static final String REDIS_INITHASH_ERROR = "该缓存已存在，无法初始化。";
	public static final String REDIS_INDEXHASH_ERROR = "缓存无索引列，无法添加";
	public static final String REDIS_CLUSTER_NODEERROR = "redis集群配置节点ip或 port不合法";

	public static final String AUTOCACHE_KEY_PREFIX = "AUTOCACHE:";

	public static final String DIVISION_COLON = ":";
	public static final String CHAR_COMMA = ",";

	public static final String REDIS_SORTSET_PREFIX = "SORTSET";
	public static final String REDIS_SORTSET_VERSIONFLAG = "VERSION";
	public static final String REDIS_HASH_PREFIX = "HASH";
	public static final String REDIS_HASH_KEYCOUMNPREFIX = "KEYCOLUMN";
	public static final String REDIS_HASH_INDEXCOLUMNPREFIX = "INDEXCOLUMNS";

	/**
	 * Spring property keys for the cluster node list, pool limits, wait time, timeout and redirect
	 * count.
	 */
	public static final String REDIS_CLUSTER_NODES = "spring.redis.cluster.nodes";
	public static final String REDIS_CLUSTER_MAXTOTAL = "spring.redis.cluster.maxtotal";
	public static final String REDIS_CLUSTER_MAXIDLE = "spring.redis.cluster.maxidle";
	public static final String REDIS_CLUSTER_WAITMILLIS = "spring.redis.cluster.waitmillis";
	public static final String REDIS_CLUSTER_TIMEOUT = "spring.redis.cluster.timeout";
	public static final String REDIS_CLUSTER_MAX_REDIRECTS = "spring.redis.cluster.max-redirects";

	public static final Pattern REDIS_NODE_PATTERN = Pattern
			.compile("^.+[:]\\d{1,5}\\s*$");
	
	/**
	 * Expiry value that means no expiry: passed when the caller gives no seconds, and EXPIRE is then
	 * skipped.
	 */
	public static final int CACHE_NOTOVERDUE_SECONDS = -1;
}
