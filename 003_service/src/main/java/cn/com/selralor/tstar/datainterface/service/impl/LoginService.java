/*
 * Checks a username and password against the relational database. A match yields a UserInfo with
 * the user's group, contact fields, API key and the terminal types the user may access; no match
 * yields null. validateUser chooses a MySQL or Oracle form of one query from the connection's
 * product name. It hashes the password to a 32-character lowercase MD5 hex string and binds the
 * name and hash into both halves of a UNION ALL. The first half finds terminal types through the
 * user's T_GROUP row, and the second finds types whose name equals the user's group id. The
 * results are joined into one comma-separated column, which is then split back into a list.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.datainterface.service.common.DatabaseProductNames;
import cn.com.selralor.tstar.datainterface.service.entity.UserInfo;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginService {

	private final static Logger LOG = LoggerFactory.getLogger(LoginService.class);

	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static LoginService instance = new LoginService();

	private LoginService() {

	}

	public static LoginService getInstance() {
		return instance;
	}

	/**
	 * 用户登录验证，根据用户名/登录密码查询源数据库中用户信息
	 */
	public UserInfo validateUser(String username, String password) throws SQLException {

		// Null credentials return null without opening a connection, the same result as a failed
		// match.
		if (username == null || password == null) {
			return null;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UserInfo userInfo = null;
		StringBuilder sb = new StringBuilder();

		try {
			// The connection, statement and result set are all released in the finally block, on
			// success, on failure and on an unsupported product.
			conn = TStarDBManager.getInstance().getConnection();
			String groupConcatFunc = null;
			String databaseProduct = conn.getMetaData().getDatabaseProductName();
			// The product name is compared case-insensitively with DatabaseProductNames. Any other
			// product throws SQLException, which the catch below logs, reports and rethrows.
			if (DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)) {
				// GROUP_CONCAT joins the TTYPE_NAME values of each group with commas; the split
				// further down relies on that separator.
				groupConcatFunc = "GROUP_CONCAT";
				sb.append(" SELECT                                                         ");
				sb.append("     " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,       ");
				sb.append("     A.USER_NAME,                                               ");
				sb.append("     A.USER_ID,                                                 ");
				sb.append("     A.GROUP_ID,                                                ");
				sb.append("     A.MOBILE,                                                  ");
				sb.append("     A.EMAIL,                                                   ");
				sb.append("     A.INIT_VISIT_IP,                                           ");
				sb.append("     A.APIKEY,                                                  ");
				sb.append("     A.CREATE_TIME                                              ");
				sb.append(" FROM                                                           ");
				sb.append("     (                                                          ");
				sb.append("         SELECT                                                 ");
				sb.append("             T.TTYPE_NAME,                                      ");
				sb.append("             U.USER_NAME,                                       ");
				sb.append("             U.USER_ID,                                         ");
				sb.append("             U.GROUP_ID,                                        ");
				sb.append("             U.MOBILE,                                          ");
				sb.append("             U.EMAIL,                                           ");
				sb.append("             K.INIT_VISIT_IP,                                   ");
				sb.append("             K.APIKEY,                                          ");
				sb.append("             K.CREATE_TIME                                      ");
				sb.append("         FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
				sb.append("         WHERE                                                  ");
				sb.append("             K.USER_ID = U.USER_ID                              ");
				sb.append("         AND U.GROUP_ID = G.GROUP_ID                            ");
				sb.append("         AND G.GROUP_ID = T.GROUP_ID                            ");
				sb.append("         AND U.USER_NAME = ?                                    ");
				sb.append("         AND U.PASSWORD = ?                                     ");
				sb.append("         UNION ALL                                              ");
				sb.append("             SELECT                                             ");
				sb.append("                 T.TTYPE_NAME,                                  ");
				sb.append("                 U.USER_NAME,                                   ");
				sb.append("                 U.USER_ID,                                     ");
				sb.append("                 U.GROUP_ID,                                    ");
				sb.append("                 U.MOBILE,                                      ");
				sb.append("                 U.EMAIL,                                       ");
				sb.append("                 K.INIT_VISIT_IP ,                              ");
				sb.append("                 K.APIKEY,                                      ");
				sb.append("                K.CREATE_TIME                                   ");
				sb.append("             FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
				sb.append("             WHERE                                              ");
				sb.append("                 K.USER_ID = U.USER_ID                          ");
				// This half skips T_GROUP and joins terminal types directly where the user's
				// GROUP_ID equals the type name.
				sb.append("             AND U.GROUP_ID = T.TTYPE_NAME                      ");
				sb.append("             AND   U.USER_NAME = ?                              ");
				sb.append("             AND   U.PASSWORD = ?                               ");
				sb.append("     ) A                                                        ");
				// MySQL groups by USER_ID alone, giving one row per user while the other selected
				// columns come from the grouped rows.
				sb.append(" GROUP BY A.USER_ID                                             ");
			}

			else if (DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)) {
				// WM_CONCAT joins with commas, like GROUP_CONCAT, so both products produce the
				// same column format.
				groupConcatFunc = "WMSYS.WM_CONCAT";
				sb.append(" SELECT                                                         ");
				sb.append("     " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,       ");
				sb.append("     A.USER_NAME,                                               ");
				sb.append("     A.USER_ID,                                                 ");
				sb.append("     A.GROUP_ID,                                                ");
				sb.append("     A.MOBILE,                                                  ");
				sb.append("     A.EMAIL,                                                   ");
				sb.append("     A.INIT_VISIT_IP,                                           ");
				sb.append("     A.APIKEY,                                                  ");
				sb.append("     A.CREATE_TIME                                              ");
				sb.append(" FROM                                                           ");
				sb.append("     (                                                          ");
				sb.append("         SELECT                                                 ");
				sb.append("             T.TTYPE_NAME,                                      ");
				sb.append("             U.USER_NAME,                                       ");
				sb.append("             U.USER_ID,                                         ");
				sb.append("             U.GROUP_ID,                                        ");
				sb.append("             U.MOBILE,                                          ");
				sb.append("             U.EMAIL,                                           ");
				sb.append("             K.INIT_VISIT_IP,                                   ");
				sb.append("             K.APIKEY,                                          ");
				sb.append("             K.CREATE_TIME                                      ");
				sb.append("         FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
				sb.append("         WHERE                                                  ");
				sb.append("             K.USER_ID = U.USER_ID                              ");
				sb.append("         AND U.GROUP_ID = G.GROUP_ID                            ");
				sb.append("         AND G.GROUP_ID = T.GROUP_ID                            ");
				sb.append("         AND U.USER_NAME = ?                                    ");
				sb.append("         AND U.PASSWORD = ?                                     ");
				sb.append("         UNION ALL                                              ");
				sb.append("             SELECT                                             ");
				sb.append("                 T.TTYPE_NAME,                                  ");
				sb.append("                 U.USER_NAME,                                   ");
				sb.append("                 U.USER_ID,                                     ");
				sb.append("                 U.GROUP_ID,                                    ");
				sb.append("                 U.MOBILE,                                      ");
				sb.append("                 U.EMAIL,                                       ");
				sb.append("                 K.INIT_VISIT_IP ,                              ");
				sb.append("                 K.APIKEY,                                      ");
				sb.append("                K.CREATE_TIME                                   ");
				sb.append("             FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
				sb.append("             WHERE                                              ");
				sb.append("                 K.USER_ID = U.USER_ID                          ");
				sb.append("             AND U.GROUP_ID = T.TTYPE_NAME                  ");
				sb.append("             AND   U.USER_NAME = ?                              ");
				sb.append("             AND   U.PASSWORD = ?                               ");
				sb.append("     ) A                                                        ");
				// Oracle needs every non-aggregated selected column in GROUP BY, so all eight are
				// listed; this still gives one row per user, since each comes from that user's
				// rows.
				sb.append(			" GROUP BY A.USER_NAME, " +
						            "A.USER_ID, " +
						            "A.GROUP_ID, " +
						            "A.MOBILE, " +
									"A.EMAIL, " +
									"A.INIT_VISIT_IP, " +
									"A.APIKEY, " +
									"A.CREATE_TIME");
			}

			else {
				throw new SQLException("Not supported database product -> " + databaseProduct);
			}

			// The stored PASSWORD is compared with the MD5 hex form. The hash is computed once and
			// bound twice.
			String encryptPassword = MD5(password);
			String sql = sb.toString();
			stmt = conn.prepareStatement(sql);
			// Parameters 1 and 2 belong to the first half of the union and 3 and 4 to the second.
			// Both halves need the same name and hash, or one half finds nothing.
			stmt.setString(1, username);
			stmt.setString(2, encryptPassword);
			stmt.setString(3, username);
			stmt.setString(4, encryptPassword);

			rs = stmt.executeQuery();

			// Only the first row is read. Because every join is an inner join, a user with correct
			// credentials but no reachable terminal type also gets no row, and therefore null.
			if (rs.next()) {

				// Splits the joined column on commas, e.g. "A,B" becomes [A, B]. Arrays.asList
				// returns a fixed-size list, so callers cannot add to or remove from it.
				List<String> terminalTypeList = Arrays.asList(rs.getString("TTYPE_NAME").split(","));
				// INIT_VISIT_IP is read as an int and CREATE_TIME as a long, matching the UserInfo
				// constructor's argument order.
				userInfo = new UserInfo(
						rs.getString("GROUP_ID"), terminalTypeList, rs.getString("USER_NAME"),
						rs.getInt("USER_ID"), rs.getString("MOBILE"), rs.getString("EMAIL"), rs.getString("APIKEY"),
						rs.getInt("INIT_VISIT_IP"), rs.getLong("CREATE_TIME")
				);

			}
		} catch (Exception e) {
			// The failure is logged with its stack trace and reported to WatchDog, then rethrown
			// as is. Java's precise rethrow lets the method still declare only SQLException,
			// because the try block throws no other checked exception.
			LOG.error(e.getMessage(), e);
			WatchDog.reportException(e);
			throw e;
		} finally {
			DBUtil.close(rs, stmt, conn);
		}

		return userInfo;

	}

	/**
	 * md5加密, 32位小写加密串
	 */
	public static String MD5(String clearTextPassword) {

		// An MD5 digest is 16 bytes, and each byte becomes two hex characters, giving 32.
		StringBuffer sb = new StringBuffer(32);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(clearTextPassword.getBytes("utf-8"));
			for (int i = 0; i < array.length; i++) {
				// OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the low two,
				// which preserves leading zeros. For example, byte 0x0A becomes 0x10A, then "10a",
				// then "0a"; byte -1 masks to 0xFF, becomes 0x1FF, then "ff".
				sb.append(Integer.toHexString(array[i] & 0xFF | 0x100).toLowerCase()
						.substring(1,3));
			}
		} catch (Exception e) {
			// Any failure, including a null argument reaching getBytes, returns null instead of
			// throwing.
			return null;
		}
		return sb.toString();
	}

}
