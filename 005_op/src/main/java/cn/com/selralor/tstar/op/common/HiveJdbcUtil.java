/*
 * Opens Hive JDBC connections from settings in the shared Configuration singleton, lists tables,
 * and hands closing of JDBC resources to DBUtil.
 */
package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.utils.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Hive JDBC 连接，配置见 op-server.xml 的 tstar.op.hive.*
 */
public class HiveJdbcUtil {

	public static Connection getConnection() throws SQLException {
		Configuration conf = Configuration.getInstance();
		try {
			// Loading the driver class registers it with DriverManager; the Hive driver is the
			// default when no driver is configured.
			Class.forName(conf.get("tstar.op.hive.driver", "org.apache.hive.jdbc.HiveDriver"));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Hive driver not found", e);
		}
		// The URL has no default, while username and password fall back to empty strings.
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
			// Each call opens its own connection; the finally block closes result set, statement
			// and connection in that order, even when the query throws.
			conn = getConnection();
			stmt = conn.createStatement();
			// Lists the tables of the database that the connection URL selects.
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
		DBUtil.close(stmt);
	}

	public static void close(ResultSet rs) {
		DBUtil.close(rs);
	}

	public static void close(Connection conn) {
		DBUtil.close(conn);
	}
}
