/*
 * Drains OriginalData records from a shared blocking queue on its own thread, groups them into
 * batches and writes each batch as plain INSERT statements into one table per day. Each table is
 * named OrignalData followed by the eight-digit yyyyMMdd day of a record's timestamp. The
 * constructor makes sure the table for the day it runs on exists. run() then polls forever, checks
 * whether each record's day needs a new table, and flushes the buffered list to the database when
 * it is full or when the queue stays empty for a while.
 */
package cn.com.selralor.tstar.gateway.core;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.common.utils.DataConverter;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.entity.OriginalData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveOriginalDataToDB implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(SaveOriginalDataToDB.class);

    private static final int BATCH_NUM = 50;  // 每批次入库的记录条数

    private static final String ORIGNAL_DATA_TABLE_PREFIX = "OrignalData";

    /**
     * FastDateFormat is thread-safe, so this single static formatter is shared by every day
     * comparison and every table name built here.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");

    private BlockingQueue<OriginalData> originalDataQueue;

    /**
     * The day string that isAnotherDay compares against; it is set in the constructor and changed
     * only in run() when a new day's table had to be created.
     */
    private String currDate;

    /**
     * Pending records not yet written; only the run() thread touches this list, so it has no
     * locking.
     */
    private List<OriginalData> datas = new ArrayList<>();

    /**
     * Does database work during construction, so the data source must be usable by then; a failed
     * check or create is only logged and does not stop construction.
     */
    public SaveOriginalDataToDB(BlockingQueue<OriginalData> originalDataQueue) {
        long currTime = System.currentTimeMillis();

        this.currDate = fdf.format(currTime);
        this.originalDataQueue = originalDataQueue;

        String tableName = getTableName(currTime);

        if (!orignalTableExist(tableName)) {
            createTable(tableName);
        }
    }

    @Override
    public void run() {
        // The loop never ends; any exception is caught per iteration, so one bad record or failed
        // flush does not stop the consumer thread.
        while(true) {
            try {
                // The 30-second timeout makes a quiet queue return null, which lets the else
                // branch write a partial batch instead of holding records until 50 arrive.
                OriginalData data = originalDataQueue.poll(30, TimeUnit.SECONDS);

                if (data != null) {
                    long timestamp = data.getTime();

                    // The day comes from the record's own timestamp, not the clock, so a record
                    // received late is still checked against its own day's table.
                    if (isAnotherDay(timestamp)) {
                        String tableName = getTableName(timestamp);

                        if (!orignalTableExist(tableName)) {
                            createTable(tableName);
                            currDate = fdf.format(timestamp);
                        }
                    }

                    datas.add(data);

                    // With BATCH_NUM 50, the 50th buffered record triggers one database write and
                    // the list starts empty again.
                    if (datas.size() >= BATCH_NUM) {
                        save2DB(datas);
                        // save2DB handles SQL errors itself and does not rethrow, so the list is
                        // cleared whether or not the write succeeded.
                        datas.clear();
                    }
                } else if (!datas.isEmpty()){
                    save2DB(datas);
                    datas.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查指定原始表是否存在
     *
     * @param tableName
     * @return
     */
    public boolean orignalTableExist(String tableName) {
        // Existence is tested by querying the table; any exception during the query makes the
        // method return false.
        String sql = "select 1 from " + tableName;

        Connection conn = null;
        Statement stat = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            stat.executeQuery(sql);
        } catch (Exception e) {
            String info = String.valueOf(e.getMessage());
            // Both branches return false; matching one of these two messages only lowers the log
            // level from error to debug.
            if (info.contains("ORA-00942") || info.contains("doesn't exist")) {
                logger.debug("{}, will create table", info);
                return false;
            }
            logger.error("Check table:{} error", tableName, e);
            return false;
        } finally {
            DBUtil.close(stat, conn);
        }

        logger.debug("Table:{} exist", tableName);
        return true;
    }

    private void createTable(String tableName) {
        String sql = new StringBuilder()
                .append(" create table ").append(tableName).append(" (")
                .append("terminalID varchar(60) not null,")
                .append("  type_name varchar(60) not null,")
                .append("  cmd_id int,")
                .append("  cmd_serialNum int,")
                .append("  data_direction int,")
                .append("  recv_datetime numeric(38,0),")
                .append("  dataContent varchar(2048),")
                .append("  sys_datetime numeric(38,0))")
                .toString();

        Connection conn = null;
        Statement stat = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            int rst = stat.executeUpdate(sql);
            if (rst == 1) {
                logger.info("createTable {} success.",sql);
            } else {
                logger.info("createTable {} failed.",sql);
            }
        } catch (Exception e) {
            logger.error("createTable {} fail.{}",sql, e);
        } finally {
            DBUtil.close(stat, conn);
        }
    }

    /**
     * Compares formatted day strings, so any two timestamps on the same calendar day (in the
     * formatter's default time zone) count as the same day.
     */
    private boolean isAnotherDay(long recvTime) {
        String day = fdf.format(recvTime);
        return !day.equals(currDate);
    }

    private String getTableName(long recvTime) {
        return ORIGNAL_DATA_TABLE_PREFIX + fdf.format(recvTime);
    }

    /**
     * Uses one connection and one Statement batch for the whole list and sends it with a single
     * executeBatch; a SQLException is logged and reported to WatchDog, while other exception types
     * propagate to run().
     */
    private void save2DB(List<OriginalData> datas) {
        if (datas.isEmpty()) {
            return;
        }

        Connection conn = null;

        Statement stmt = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            stmt = conn.createStatement();

            for (int i = 0; i < datas.size(); i++) {
                OriginalData data = datas.get(i);

                String sql = buildSql(data);

                stmt.addBatch(sql);
            }

            stmt.executeBatch();
        } catch (SQLException e) {
            logger.error("save original data fail", e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stmt, conn);
        }
    }

    private String buildSql(OriginalData data) {
        StringBuilder sql = new StringBuilder(512);

        // The table is chosen per record, so a batch whose records cross midnight inserts into two
        // daily tables.
        String tableName = getTableName(data.getTime());
        sql.append("INSERT INTO ").append(tableName)
                .append(" (terminalID, type_name, cmd_id, cmd_serialNum, data_direction, recv_datetime, dataContent, sys_datetime) ")
                // 终端ID来自终端上报数据，转义单引号
                .append(" VALUES('").append(String.valueOf(data.getTerminalID()).replace("'", "''"))
                .append("', '").append(Gateway.terminalType)
                .append("', ").append(data.getCmdID())
                .append(", ").append(data.getCmdSerialNo())
                .append(", ").append(data.getDirect())
                .append(", ").append(data.getTime())
                .append(", '").append(DataConverter.bcd2Hex(data.getMsgBody()))
                .append("', ").append(System.currentTimeMillis())
                .append(") ");

        return sql.toString();
    }
}
