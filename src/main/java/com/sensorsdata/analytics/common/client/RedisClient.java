/*
 * Wraps a lazily built Jedis pool bound to one database index: each set or get borrows a
 * connection, and the try-with-resources block hands it back to the pool.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

import java.io.IOException;
import java.util.Properties;

/**
 * A small string key-value client on one Redis database. The address comes from the properties
 * sensors_analytics.redis.host and sensors_analytics.redis.port (default localhost:6379); nothing
 * connects until the first call.
 */
public class RedisClient {

    public static final String REDIS_HOST_KEY = "sensors_analytics.redis.host";
    public static final String REDIS_PORT_KEY = "sensors_analytics.redis.port";

    private final int db;
    private JedisPool pool;

    public RedisClient(int db) {
        // The index is only stored here; it takes effect when the pool is created on the first
        // call.
        this.db = db;
    }

    public void set(String key, String value) throws IOException {
        try (Jedis jedis = getJedis()) {
            jedis.set(key, value);
        }
    }

    public String get(String key) throws IOException {
        try (Jedis jedis = getJedis()) {
            // Returns null when the key is absent.
            return jedis.get(key);
        }
    }

    /**
     * Synchronized so concurrent first calls build only one pool; a non-numeric port property
     * fails here with NumberFormatException on the first call, not in the constructor.
     */
    private synchronized Jedis getJedis() throws IOException {
        if (pool == null) {
            Properties properties = SensorsAnalyticsUtils.getSAProperties();
            pool = new JedisPool(new JedisPoolConfig(), properties.getProperty(REDIS_HOST_KEY, "localhost"),
                    Integer.parseInt(properties.getProperty(REDIS_PORT_KEY, "6379")), Protocol.DEFAULT_TIMEOUT, null, db);
        }
        return pool.getResource();
    }
}
