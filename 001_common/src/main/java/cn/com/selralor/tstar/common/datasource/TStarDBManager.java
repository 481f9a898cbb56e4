/*
 * Holds one lazily built pooled DataSource configured from tstar.database.* keys. Connections come
 * from getConnection, and callers must close them to return them to the pool.
 */
package cn.com.selralor.tstar.common.datasource;

import cn.com.selralor.tstar.common.Configuration;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关系数据库连接池，配置见 common.xml 的 tstar.database.*
 */
public class TStarDBManager {

    private static final Logger LOG = LoggerFactory.getLogger(TStarDBManager.class);

    private static TStarDBManager instance;

    private final HikariDataSource dataSource;

    private TStarDBManager() {
        Configuration conf = CommonConfig.loaded();

        HikariConfig config = new HikariConfig();
        // The driver defaults to the MySQL Connector/J class, the pool to 10 connections, and the
        // connection timeout to 10000 ms.
        config.setDriverClassName(conf.get("tstar.database.driver", "com.mysql.cj.jdbc.Driver"));
        config.setJdbcUrl(conf.get("tstar.database.url"));
        config.setUsername(conf.get("tstar.database.username"));
        config.setPassword(conf.get("tstar.database.password", ""));
        config.setMaximumPoolSize(conf.getInt("tstar.database.pool.max", 10));
        config.setConnectionTimeout(conf.getLong("tstar.database.pool.timeout.ms", 10000));
        // 数据库暂不可用时不阻止启动，取连接时再报错
        config.setInitializationFailTimeout(-1);
        config.setPoolName("TStarDBPool");
        dataSource = new HikariDataSource(config);
        LOG.info("Database pool for {} created.", config.getJdbcUrl());
    }

    /**
     * Synchronized so that concurrent first calls build only one pool.
     */
    public static synchronized TStarDBManager getInstance() {
        if (instance == null) {
            instance = new TStarDBManager();
        }
        return instance;
    }

    public boolean isAvailable() {
        // Borrows a connection and checks it with a 5-second timeout. try-with-resources returns
        // it to the pool, and a failure to borrow is logged and reported as false.
        try (Connection conn = getConnection()) {
            return conn.isValid(5);
        } catch (SQLException e) {
            LOG.error("Database is not available.", e);
            return false;
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
