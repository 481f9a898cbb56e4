/*
 * Timer task that keeps one statistic row per gateway address and day, holding the day's total
 * message count and its peak number of online terminals. The constructor fixes the current date.
 * It then either loads today's stored count into the shared Gateway.todayTotalMsgCnt counter or
 * inserts a new row. Each run checks for a day change, tracks the peak size of the TerminalManager
 * map, and writes the row back every intradayStatisticInterval runs.
 */
package cn.com.selralor.tstar.gateway.statistics;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.core.TerminalManager;
import cn.com.selralor.tstar.gateway.entity.Terminal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(StatisticTask.class);
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Number of runs since the last periodic update.
     */
    private int timerIdx = 0;
    /**
     * The stat_date whose row is being maintained. It is compared with a freshly formatted date to
     * detect midnight.
     */
    private String currDate = "";
    private String gwAddr;
    /**
     * Highest terminals.size() seen by run() since the last day change. It starts at 0, so the
     * first run replaces it.
     */
    private int todayMaxOnlineCnt = 0;
    private ConcurrentMap<String, Terminal> terminals;

    private String getCurrDate() {
        return sdf.format(new Date());
    }

    /**
     * SQL errors are logged and reported to WatchDog, not rethrown, so a failed insert leaves the
     * task running without a row.
     */
    private void insertData2DB(long totalMsgCnt, int maxOnlineCnt) {
        String sql = new StringBuilder().append("insert into statistic(gw_address, stat_date, total_messages, current_terminal) values('")
                .append(gwAddr).append("'").append(", '")
                .append(currDate).append("'").append(", ")
                .append(totalMsgCnt).append(", ")
                .append(maxOnlineCnt).append(")").toString();
        Connection conn = null;
        Statement stat = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            stat.execute(sql);
            logger.info("insert data to statistic completed! SQL:" + sql);
        } catch (SQLException e) {
            logger.error("insert data to statistic error! SQL:" + sql, e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stat, conn);
        }
    }

    /**
     * Matches the row by gwAddr and currDate. If no row matches, the update changes nothing and no
     * error is raised.
     */
    private void updateData2DB(long totalMsgCnt, int maxOnlineCnt) {
        String sql = new StringBuilder().append(" update statistic set total_messages = ").append(totalMsgCnt)
                .append("   , current_terminal = ").append(maxOnlineCnt)
                .append(" where 1=1")
                .append("       and gw_address = '").append(gwAddr).append("'").append("       and stat_date = '").append(currDate).append("'").toString();
        Connection conn = null;
        Statement stat = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            stat.executeUpdate(sql);
            logger.info("Update statistic completed! SQL:" + sql);
        } catch (SQLException e) {
            logger.error("Update statistic error! SQL:" + sql, e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stat, conn);
        }
    }

    private boolean isAnotherDay() {
        String day = getCurrDate();
        return !day.equals(currDate);
    }

    /**
     * Besides answering whether today's row exists, this copies its total_messages into
     * Gateway.todayTotalMsgCnt, so counting resumes from the stored value. An SQL error yields
     * false, and the constructor then inserts a row.
     */
    private boolean todayHasRecord() {
        String sql = new StringBuilder().append("select total_messages from statistic where 1=1")
                .append("       and gw_address = '").append(gwAddr).append("'").append("       and stat_date = '")
                .append(currDate).append("'").toString();

        boolean rst = false;
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            rs = stat.executeQuery(sql);
            rst = rs.next();
            if (rst) {
                long cnt = rs.getLong("total_messages");
                Gateway.todayTotalMsgCnt.set(cnt);
                logger.info("load total_messages {} success.", cnt);
            }
        } catch (SQLException e) {
            logger.error("Method todayHasRecord has an error! ",e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stat, conn);
        }
        return rst;
    }

    public StatisticTask(String gwAddr) {
        this.gwAddr = gwAddr;
        // currDate must be set before todayHasRecord, because both queries filter on it.
        currDate = getCurrDate();
        this.terminals = TerminalManager.getTerminals();

        logger.info("currDate:" + currDate);
        if (!todayHasRecord()) {
            // The new row starts from the current counter and the current number of terminals.
            insertData2DB(Gateway.todayTotalMsgCnt.get(), terminals.size());
        }
    }

    @Override
    public void run() {
        // The update runs before currDate changes, since its where clause still has to name the
        // previous day.
        if (isAnotherDay()) {
            // 先保存前一天最后一段时间的统计
            updateData2DB(Gateway.todayTotalMsgCnt.get(), todayMaxOnlineCnt);
            currDate = getCurrDate();
            Gateway.todayTotalMsgCnt.set(0);
            // The new day's peak is seeded with the current terminal count, and its row starts at
            // zero messages.
            todayMaxOnlineCnt = terminals.size();
            insertData2DB(0, todayMaxOnlineCnt);
        }

        timerIdx++;

        if (todayMaxOnlineCnt < terminals.size()) {
            todayMaxOnlineCnt = terminals.size();
        }

        // For example, with an interval of 3, runs one and two raise timerIdx to 1 and 2. Run
        // three reaches 3, resets it to 0 and writes the row. A day-change run does not reset the
        // count.
        if (timerIdx >= Gateway.intradayStatisticInterval) {
            timerIdx = 0;
            updateData2DB(Gateway.todayTotalMsgCnt.get(), todayMaxOnlineCnt);
        }
    }
}
