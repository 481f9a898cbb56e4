/*
 * Runs a stored Hive query for one date and copies its rows into a relational table. excuteHiveJob
 * puts the date into the job SQL and runs it over a HiveJdbcUtil connection. It then checks the
 * result width against the configured output columns, moves to the first row and hands the open
 * ResultSet to storeData2ResDb. That method opens the target database through getConnection,
 * builds an INSERT with constructQuery and writes the rows in committed batches. Both methods
 * report success or a failure description through a TStarResult instead of throwing.
 */
package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.bean.TStarResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunHiveJobUtil {

    private static Logger logger = LoggerFactory.getLogger(RunHiveJobUtil.class);
    /**
     * Job definition that supplies the SQL, the target connection settings, the table and the
     * column list; it must be set before getConnection, excuteHiveJob or storeData2ResDb, which
     * all dereference it.
     */
    private HiveJobInfo hive_job;
    public RunHiveJobUtil() {
    }
    public RunHiveJobUtil(HiveJobInfo hive_job) {
        this.hive_job = hive_job;
    }
    public HiveJobInfo getHive_job() {
        return hive_job;
    }

    public void setHive_job(HiveJobInfo hive_job) {
        this.hive_job = hive_job;
    }

    public Connection getConnection() throws SQLException{
        // If the driver class cannot be loaded, the stack trace is printed and DriverManager is
        // still asked for a connection, so the failure then shows up as an SQLException.
        try {
            Class.forName(hive_job.getDb_driver());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return DriverManager.getConnection(hive_job.getDb_url(), hive_job.getDb_username(), hive_job.getDb_pwd());
    }

    /**
     * 执行 hive job，并把结果存入数据库
     */
    public TStarResult excuteHiveJob(String dateStr) {

        Connection hive_connect = null;
        Statement stmt = null;
        TStarResult nresult = new TStarResult();
        nresult.setOk(false);
        try {
            hive_connect = HiveJdbcUtil.getConnection();
            if(null != hive_connect) {
                // 执行 hive 查询
                stmt =  hive_connect.createStatement();
                // Every '#' in the stored SQL is replaced by dateStr, so the same job text serves
                // any date.
                String sql = hive_job.getJob_sql().replace("#", dateStr);
                logger.info("begin hive query ： SQL:{}", sql);
                ResultSet res = stmt.executeQuery(sql);
                int colcount = res.getMetaData().getColumnCount();
                // The expected width is the number of comma-separated names in db_cols, e.g.
                // "a,b,c" gives 3.
                int outcolcount = hive_job.getDb_cols().split(",").length;
                // When the SQL text contains '*' anywhere, one column is discounted, so a query
                // returning 5 columns is compared as 4.
                if(sql.contains("*")) {
                    colcount--;
                }
                if(colcount != outcolcount){
                    nresult.setDescrib("hive 查询出来的列数与要要输出的列数不一致。查询出列数："+ colcount +"，要输出的列数：" + outcolcount);
                    logger.error("hive 查询出来的列数与要要输出的列数不一致。jobname :{},查询出列数：{}，要输出的列数：{}",hive_job.getJob_name(),colcount,outcolcount);
                }else{
                    // This next() places the cursor on the first row; storeData2ResDb reads that
                    // row before calling next() itself, so the two calls must stay in this order.
                    if(res.next()) {
                        // 结果不为空，获取结果并写入数据库
                        TStarResult result =  storeData2ResDb(res);
                        if(result.isOk()) {
                            nresult.setOk(true);
                        }else {
                            nresult.setDescrib(result.getDescrib());
                        }
                    }else {
                        nresult.setDescrib("执行结果没有数据 ： " + sql);
                        logger.error("执行结果没有数据 ： {}",sql);
                    }
                }
            }else {
                nresult.setDescrib("hive connection is null");
                logger.error("hive connection is null");
            }
        } catch (SQLException e) {
            nresult.setDescrib("excute sql error " + e.getMessage());
            logger.error(" excute sql error {}{}",e.getMessage(),e);
        }finally {
            HiveJdbcUtil.close(stmt);
            HiveJdbcUtil.close(hive_connect);
        }
        return nresult;
    }

    /**
     * 存储数据数据到 分析库
     */
    public TStarResult storeData2ResDb(ResultSet res) {

        // Precondition: res already sits on a valid row. Hive column i is bound to insert
        // parameter i for i from 1 to the db_cols count, so the query's leading columns map to
        // db_cols by position. res is closed here in finally.
        TStarResult nresult = new TStarResult();
        nresult.setOk(false);
        Connection db_connect = null;
        String[] col_arrary = hive_job.getDb_cols().split(",");
        String sql =constructQuery(hive_job.getDb_tbname(),col_arrary);
        PreparedStatement ps = null;
        // Rows per commit come from ngp.op.hive.batch.num, defaulting to 10000; with 10000 and
        // 25000 rows, commits follow rows 10000 and 20000, and the final executeBatch commits the
        // last 5000.
        int commitNum = Configuration.getInstance().getInt("ngp.op.hive.batch.num", 10000);
        logger.info("开始写入结果到分析库...");
        logger.info("insert SQL : {}",sql);
        try {
            db_connect = getConnection();
            if(null != db_connect) {
                // With auto-commit off, rows become durable only at each commit call; batches
                // committed before an SQLException stay written.
                db_connect.setAutoCommit(false);
                ps = db_connect.prepareStatement(sql);
                // count already includes the first row bound below, so the modulo test counts rows
                // rather than loop passes.
                int count = 1;
                for (int i = 1; i <= col_arrary.length; i++) {
                    ps.setObject(i, res.getObject(i));
                }
                ps.addBatch();
                while (res.next()) {
                    count++;
                    for (int i = 1; i <= col_arrary.length; i++) {
                        ps.setObject(i, res.getObject(i));
                    }
                    ps.addBatch();
                    if (count % commitNum == 0) {
                        ps.executeBatch();
                        db_connect.commit();
                        ps.clearBatch();
                    }
                }
                ps.executeBatch();
                db_connect.commit();
                ps.clearBatch();
                logger.info("写入完成！");
                nresult.setOk(true);
            }else {
                nresult.setDescrib("获取数据库连接出错。");
                logger.error("connection is null !");
            }
        } catch (SQLException e) {
            nresult.setDescrib("分析结果写入出错：jobgname: " + hive_job.getJob_name() + " uuid : " + hive_job.getUuid() +" message: " + e.getMessage());
            logger.error("分析结果写入出错, {},{},{},{}", hive_job.getJob_name(), hive_job.getUuid(), e.getMessage(), e);
        }finally {
            HiveJdbcUtil.close(res);
            HiveJdbcUtil.close(ps);
            HiveJdbcUtil.close(db_connect);
        }
        return nresult;
    }

    /**
     * Builds a positional INSERT: table t with fields [a, b] gives "INSERT INTO t (a,b) VALUES
     * (?,?)". The column list is left out when the array is empty or its first entry is null,
     * while one placeholder is still written for each array entry.
     */
    public String constructQuery(String table, String[] fieldNames) {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(table);

        if (fieldNames.length > 0 && fieldNames[0] != null) {
            query.append(" (");
            for (int i = 0; i < fieldNames.length; i++) {
                query.append(fieldNames[i]);
                if (i != fieldNames.length - 1) {
                    query.append(",");
                }
            }
            query.append(")");
        }
        query.append(" VALUES (");

        for (int i = 0; i < fieldNames.length; i++) {
            query.append("?");
            if (i != fieldNames.length - 1) {
                query.append(",");
            }
        }
        query.append(")");
        return query.toString();
    }
}
