/*
 * Adds a partition for tomorrow's date to every table that HiveJdbcUtil.listTables returns, over
 * one JDBC connection and statement that the finally block closes. Each table's ALTER runs in its
 * own try, so one failure is logged and the loop goes on to the next table. If an SQLException
 * escapes, for instance while opening the connection, the task schedules itself again on Init.stpe
 * after 60 seconds.
 */
package cn.com.selralor.tstar.op.driver;

import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.HiveJdbcUtil;
import cn.com.selralor.tstar.op.common.Init;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddHivePartitionThread implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(AddHivePartitionThread.class);

    @Override
    public void run() {
        logger.info(" add partitions to all tables!");
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = HiveJdbcUtil.getConnection();
            stmt = conn.createStatement();
            Calendar calendar = Calendar.getInstance();
            // One day ahead, so a run on the last day of a month names the first day of the next
            // month.
            calendar.add(Calendar.DATE, 1);
            String dateStr = CommonUtil.dateFormat("yyyyMMdd", calendar.getTime());
            if (null != conn) {
                List<String> table_list = HiveJdbcUtil.listTables();
                logger.info("all the tables in de db!  {}", table_list);
                //查询当前库下所有的表名称,并给每张表添加分区
                String sql = "ALTER TABLE T# ADD IF NOT EXISTS PARTITION (dt='D#') LOCATION 'D#'";
                for (String str : table_list) {
                    try {
                        stmt.execute(sql.replace("T#", str.trim()).replace("D#", dateStr));
                    } catch (Exception e) {
                        logger.error("table: {} add partitions {} fail,describ:{}", str, dateStr, e.getMessage());
                    }
                }
            } else {
                logger.error("connection is null ! ");
            }
        } catch (SQLException e) {
            logger.info("get connection error ,will try again!");
            Init.stpe.schedule(this, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error(  "add hive partition error :{}", e.getMessage());
        } finally {
            HiveJdbcUtil.close(stmt);
            HiveJdbcUtil.close(conn);
        }
    }
}
