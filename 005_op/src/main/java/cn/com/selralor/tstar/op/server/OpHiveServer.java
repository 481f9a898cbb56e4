/*
 * Polls the hive_job table for jobs whose next_run_time is earlier than the current epoch
 * milliseconds and whose status is 0, oldest creation time first. For each job it found, the run
 * first updates the job's status and next run time through SqlUtil. It hands a HiveCyleJobDriver
 * to the shared Init.pool only when that update returns nonzero. Each call to run is one polling
 * pass, and OpServer repeats it at a fixed rate.
 */
package cn.com.selralor.tstar.op.server;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.common.Init;
import cn.com.selralor.tstar.op.common.SqlUtil;
import cn.com.selralor.tstar.op.driver.HiveCyleJobDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hiveJob执行的服务类
 * 
 */
public class OpHiveServer implements Runnable{

	private static Logger logger = LoggerFactory.getLogger(OpHiveServer.class);
	private static Configuration conf = Configuration.getInstance();
	/**
	 * Passed to SqlUtil.updateJobStatus, while the query in findHiveJobs names hive_job literally,
	 * so a table rename has to touch both places.
	 */
	static String HIVE_JOB_TABLE = "hive_job";
	@Override
	public void run() {
		excuteHiveJob();
	}	

	private void excuteHiveJob() {		
		List<HiveJobInfo> hivejob_list = findHiveJobs();
		for(HiveJobInfo hivejob:hivejob_list){
		    //更新任务的下次执行时间和状态，成功后再执行
		    int res = SqlUtil.updateJobStatus(hivejob,0,HIVE_JOB_TABLE,true);
		    // A zero result means the job is not dispatched in this pass and is only logged, so it
		    // is considered again on a later pass if its row still matches the query.
		    if(0!=res){
				Init.pool.execute(new HiveCyleJobDriver(hivejob));				

			}else{
				logger.info("update job:"+hivejob.getJob_name()+" next_run_time and status fail！");
			}
		}
	}

	
	/**
	 * 获取所有的hivejob
	 * 
	 * @return
	 */
	public List<HiveJobInfo> findHiveJobs(){
		 logger.info("find the hivejob which is going to run!");
		 Connection conn = null;
		 PreparedStatement ps = null;
		 ResultSet rs = null;
		 List<HiveJobInfo> jobsList = new ArrayList<HiveJobInfo>();

		 StringBuilder sb = new StringBuilder();
		 sb.append("SELECT n.job_name,n.per_id,n.plan_time,n.next_run_time,n.status,n.db_url,");
		 sb.append("n.db_driver,n.db_username,n.db_pwd,n.db_tbname,n.db_cols,n.out_type,n.out_dir,n.job_sql,n.create_time");
		 sb.append(" FROM hive_job n");
		 sb.append(" WHERE n.next_run_time <? and n.status =0");
		 sb.append(" ORDER BY n.create_time");
		 String sql = sb.toString();
		 try{
			 conn = TStarDBManager.getInstance().getConnection();
		     // A null connection skips the query and returns the empty list without logging an
		     // error.
		     if(null != conn) {
		       ps = conn.prepareStatement(sql);
		       // Rows qualify when next_run_time is strictly less than this value, so
		       // next_run_time must be stored as epoch milliseconds; a row equal to the current
		       // millisecond waits for the next pass.
		       ps.setLong(1, System.currentTimeMillis());  //下次运行的时间戳，当前需要执行
		       rs = ps.executeQuery();
		       while(rs.next()) {
		    	    HiveJobInfo hivejob = new HiveJobInfo();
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
		    	    jobsList.add(hivejob);
		       }
		     }
		 } catch(SQLException e) {
		     // The list built so far is returned, possibly partial, and the finally block still
		     // closes the result set, statement and connection.
		     logger.error("get db connection fail!{}{}",e.getMessage(),e);
		     return jobsList;
		 } finally {
		     DBUtil.close(rs);
		     DBUtil.close(ps);
		     DBUtil.close(conn);
		 }
		 return jobsList;
	}
}
