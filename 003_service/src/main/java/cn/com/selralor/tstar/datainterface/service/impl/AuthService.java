/*
 * Resolves an API key to a UserInfo record from an in-memory map backed by the database. The
 * record holds the user's group, contact details, initial visit IP and the terminal type names
 * found for that user. A single eagerly built instance starts a daemon thread. After a two-second
 * delay, that thread reloads every key into the map on a fixed interval. Meanwhile
 * getUserInfoFromCache serves request threads and falls back to a single-key query when an entry
 * is missing or older than that interval. Both queries choose MySQL or Oracle SQL from the
 * connection's reported product name and reject any other database.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.datainterface.service.common.DatabaseProductNames;
import cn.com.selralor.tstar.datainterface.service.entity.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists, reached through getInstance; the private constructor prevents any
 * other from being built.
 */
public class AuthService {

	private static final Logger LOG = LoggerFactory.getLogger(AuthService.class);

	/**
	 * Built when the class initializes, so the loader thread is already running when the first
	 * caller obtains the instance, before anyone can change the interval.
	 */
	private static AuthService instance = new AuthService();

	public static AuthService getInstance() {
		return instance;
	}

	/**
	 * Instance field initializers run before this body, so the map, the loader and the 300-second
	 * default are all set when the loader thread is started here.
	 */
	private AuthService() {
		// 启动加载器
		authInfoLoaderStart();
	}

	/**
	 * Keyed by API key and written by both the loader thread and request threads, hence a
	 * concurrent map. Entries are only added or replaced, never removed.
	 */
	private final Map<String, UserInfo> AUTH_INFO_MAP = new ConcurrentHashMap<String, UserInfo>();
	/**
	 * One loader object is shared by every thread started from authInfoLoaderStart, so its
	 * interval setting applies to all of them at once.
	 */
	private final AuthInfoLoader loader = new AuthInfoLoader();
	/**
	 * Serves two roles: the loader's sleep between full reloads, and the age after which
	 * getUserInfoFromCache treats a cached entry as stale.
	 */
	private int authInfoReloadIntervalSec = 300;// default 5 min

	/**
	 * 启动权限信息全更新加载器
	 * 
	 * @param reloadIntervalSec 刷新间隔
	 */
	public void authInfoLoaderStart(int reloadIntervalSec) {
		// From here on the new value also changes the staleness window that getUserInfoFromCache
		// applies to cached entries.
		this.authInfoReloadIntervalSec = reloadIntervalSec;
		// This starts an additional thread. The thread started by the constructor keeps running on
		// the same loader and picks up the new interval on its next sleep.
		authInfoLoaderStart();
	}

	/**
	 * 启动权限信息全更新加载器,使用默认的
	 */
	public void authInfoLoaderStart() {
		loader.setReloadIntervalSec(authInfoReloadIntervalSec);
		// Each call creates and starts a new thread over the same shared loader object.
		Thread authLoader = new Thread(loader, "auth-info-loader");
		// Daemon, so the endless reload loop does not keep the JVM alive at shutdown.
		authLoader.setDaemon(true);
		authLoader.start();
	}

	/**
	 * 从缓存中根据key得到用户信息
	 * 
	 * @param apiKey key
	 * @return 用户信息
	 * @throws Exception 查询操作异常
	 */
	public UserInfo getUserInfoFromCache(String apiKey) throws Exception {
		// A null key returns null without touching the database or the map.
		if (apiKey == null) {
			LOG.warn("ApiKey is null.");
			return null;
		}

		UserInfo userInfo = AUTH_INFO_MAP.get(apiKey);
		// A miss or a stale entry triggers a single-key query. For example, with the 300-second
		// default, an entry loaded 301 seconds ago is fetched again.
		if (userInfo == null || isUserInfoOutOfDate(userInfo)) {
			try {
				userInfo = getUserInfoFromDB(apiKey);
			} catch (Exception e) {
				// The original exception is not attached to this one; getUserInfoFromDB has
				// already logged it and reported it to WatchDog.
				throw new Exception("Query auth info from db failed.");
			}

			// When the database has no matching row, null is returned and any stale entry already
			// in the map is left as it was.
			if (userInfo == null) {
				return null;
			}

			// 同步到缓存
			AUTH_INFO_MAP.put(apiKey, userInfo);
		}

		return userInfo;
	}

