// Stand-in for the framework's Redis plug-in, on Jedis's own JedisPool. A pool named group1_dbN is
// database N of one Redis server, whose host and port come from the settings redis.host and
// redis.port (system properties), by default this machine's 127.0.0.1:6379.
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class Redis {

    private static final Map<String, Redis> POOLS = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int database) {
        pool = new JedisPool(new JedisPoolConfig(), System.getProperty("redis.host", "127.0.0.1"),
                Integer.getInteger("redis.port", 6379), Protocol.DEFAULT_TIMEOUT, null, database);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return POOLS.computeIfAbsent(name, key -> new Redis(Integer.parseInt(key.substring(key.lastIndexOf("db") + 2))));
    }

    public Jedis getJedis() {
        return pool.getResource();
    }

    public String rpop(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.rpop(key);
        }
    }

    public long rpush(String key, String value) {
        try (Jedis jedis = getJedis()) {
            return jedis.rpush(key, value);
        }
    }
}
