package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.common.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hive JDBC 连接，配置见 op-server.xml 的 tstar.op.hive.*
 */
public class HiveJdbcUtil {
	private static Logger logger = LoggerFactory.getLogger(HiveJdbcUtil.class);

	public static Connection getConnection() throws SQLException {
		Configuration conf = Configuration.getInstance();
		try {
			Class.forName(conf.get("tstar.op.hive.driver", "org.apache.hive.jdbc.HiveDriver"));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Hive driver not found", e);
		}
		return DriverManager.getConnection(conf.get("tstar.op.hive.url"), conf.get("tstar.op.hive.username", ""),
				conf.get("tstar.op.hive.password", ""));
	}

	/**
	 * 当前库下所有的表
	 */
	public static List<String> listTables() throws SQLException {
		List<String> tables = new ArrayList<String>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("show tables");
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		} finally {
			close(rs);
			close(stmt);
			close(conn);
		}
		return tables;
	}

	public static void close(Statement stmt) {
		close((AutoCloseable) stmt);
	}

	public static void close(ResultSet rs) {
		close((AutoCloseable) rs);
	}

	public static void close(Connection conn) {
		close((AutoCloseable) conn);
	}

	private static void close(AutoCloseable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Exception e) {
				logger.warn("close error {}", e.getMessage());
			}
		}
	}
}
