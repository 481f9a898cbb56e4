/*
 * Closes JDBC resources, skipping nulls and logging close failures instead of throwing them.
 */
package cn.com.selralor.tstar.common.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关闭数据库资源，忽略 null
 */
public class DBUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DBUtil.class);

    public static void close(ResultSet rs) {
        // The cast picks the private AutoCloseable overload rather than calling this method again.
        close((AutoCloseable) rs);
    }

    public static void close(Statement stmt) {
        close((AutoCloseable) stmt);
    }

    public static void close(Connection conn) {
        close((AutoCloseable) conn);
    }

    public static void close(Statement stmt, Connection conn) {
        close(stmt);
        close(conn);
    }

    /**
     * Closes in reverse order of acquisition: result set, statement, then connection.
     */
    public static void close(ResultSet rs, Statement stmt, Connection conn) {
        close(rs);
        close(stmt);
        close(conn);
    }

    private static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // The exception is logged and not rethrown, so the resources after this one still
                // get closed.
                LOG.warn("Close {} error.", resource.getClass().getSimpleName(), e);
            }
        }
    }
}
