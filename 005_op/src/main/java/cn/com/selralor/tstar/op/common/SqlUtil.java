/*
 * Static JDBC helpers that record and schedule jobs in the database reached through
 * TStarDBManager. Hive runs are logged in hive_job_detail and MapReduce runs in tstar_yarnJob,
 * while schedules and status live in tstar_job or a table the caller names; Hive job definitions
 * are read from hive_job. Each method opens its own connection, closes it with its statement and
 * result set through DBUtil in finally, and on SQLException only logs, returning 0, an empty or
 * partial list, or null. Next run times advance by the period code in per_id: d, w, m or q.
 */
package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.bean.BaseJobInfo;
import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.bean.YarnJobInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUtil {

    private static Logger logger = LoggerFactory.getLogger(SqlUtil.class);


    /**
     * insert job detail info to db
     *
     * @return 1 insert success  0 inset fail.
     */
    public static int insertHiveDetailData(String job_name, List<String> dateStr, String uuid) {
        Connection  conn = null;
        int res = 0;
        PreparedStatement ps = null;
        // Marks a run as started: status 1, start and create time both now, and the description
        // set to the date range from sortList, so dateStr must hold at least one entry.
        // executeUpdate returns 1 for the inserted row; an SQLException leaves 0.
        String sql = "insert into hive_job_detail (uuid,job_name,start_time,status,description,create_time) values (?,?,?,?,?,?)";
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, uuid);
            ps.setString(2, job_name);
            ps.setLong(3, System.currentTimeMillis());
            ps.setInt(4, 1);
            ps.setString(5, sortList(dateStr));
            ps.setLong(6, System.currentTimeMillis());
            res =  ps.executeUpdate();
        } catch (SQLException e) {
            logger.info("get connection error :{}{} ", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Closes out a run matched by job_name and uuid, setting end_time to now and the given status.
     * A null or empty desc leaves description unchanged. A longer one over 1000 characters is
     * stored as its first 999, while one of exactly 1000 is kept whole. Returns the rows updated,
     * 0 on no match or SQLException.
     */
    public static int updateHiveDetailData(String job_name, String uuid, int status, String desc) {
        int res = 0;
        String sql = "";
        Connection  conn = null;
        PreparedStatement ps = null;
        boolean hasDesc = null != desc && !"".equals(desc);
        if (hasDesc) {
            sql = "update hive_job_detail set end_time=?,status=?,description=? where job_name = ? and uuid = ?";
        } else {
            sql = "update hive_job_detail set end_time=?,status=? where job_name = ? and uuid = ?";
        }
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, status);
            // Parameter positions shift with the description: with desc, job_name is 4 and uuid 5;
            // without it, they are 3 and 4.
            int index = 3;
            if (hasDesc) {
                ps.setString(index++, desc.length() > 1000 ? desc.substring(0, 999) : desc);
            }
            ps.setString(index++, job_name);
            ps.setString(index, uuid);
            res = ps.executeUpdate();
        } catch (SQLException e) {
            logger.info("get connection error :{}{} ", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Records a submitted MapReduce job in tstar_yarnJob with its id, start time, state value and
     * the sortList date range. Nothing is returned and SQL failures are only logged, so callers
     * cannot tell whether the row was written.
     */
    public static void insertdata(Job job,String job_name, List<String> dateStr){
        Connection conn = null;
        String jobId = job.getJobID().toString();
        long start_time = job.getStartTime();
        // 4 is kept as the stored status when reading the job state throws.
        int job_status = 4;
        try {
            job_status = job.getJobState().getValue();
        }catch(Exception e){
            logger.error(" error:  ",e.getMessage(),e);
        }

        String sql = "insert into tstar_yarnJob (yarnJobId,start_time,status,job_name,description,create_time) values (?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, jobId);
            ps.setLong(2, start_time);
            ps.setInt(3, job_status);
            ps.setString(4,job_name);
            ps.setString(5,sortList(dateStr));
            ps.setLong(6,System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.info("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
    }

    /**
     * Reduces a list of date strings to "first ~ last". One entry x gives "x ~ x". Otherwise a
     * copied array is sorted in String order, so ["b","a","c"] gives "a ~ c" and the caller's list
     * keeps its order. An empty list throws ArrayIndexOutOfBoundsException at str[0].
     */
    public static String sortList(List<String> dateStr){
        if(dateStr.size() == 1){
            return dateStr.get(0) + " ~ " + dateStr.get(0);
        }
        String[] str = dateStr.toArray(new String[0]);
        Arrays.sort(str);
        String res = str[0] + " ~ " + str[str.length - 1];
        return res;

    }

    /**
     * Writes a failed run with status 3, and with start, create and end times each taken from a
     * separate clock read. The description is the date range, then "--cause by: ", then describe,
     * cut to 999 characters when longer than 1000. describe must be non-null, because a
     * NullPointerException is not caught here. Returns 1 on insert, 0 on SQLException.
     */
    public static int insertFailJob2YarnJob(String jobId,String job_name, List<String> dateStr,String describe) {

        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        String sql = "insert into tstar_yarnJob (yarnJobId,start_time,status,job_name,description,create_time,end_time) values (?,?,?,?,?,?,?)";
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1,jobId);
            ps.setLong(2,System.currentTimeMillis());
            ps.setInt(3,3);
            ps.setString(4,job_name);
            ps.setString(5,sortList(dateStr) + "--cause by: " + (describe.length() > 1000 ? describe.substring(0,999) : describe));
            ps.setLong(6,System.currentTimeMillis());
            ps.setLong(7,System.currentTimeMillis());
            res = ps.executeUpdate();
        } catch (SQLException e) {
            logger.info("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Returns every tstar_yarnJob row for the job, oldest create_time first; with no rows the list
     * is empty, and an SQLException while reading returns the rows collected so far.
     */
    public static List<YarnJobInfo> findJob(String job_name) {
        Connection  conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<YarnJobInfo> list = new ArrayList<>();
        try {
            conn =  TStarDBManager.getInstance().getConnection();
        } catch (SQLException e) {
            logger.error("get db connection fail {}{}", e.getMessage(), e);
        }

        String sql = "SELECT n.yarnJobId,n.start_time,n.end_time,n.status,n.job_name,n.description  FROM tstar_yarnJob n WHERE n.job_name = ? ORDER BY n.create_time ";

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, job_name);
            rs = ps.executeQuery();
            while (rs.next()) {
                YarnJobInfo jobinfo = new YarnJobInfo();
                jobinfo.setJobId(rs.getString("yarnJobId"));
                jobinfo.setStart_time(rs.getLong("start_time"));
                jobinfo.setEnd_time(rs.getLong("end_time"));
                jobinfo.setStatus(rs.getInt("status"));
                jobinfo.setJob_name(rs.getString("job_name"));
                jobinfo.setDescription(rs.getString("description"));
                list.add(jobinfo);
            }
        } catch (SQLException e) {
            logger.error("sql error : {}{}", e.getMessage(), e);
        }finally {
            DBUtil.close(rs);
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return list;
    }

    /**
     * 更新 yarn mr 任务状态
     */
    public static int updateYarnJobStatus(Job job) throws IOException, InterruptedException {
        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            // Matches the row by the MapReduce job id and stores its finish time and state value;
            // IOException and InterruptedException from the Job calls reach the caller, while an
            // SQLException yields 0.
            String sql = "update tstar_yarnJob n set n.end_time = ?, n.status = ? WHERE n.yarnJobId =? ";
            ps = conn.prepareStatement(sql);
            ps.setLong(1,job.getFinishTime());
            ps.setInt(2,job.getJobState().getValue());
            ps.setString(3,job.getJobID().toString());
            res = ps.executeUpdate();
        } catch (SQLException e) {

            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Removes the schedule rows for job_name and returns how many were deleted, 0 when none
     * matched or on SQLException.
     */
    public static int deleteTStarJob(String job_name) {
        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        String sql = "DELETE FROM tstar_job WHERE job_name = ?";
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, job_name);
            res = ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("get DB connection fail !" + e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }


    /**
     * Removes all recorded MapReduce runs for job_name, returning the deleted row count or 0.
     */
    public static int deleteTStarYarnJob(String job_name){
        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        String sql = "DELETE FROM tstar_yarnJob WHERE job_name = ?";
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1,job_name);
            res = ps.executeUpdate();
        }catch (SQLException e){
            logger.error("get DB connection fail !" + e.getMessage(),e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Reads next_run_time from tstar_job; if several rows match, the last one read wins, and 0
     * means no row or an SQLException.
     */
    public static long getNextRunTime(String job_name) {
        Connection  conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long res = 0L;
        List<YarnJobInfo> list = new ArrayList<>();
        try {
            conn =  TStarDBManager.getInstance().getConnection();
        } catch (SQLException e) {
            logger.error("get db connection fail {}{}", e.getMessage(), e);
        }

        String sql = "select n.next_run_time from  tstar_job n WHERE n.job_name =?";

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1,job_name);
            rs = ps.executeQuery();
            while (rs.next()) {
              res = rs.getLong("next_run_time");
            }
        } catch (SQLException e) {
            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(rs);
            DBUtil.close(ps);
            DBUtil.close(conn);
        }

        return res;
    }

    /**
     * Advances the job's next_run_time by one period using its in-memory fields: d adds 86,400,000
     * ms, one day, and w adds 604,800,000 ms, seven days. An unknown code returns 0, and a null
     * per_id throws NullPointerException at the switch.
     */
    public static long getupdateNextRunTime(BaseJobInfo job_info){
        long res = 0L;
        String per_id  = job_info.getPer_id();
        long next_run_time = job_info.getNext_run_time();
        switch (per_id){
            case "d":
                res = next_run_time + 86400000L;
                break;
            case "w":
                res = next_run_time + 60 * 60 * 24 * 7 * 1000L;
                break;
            case "m":
                // Months go through Calendar in the default time zone, which clamps the day, so
                // adding one month to a 31st that precedes a 30-day month lands on the 30th; q
                // adds three months the same way.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(next_run_time));
                calendar.add(Calendar.MONTH,1);
                res = calendar.getTimeInMillis();
                break;
            case "q":
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(new Date(next_run_time));
                calendar1.add(Calendar.MONTH,3);
                res = calendar1.getTimeInMillis();
                break;
            default:
                break;

        }
        return res;
    }

    /**
     * Uses the same period rules as the BaseJobInfo overload, but per_id and next_run_time come
     * from the tstar_job row. The last matching row sets the result, and 0 means no row, an
     * unknown code or an SQLException.
     */
    public static long getupdateNextRunTime(String job_name) {
        Connection  conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long res = 0L;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
        } catch (SQLException e) {
            logger.error("get db connection fail"+ e.getMessage(), e);
        }

        String sql = "SELECT n.per_id,n.plan_time,n.next_run_time FROM tstar_job n WHERE n.job_name =?";

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1,job_name);
            rs = ps.executeQuery();
            while (rs.next()) {
                String per_id  = rs.getString("per_id");
                long next_run = rs.getLong("next_run_time");
                switch (per_id){
                    case "d":
                        res = next_run + 86400000L;
                        break;
                    case "w":
                        res = next_run + 60 * 60 * 24 * 7 * 1000L;
                        break;
                    case "m":
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(next_run));
                        calendar.add(Calendar.MONTH,1);
                        res = calendar.getTimeInMillis();
                        break;
                    case "q":
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTime(new Date(next_run));
                        calendar1.add(Calendar.MONTH,3);
                        res = calendar1.getTimeInMillis();
                        break;
                    default:
                        break;

                }

            }
        } catch (SQLException e) {
            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(rs);
            DBUtil.close(ps);
            DBUtil.close(conn);
        }

        return res;
    }

    /**
     * Applies one of three changes to tstar_job. Status 0 with flag moves next_run_time one period
     * ahead and leaves status alone, and status 0 or 1 without flag writes that status. Any other
     * combination, such as status 1 with flag, runs no statement and returns 0.
     */
    public static int updateJobStatus(String job_name, int status, boolean flag) {
        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            if(status == 0 && flag){
                String sql = "update tstar_job n set n.next_run_time =? WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                // getupdateNextRunTime reads the current value over its own connection while this
                // one stays open, and the write stores whatever it returns, including 0.
                ps.setLong(1, SqlUtil.getupdateNextRunTime(job_name));
                ps.setString(2, job_name);
                res = ps.executeUpdate();
            }else if(status == 0 && !flag){
                String sql = "update tstar_job n set n.status = "+status +" WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                ps.setString(1, job_name);
                res = ps.executeUpdate();
            }else if(status == 1 && !flag){
                String sql = "update tstar_job n set n.status = "+status +" WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                ps.setString(1, job_name);
                res = ps.executeUpdate();
            }

        } catch (SQLException e) {
            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Covers the same three cases as the name-based overload, against the table named by tbname,
     * which is spliced into the SQL text. The flag branch takes the next time from job_info's
     * fields rather than a database read and also sets status to 1. For example, a daily job with
     * next_run_time N is stored with N + 86,400,000.
     */
    public static int updateJobStatus(BaseJobInfo job_info, int status, String tbname, boolean flag) {
        Connection  conn = null;
        PreparedStatement ps = null;
        int res = 0;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            if(status == 0 && flag){
                String sql = "update " + tbname + " n set n.next_run_time =?,n.status =? WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                ps.setLong(1, SqlUtil.getupdateNextRunTime(job_info));
                ps.setInt(2,1);
                ps.setString(3, job_info.getJob_name());
                res = ps.executeUpdate();
            }else if(status == 0 && !flag){
                String sql = "update " + tbname +" n set n.status = "+status +" WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                ps.setString(1, job_info.getJob_name());
                res = ps.executeUpdate();
            }else if(status == 1 && !flag){
                String sql = "update " + tbname + " n set n.status = "+status +" WHERE n.job_name =? ";
                ps = conn.prepareStatement(sql);
                ps.setString(1, job_info.getJob_name());
                res = ps.executeUpdate();
            }

        } catch (SQLException e) {
            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        return res;
    }

    /**
     * Loads the hive_job row into a HiveJobInfo, with the last row winning if several match. An
     * SQLException before any row is read leaves job_name unset and so also gives null.
     */
    public static HiveJobInfo findHiveJobByJobName(String job_name) {
        Connection  conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        HiveJobInfo hivejob = new HiveJobInfo();

        String sql = "SELECT n.job_name,n.per_id,n.plan_time,n.next_run_time,n.status,n.db_url,n.db_driver,n.db_username,n.db_pwd,n.db_tbname,n.db_cols,n.out_type,n.out_dir,n.job_sql,n.create_time FROM hive_job n WHERE n.job_name = ?";

        try {
            conn =  TStarDBManager.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, job_name);
            rs = ps.executeQuery();
            while (rs.next()) {
                hivejob.setJob_name(rs.getString("job_name"));
                hivejob.setPer_id(rs.getString("per_id"));
                hivejob.setPlan_time(rs.getString("plan_time"));
                hivejob.setNext_run_time(rs.getLong("next_run_time"));
                hivejob.setJob_status(rs.getInt("status"));
                hivejob.setDb_url(rs.getString("db_url"));
                hivejob.setDb_driver(rs.getString("db_driver"));
                hivejob.setDb_username(rs.getString("db_username"));
                hivejob.setDb_pwd(rs.getString("db_pwd"));
                hivejob.setDb_tbname(rs.getString("db_tbname"));
                hivejob.setDb_cols(rs.getString("db_cols"));
                hivejob.setOut_type(rs.getInt("out_type"));
                hivejob.setOut_dir(rs.getString("out_dir"));
                hivejob.setJob_sql(rs.getString("job_sql"));
                hivejob.setCreate_time(rs.getLong("create_time"));
            }
        } catch (SQLException e) {
            logger.error("sql error {},{}", e.getMessage(), e);
        }finally {
            DBUtil.close(rs);
            DBUtil.close(ps);
            DBUtil.close(conn);
        }
        // 没有该任务时返回 null，调用者据此提示任务不存在
        return hivejob.getJob_name() == null ? null : hivejob;
    }

}
