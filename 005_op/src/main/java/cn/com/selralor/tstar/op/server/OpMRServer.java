/*
 * Polls tstar_job for the names of jobs whose next_run_time is before the current epoch
 * milliseconds and whose status is 0, oldest creation time first. For each name it gets the next
 * run time from SqlUtil and updates the job status. It then loads that job's op-core.xml into a
 * map with next_runtime added and submits an MRCyleJobDriver to Init.pool, passing the path of the
 * job's jar as the only argument. USER_JOB_PATH is static and recomputed from tstar_op_root on
 * every pass.
 */
package cn.com.selralor.tstar.op.server;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.common.Init;
import cn.com.selralor.tstar.op.common.SqlUtil;
import cn.com.selralor.tstar.op.driver.MRCyleJobDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分析用户jar包，另起线程执行main函数
 * 
 */
public class OpMRServer implements Runnable{

	private static Logger logger = LoggerFactory.getLogger(OpMRServer.class);
	private static Configuration conf = Configuration.getInstance();
	private static String USER_JOB_PATH ;
	@Override
	public void run() {
		excuteMRJob();
	}	

	private void excuteMRJob() {
		//用户作业根路径，保证以"/"结尾
		USER_JOB_PATH = conf.get("tstar_op_root").endsWith("/")?conf.get("tstar_op_root"):conf.get("tstar_op_root")+"/";
		List<String> job_list = findMRJobs();
		for(String job_name:job_list){
		    //计算下次执行时间，并更新任务状态
			long next_runtime = SqlUtil.getNextRunTime(job_name);
			// The return value is not looked at here, so dispatch goes ahead whether or not the
			// update took effect. This differs from the hive path.
			SqlUtil.updateJobStatus(job_name,0,true);				
				
			try{
				//加载用户的mr配置参数，保证每个mr的conf互相独立
				Map<String, String> confMap = Configuration.load2Map(job_name+"/conf/op-core.xml");
				confMap.put("next_runtime", String.valueOf(next_runtime));//加入参数
				String params = USER_JOB_PATH+job_name+"/"+job_name+".jar"; //用户jar包路径
				String[] args = new String[]{params};
				Init.pool.execute(new MRCyleJobDriver(args, job_name,confMap));	
				
			}catch (ConfigurationException e) {
				logger.error("load configuration error {}{}",e.getMessage(),e);
			} catch (Exception e2) {
				logger.error("error {}{}",e2.getMessage(),e2);
			}
			
		}			
	}

	
	/**
	 * 获取所有的mrjob
	 * 
	 * @return
	 */
	public List<String> findMRJobs(){
		 logger.info("find the mrjob which is going to run!");
		 Connection conn = null;
		 PreparedStatement ps = null;
		 ResultSet rs = null;
		 List<String> jobsList = new ArrayList<String>();

		 StringBuilder sb = new StringBuilder();
		 sb.append("SELECT n.job_name");
		 sb.append(" FROM tstar_job n");
		 sb.append(" WHERE n.next_run_time <? and n.status =0");
		 sb.append(" ORDER BY n.create_time");
		 String sql = sb.toString();
		 try{
			 conn = TStarDBManager.getInstance().getConnection();
		     // A null connection returns the empty list, so the pass dispatches nothing.
		     if(null != conn) {
		       ps = conn.prepareStatement(sql);
		       ps.setLong(1, System.currentTimeMillis());  //下次运行的时间戳，当前需要执行
		       rs = ps.executeQuery();
		       while(rs.next()) {
		    	    jobsList.add(rs.getString("job_name"));
		       }
		     }
		 } catch(SQLException e) {
		     // Returns whatever names were collected before the failure; the finally block still
		     // closes the resources.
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
