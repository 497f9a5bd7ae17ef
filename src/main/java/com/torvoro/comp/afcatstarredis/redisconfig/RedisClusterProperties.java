/*
 * Holds the settings for a cluster connection as plain fields with a getter and setter each and no
 * checks. Nothing has a default, so until a setter runs the int settings are 0 and redisNodes is
 * null.
 */
package com.torvoro.comp.afcatstarredis.redisconfig;

import java.util.Set;

import redis.clients.jedis.HostAndPort;

/**
 * redis集群配置，由RedisUtil根据spring.redis.cluster.*填充。
 */
public class RedisClusterProperties {

    /**
     * A Set of HostAndPort, so a node listed twice with the same host and port is kept once.
     */
    private Set<HostAndPort> redisNodes;

    private int maxTotal;

    private int maxIdle;

    /**
     * Kept as an int, so a value above Integer.MAX_VALUE milliseconds cannot be stored.
     */
    private int maxWaitMillis;

    private int timeout;

    /**
     * Stored as given; it is not checked against the node count or anything else.
     */
    private int maxRedirection;

    public Set<HostAndPort> getRedisNodes() {
        return redisNodes;
    }

    public void setRedisNodes(Set<HostAndPort> redisNodes) {
        this.redisNodes = redisNodes;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public void setMaxWaitMillis(int maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxRedirection() {
        return maxRedirection;
    }

    public void setMaxRedirection(int maxRedirection) {
        this.maxRedirection = maxRedirection;
    }
}
