/*
 * Holds one lazily built JedisUtil configured from tstar.redis.* keys. getJedis hands out
 * connections through it.
 */
package cn.com.selralor.tstar.common.datasource;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.utils.JedisUtil;

import redis.clients.jedis.Jedis;

/**
 * Redis连接池，配置见 common.xml 的 tstar.redis.*
 */
public class TStarRedisManager {

    private static TStarRedisManager instance;

    private final JedisUtil jedisUtil;

    private TStarRedisManager() {
        Configuration conf = CommonConfig.loaded();
        jedisUtil = new JedisUtil(conf.get("tstar.redis.host", "127.0.0.1"),
                conf.getInt("tstar.redis.port", 6379),
                conf.getInt("tstar.redis.database", 0),
                conf.get("tstar.redis.password"),
                conf.getInt("tstar.redis.pool.maxTotal", 8),
                conf.getInt("tstar.redis.pool.maxIdle", 8),
                conf.getInt("tstar.redis.pool.maxWaitMillis", 10000));
    }

    /**
     * Synchronized so that concurrent first calls create only one JedisUtil.
     */
    public static synchronized TStarRedisManager getInstance() {
        if (instance == null) {
            instance = new TStarRedisManager();
        }
        return instance;
    }

    public Jedis getJedis() {
        return jedisUtil.getJedis();
    }
}