	// 是否过期
	private boolean isUserInfoOutOfDate(UserInfo userInfo) {
		long loadTime = userInfo.getLoadTime();

		// The interval is converted to milliseconds: 300 seconds gives 300000, so an entry loaded
		// at time t counts as stale from t + 300001 ms.
		return (System.currentTimeMillis() - loadTime) > (this.authInfoReloadIntervalSec * 1000);
	}

	/**
	 * Runs one query for a single key and builds a UserInfo stamped with the current time, or
	 * returns null when no row matches.
	 */
	private UserInfo getUserInfoFromDB(String apiKey) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UserInfo userInfo = null;
		StringBuilder sb = new StringBuilder();

		try {
			conn = TStarDBManager.getInstance().getConnection();

			String groupConcatFunc = null;
			// The product name reported by the driver selects the SQL dialect. The two branches
			// differ only in the string-aggregation function and the GROUP BY list.
			String databaseProduct = conn.getMetaData().getDatabaseProductName();
			if (DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)) {
				groupConcatFunc = "GROUP_CONCAT";
				sb.append(" SELECT                                                         ");
				sb.append("     " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,       ");
				sb.append("     A.USER_NAME,                                               ");
				sb.append("     A.USER_ID,                                                 ");
				sb.append("     A.GROUP_ID,                                                ");
				sb.append("     A.MOBILE,                                                  ");
				sb.append("     A.EMAIL,                                                   ");
				sb.append("     A.INIT_VISIT_IP                                            ");
				sb.append(" FROM                                                           ");
				sb.append("     (                                                          ");
				sb.append("         SELECT                                                 ");
				sb.append("             T.TTYPE_NAME,                                      ");
				sb.append("             U.USER_NAME,                                       ");
				sb.append("             U.USER_ID,                                         ");
				sb.append("             U.GROUP_ID,                                        ");
				sb.append("             U.MOBILE,                                          ");
				sb.append("             U.EMAIL,                                           ");
				sb.append("             K.INIT_VISIT_IP                                    ");
				// The first UNION ALL branch reaches terminal types through T_GROUP, matching on
				// group id.
				sb.append("         FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
				sb.append("         WHERE                                                  ");
				sb.append("             K.USER_ID = U.USER_ID                              ");
				sb.append("         AND U.GROUP_ID = G.GROUP_ID                            ");
				sb.append("         AND G.GROUP_ID = T.GROUP_ID                            ");
				sb.append("         AND K.APIKEY = ?                                       ");
				sb.append("         UNION ALL                                              ");
				sb.append("             SELECT                                             ");
				sb.append("                 T.TTYPE_NAME,                                  ");
				sb.append("                 U.USER_NAME,                                   ");
				sb.append("                 U.USER_ID,                                     ");
				sb.append("                 U.GROUP_ID,                                    ");
				sb.append("                 U.MOBILE,                                      ");
				sb.append("                 U.EMAIL,                                       ");
				sb.append("                 K.INIT_VISIT_IP                                ");
				sb.append("             FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
				sb.append("             WHERE                                              ");
				sb.append("                 K.USER_ID = U.USER_ID                          ");
				// The second branch matches the user's GROUP_ID directly against a terminal type
				// name, without going through T_GROUP.
				sb.append("             AND U.GROUP_ID = T.TTYPE_NAME                  ");
				sb.append("             AND K.APIKEY = ?                                   ");
				sb.append("     ) A                                                        ");
				// Grouping by user id collapses the rows of both branches into one row per user,
				// with TTYPE_NAME aggregated into a single comma-separated string.
				sb.append(" GROUP BY A.USER_ID                                             ");
			} else if (DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)) {
				groupConcatFunc = "WMSYS.WM_CONCAT";
				sb.append(" SELECT                                                         ");
				sb.append("     " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,       ");
				sb.append("     A.USER_NAME,                                               ");
				sb.append("     A.USER_ID,                                                 ");
				sb.append("     A.GROUP_ID,                                                ");
				sb.append("     A.MOBILE,                                                  ");
				sb.append("     A.EMAIL,                                                   ");
				sb.append("     A.INIT_VISIT_IP                                            ");
				sb.append(" FROM                                                           ");
				sb.append("     (                                                          ");
				sb.append("         SELECT                                                 ");
				sb.append("             T.TTYPE_NAME,                                      ");
				sb.append("             U.USER_NAME,                                       ");
				sb.append("             U.USER_ID,                                         ");
				sb.append("             U.GROUP_ID,                                        ");
				sb.append("             U.MOBILE,                                          ");
				sb.append("             U.EMAIL,                                           ");
				sb.append("             K.INIT_VISIT_IP                                    ");
				sb.append("         FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
				sb.append("         WHERE                                                  ");
				sb.append("             K.USER_ID = U.USER_ID                              ");
				sb.append("         AND U.GROUP_ID = G.GROUP_ID                            ");
				sb.append("         AND G.GROUP_ID = T.GROUP_ID                            ");
				sb.append("         AND K.APIKEY = ?                                       ");
				sb.append("         UNION ALL                                              ");
				sb.append("             SELECT                                             ");
				sb.append("                 T.TTYPE_NAME,                                  ");
				sb.append("                 U.USER_NAME,                                   ");
				sb.append("                 U.USER_ID,                                     ");
				sb.append("                 U.GROUP_ID,                                    ");
				sb.append("                 U.MOBILE,                                      ");
				sb.append("                 U.EMAIL,                                       ");
				sb.append("                 K.INIT_VISIT_IP                                ");
				sb.append("             FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
				sb.append("             WHERE                                              ");
				sb.append("                 K.USER_ID = U.USER_ID                          ");
				sb.append("                 AND U.GROUP_ID = T.TTYPE_NAME");
				sb.append("             AND K.APIKEY = ?                                   ");
				sb.append("     ) A                                                        ");
				// Oracle requires every non-aggregated selected column to appear in the GROUP BY,
				// so all of them are listed here.
				sb.append(" GROUP BY A.USER_ID, A.USER_NAME, A.GROUP_ID, A.MOBILE, A.EMAIL, A.INIT_VISIT_IP");
			} else {
				throw new SQLException("Not supported database product -> " + databaseProduct);
			}

			String sql = sb.toString();

			stmt = conn.prepareStatement(sql);
			// The key is bound twice, once for the APIKEY placeholder in each UNION ALL branch.
			stmt.setString(1, apiKey);
			stmt.setString(2, apiKey);
			rs = stmt.executeQuery();

			// Only the first row is read. Both branches join T_TERMINALTYPE, so a key with no
			// terminal type yields no row and the method returns null.
			if (rs.next()) {
				String group = rs.getString("GROUP_ID");
				String terminalTypes = rs.getString("TTYPE_NAME");
				String username = rs.getString("USER_NAME");
				int userId = rs.getInt("USER_ID");
				String mobile = rs.getString("MOBILE");
				String email = rs.getString("EMAIL");
				int initVisitIp = rs.getInt("INIT_VISIT_IP");

				// Splits the aggregated names back into a list, so "A,B" becomes [A, B].
				// Arrays.asList returns a fixed-size list.
				List<String> terminalTypeList = Arrays.asList(terminalTypes.split(","));
				userInfo = new UserInfo(group, terminalTypeList, username, userId, mobile, email, apiKey, initVisitIp,
						System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Logged and reported here, then rethrown for getUserInfoFromCache to wrap.
			LOG.error(e.getMessage(), e);
			WatchDog.reportException(e);
			throw e;
		} finally {
			// Closes the result set, statement and connection whether the query succeeded or
			// failed.
			DBUtil.close(rs, stmt, conn);
		}

		return userInfo;
	}
	
	/**
	 * 加载完整的用户鉴权信息到缓存
	 */
	private class AuthInfoLoader implements Runnable {

		/**
		 * Overwritten with the outer instance's interval each time authInfoLoaderStart runs.
		 */
		private int reloadIntervalSec = 300;// default 5 min

		public int getReloadIntervalSec() {
			return reloadIntervalSec;
		}

		public void setReloadIntervalSec(int reloadIntervalSec) {
			this.reloadIntervalSec = reloadIntervalSec;
		}

		@Override
		public void run() {
			try {
				// 系统启动的时候先等两秒再加载
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// An interrupt only cuts the startup delay short and is logged; the reload loop
				// still begins.
				LOG.warn(e.getMessage());
			}

			// The loop never exits: a failed load is logged as a warning, and the next attempt
			// waits the full interval.
			for (;;) {
				try {
					this.loadAuthInfo();
				} catch (Exception e) {
					LOG.warn(e.getMessage(), e);
				}

				try {
					// The interval is read on every cycle, so a change made through
					// authInfoLoaderStart takes effect after the current sleep; 300 seconds sleeps
					// 300000 ms.
					Thread.sleep(getReloadIntervalSec() * 1000);
				} catch (InterruptedException e) {
					// Interrupts are logged and swallowed, so interrupting this thread does not
					// stop the reload loop.
					LOG.warn(e.getMessage());
				}
			}

		}

		/**
		 * Reads every key in one query and overwrites each key's map entry. Keys missing from the
		 * result keep whatever entry they already had.
		 */
		private void loadAuthInfo() throws Exception {
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			StringBuilder sb = new StringBuilder();

			try {
				conn = TStarDBManager.getInstance().getConnection();

				String groupConcatFunc = null;
				String databaseProduct = conn.getMetaData().getDatabaseProductName();
				if (DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)) {
					groupConcatFunc = "GROUP_CONCAT";
					sb.append(" SELECT                                                     ");
					sb.append("    " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,    ");
					sb.append("    A.USER_NAME,                                            ");
					sb.append("    A.USER_ID,                                              ");
					sb.append("    A.GROUP_ID,                                             ");
					sb.append("    A.MOBILE,                                               ");
					sb.append("    A.EMAIL,                                                ");
					sb.append("    A.APIKEY,                                               ");
					sb.append("    A.INIT_VISIT_IP                                         ");
					sb.append(" FROM                                                       ");
					sb.append("    (                                                       ");
					sb.append("     SELECT                                                 ");
					sb.append("         T.TTYPE_NAME,                                      ");
					sb.append("         U.USER_NAME,                                       ");
					sb.append("         U.USER_ID,                                         ");
					sb.append("         U.GROUP_ID,                                        ");
					sb.append("         U.MOBILE,                                          ");
					sb.append("         U.EMAIL,                                           ");
					sb.append("         K.APIKEY,                                          ");
					sb.append("         K.INIT_VISIT_IP                                    ");
					sb.append("     FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
					sb.append("     WHERE                                                  ");
					sb.append("         K.USER_ID = U.USER_ID                              ");
					sb.append("     AND U.GROUP_ID = G.GROUP_ID                            ");
					sb.append("     AND G.GROUP_ID = T.GROUP_ID                            ");
					sb.append("     UNION ALL                                              ");
					sb.append("         SELECT                                             ");
					sb.append("             T.TTYPE_NAME,                                  ");
					sb.append("             U.USER_NAME,                                   ");
					sb.append("             U.USER_ID,                                     ");
					sb.append("             U.GROUP_ID,                                    ");
					sb.append("             U.MOBILE,                                      ");
					sb.append("             U.EMAIL,                                       ");
					sb.append("             K.APIKEY,                                      ");
					sb.append("             K.INIT_VISIT_IP                                ");
					sb.append("         FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
					sb.append("         WHERE                                              ");
					sb.append("             K.USER_ID = U.USER_ID                          ");
					sb.append("             AND U.GROUP_ID = T.TTYPE_NAME                  ");
					sb.append("    ) A                                                     ");
					// APIKEY is part of the GROUP BY, so each key yields its own row carrying the
					// concatenated terminal names of that key's user.
					sb.append(" GROUP BY A.USER_NAME, A.USER_ID, A.GROUP_ID, A.MOBILE, A.EMAIL, A.INIT_VISIT_IP, A.APIKEY ");
				} else if (DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)) {
					groupConcatFunc = "WMSYS.WM_CONCAT";
					sb.append(" SELECT                                                     ");
					sb.append("    " + groupConcatFunc + "(A.TTYPE_NAME) AS TTYPE_NAME,    ");
					sb.append("    A.USER_NAME,                                            ");
					sb.append("    A.USER_ID,                                              ");
					sb.append("    A.GROUP_ID,                                             ");
					sb.append("    A.MOBILE,                                               ");
					sb.append("    A.EMAIL,                                                ");
					sb.append("    A.APIKEY,                                               ");
					sb.append("    A.INIT_VISIT_IP                                         ");
					sb.append(" FROM                                                       ");
					sb.append("    (                                                       ");
					sb.append("     SELECT                                                 ");
					sb.append("         T.TTYPE_NAME,                                      ");
					sb.append("         U.USER_NAME,                                       ");
					sb.append("         U.USER_ID,                                         ");
					sb.append("         U.GROUP_ID,                                        ");
					sb.append("         U.MOBILE,                                          ");
					sb.append("         U.EMAIL,                                           ");
					sb.append("         K.APIKEY,                                          ");
					sb.append("         K.INIT_VISIT_IP                                    ");
					sb.append("     FROM T_USER U, T_APIKEY K, T_GROUP G, T_TERMINALTYPE T ");
					sb.append("     WHERE                                                  ");
					sb.append("         K.USER_ID = U.USER_ID                              ");
					sb.append("     AND U.GROUP_ID = G.GROUP_ID                            ");
					sb.append("     AND G.GROUP_ID = T.GROUP_ID                            ");
					sb.append("     UNION ALL                                              ");
					sb.append("         SELECT                                             ");
					sb.append("             T.TTYPE_NAME,                                  ");
					sb.append("             U.USER_NAME,                                   ");
					sb.append("             U.USER_ID,                                     ");
					sb.append("             U.GROUP_ID,                                    ");
					sb.append("             U.MOBILE,                                      ");
					sb.append("             U.EMAIL,                                       ");
					sb.append("             K.APIKEY,                                      ");
					sb.append("             K.INIT_VISIT_IP                                ");
					sb.append("         FROM T_USER U, T_APIKEY K, T_TERMINALTYPE T        ");
					sb.append("         WHERE                                              ");
					sb.append("             K.USER_ID = U.USER_ID                          ");
					sb.append("             AND U.GROUP_ID = T.TTYPE_NAME                  ");
					sb.append("    ) A                                                     ");
					sb.append(" GROUP BY A.USER_NAME, A.USER_ID, A.GROUP_ID, A.MOBILE, A.EMAIL, A.INIT_VISIT_IP, A.APIKEY ");
				} else {
					throw new SQLException("Not supported database product -> " + databaseProduct);
				}

				String sql = sb.toString();

				// A plain Statement is enough here because this query binds no parameters.
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);

				UserInfo userInfo;
				String apiKey;

				// One timestamp covers the whole batch, so every entry written by this load
				// becomes stale at the same moment.
				long curTime = System.currentTimeMillis();
				while (rs.next()) {
					apiKey = rs.getString("APIKEY");
					// Rows whose key is null or empty are skipped rather than cached.
					if (StringUtils.isEmpty(apiKey)) {
						continue;
					}

					String group = rs.getString("GROUP_ID");
					String terminalTypes = rs.getString("TTYPE_NAME");
					String username = rs.getString("USER_NAME");
					int userId = rs.getInt("USER_ID");
					String mobile = rs.getString("MOBILE");
					String email = rs.getString("EMAIL");
					int initVisitIp = rs.getInt("INIT_VISIT_IP");

					List<String> terminalTypeList = Arrays.asList(terminalTypes.split(","));
					userInfo = new UserInfo(group, terminalTypeList, username, userId, mobile, email, apiKey, initVisitIp,
							curTime);

					AUTH_INFO_MAP.put(apiKey, userInfo);
				}
			} catch (Exception e) {
				// Reported to WatchDog but not logged here; run() logs the rethrown exception as a
				// warning.
				WatchDog.reportException(e);
				throw e;
			} finally {
				DBUtil.close(rs, stmt, conn);
			}

		}
	}
}
