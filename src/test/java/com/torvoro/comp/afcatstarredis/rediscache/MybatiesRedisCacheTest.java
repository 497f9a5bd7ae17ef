/*
 * Builds MyBatis by hand over an in-memory H2 database and the ItemMapper.xml mapper, whose cache
 * element names MybatiesRedisCache. The test shows that a select stores one Redis key starting
 * with "COM:test.ItemMapper:". It then changes the row with plain JDBC, which bypasses MyBatis,
 * and the next select still returns the cached value. Finally, an insert through MyBatis clears
 * those keys, so the next select reads the changed row.
 */
package com.torvoro.comp.afcatstarredis.rediscache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A mapper whose cache element names MybatiesRedisCache keeps its query results in Redis. */
public class MybatiesRedisCacheTest {

    @Test
    public void selectIsServedFromRedisUntilAnInsertClearsIt() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so the
        // table made below is still there for the MyBatis sessions.
        UnpooledDataSource dataSource = new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        try (InputStream mapper = Resources.getResourceAsStream("ItemMapper.xml")) {
            // Parsing registers the mapper's statements and its cache in the configuration, so it
            // must happen before the factory is built on the next line.
            new XMLMapperBuilder(mapper, configuration, "ItemMapper.xml", configuration.getSqlFragments()).parse();
        }
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        try (Connection connection = dataSource.getConnection(); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            connection.createStatement().execute("create table item (id int primary key, name varchar(20))");
            PreparedStatement insert = connection.prepareStatement("insert into item (id, name) values (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "first");
            insert.execute();
            // Deletes cache keys left by earlier runs, so the count after the first select starts
            // from zero.
            for (String key : jedis.keys("COM:test.ItemMapper:*")) {
                jedis.del(key);
            }

            try (SqlSession session = factory.openSession()) {
                // H2 upper-cases unquoted column names, so the row map uses the key "NAME".
                assertEquals("first", session.<Map<String, Object>> selectOne("test.ItemMapper.select", 1).get("NAME"));
            }
            // MyBatis puts second-level cache entries into the cache when the session closes, so
            // exactly one key exists after the session above has closed.
            assertEquals(1, jedis.keys("COM:test.ItemMapper:*").size());

            // This update goes through plain JDBC, so MyBatis does not flush its cache.
            PreparedStatement update = connection.prepareStatement("update item set name = ? where id = ?");
            update.setString(1, "changed");
            update.setInt(2, 1);
            update.execute();
            try (SqlSession session = factory.openSession()) {
                // The select still returns "first" although the row now holds "changed", which
                // shows the result came from Redis.
                assertEquals("first", session.<Map<String, Object>> selectOne("test.ItemMapper.select", 1).get("NAME"));
            }

            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", 2);
            item.put("name", "second");
            try (SqlSession session = factory.openSession()) {
                // The insert statement flushes its namespace cache at commit, which clears the
                // stored keys.
                session.insert("test.ItemMapper.insert", item);
                session.commit();
            }
            assertTrue(jedis.keys("COM:test.ItemMapper:*").isEmpty());
            try (SqlSession session = factory.openSession()) {
                // With the cache empty, the select reaches the database and sees the JDBC update.
                assertEquals("changed", session.<Map<String, Object>> selectOne("test.ItemMapper.select", 1).get("NAME"));
            }
        }
    }
}
