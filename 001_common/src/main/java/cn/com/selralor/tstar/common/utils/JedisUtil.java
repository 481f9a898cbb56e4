/*
 * Wraps a Jedis connection pool built in the constructor from host, port, database and an optional
 * password, with a 2000 ms timeout. Callers borrow a connection with getJedis and give it back
 * through the static close, which swallows errors so it can sit in a finally block.
 */
package cn.com.selralor.tstar.common.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JedisUtil.class);

    private JedisPool pool;

    private final String host;
    private final int port;
    private final int database;
    private final String password;

    private int poolMaxTotal;
    private int poolMaxIdle;
    private int poolMaxWaitMillis;

    public JedisUtil(String host, int port, int database, String password, int poolMaxTotal, int poolMaxIdle, int poolMaxWaitMillis) {
        this.host = host;
        this.port = port;
        this.database = database;
        // An empty password becomes null, so the pool connects without authenticating.
        this.password = StringUtils.isEmpty(password) ? null : password;

        this.poolMaxTotal = poolMaxTotal;
        this.poolMaxIdle = poolMaxIdle;
        this.poolMaxWaitMillis = poolMaxWaitMillis;

        if (StringUtils.isBlank(this.host))
            throw new IllegalArgumentException("Arguments <host> is null or blank.");

        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(this.poolMaxTotal);
        config.setMaxIdle(this.poolMaxIdle); //最大空闲数
        config.setMaxWaitMillis(this.poolMaxWaitMillis);

        pool = new JedisPool(config, this.host, this.port, 2000, this.password, this.database);
    }

    /**
     * Pool limits come from JedisPoolConfig defaults here; the three sizing fields stay zero.
     */
    public JedisUtil(String host, int port, int database, String password) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.password = StringUtils.isEmpty(password) ? null : password;

        if (StringUtils.isBlank(this.host))
            throw new IllegalArgumentException("Arguments <host> is null or blank.");

        JedisPoolConfig config = new JedisPoolConfig();

        pool = new JedisPool(config, this.host, this.port, 2000, this.password, this.database);
    }

    public Jedis getJedis() {
        // When every pooled connection is out, this waits up to the pool's wait limit before
        // throwing.
        return pool.getResource();
    }

    public static void close(Jedis jedis) {
        if (jedis != null) {
            try {
                // On a pooled Jedis, close returns the connection to the pool rather than ending
                // it.
                jedis.close();
            } catch (Exception e) {

            }
        }
    }
}
