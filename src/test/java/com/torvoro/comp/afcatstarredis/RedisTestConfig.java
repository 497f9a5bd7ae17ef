/*
 * Provides the Spring setup the tests share: the component scan creates the helpers, and the two
 * beans give a RedisConnection to a local standalone server. bean() builds one application context
 * on first use and returns beans from it. Every test class in a JVM therefore sees whatever system
 * properties existed when the first bean was requested.
 */
package com.torvoro.comp.afcatstarredis;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * The caller's Spring configuration, as the README shows it: the helpers come from the component
 * scan, the RedisConnection bean from the local standalone server.
 */
@Configuration
@ComponentScan("com.torvoro.comp.afcatstarredis")
public class RedisTestConfig {

    /**
     * Static and never closed, so one context and its connections last for the whole test JVM.
     */
    private static AnnotationConfigApplicationContext context;

    /**
     * A bean of the one context a test JVM starts from this configuration.
     */
    public static synchronized <T> T bean(Class<T> type) {
        // The check and the creation are both inside the synchronized method, so two threads
        // asking at once cannot build two contexts.
        if (context == null) {
            context = new AnnotationConfigApplicationContext(RedisTestConfig.class);
        }
        return context.getBean(type);
    }

    @Bean
    public JedisConnectionFactory jedisConnectionFactory() {
        // The address is fixed, so the tests need a Redis server on the local default port.
        return new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
    }

    @Bean
    public RedisConnection redisConnection(JedisConnectionFactory factory) {
        // The connection is opened once and, as a singleton bean, the same connection goes to
        // every test that asks for it.
        return factory.getConnection();
    }
}
