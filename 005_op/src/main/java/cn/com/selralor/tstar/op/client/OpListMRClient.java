/*
 * Console tool that prints either every job stored in tstar_job or the run history of one job.
 * main first calls init to load common.xml into the shared Configuration, then chooses a mode from
 * the argument count. With no arguments it lists all jobs through findAllJobs and
 * JobInfo.toString. With one argument it treats it as a job name and prints the YarnJobInfo rows
 * from SqlUtil.findJob, and with more it prints a usage hint.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.bean.JobInfo;
import cn.com.selralor.tstar.op.bean.YarnJobInfo;
import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class OpListMRClient {
	
	private static Logger logger =LoggerFactory.getLogger(OpListMRClient.class);
	private static Configuration conf=Configuration.getInstance();
	
	public OpListMRClient(){}
	/**
	 * Tags log output with the role op and ends the process with exit code -1 if common.xml cannot
	 * be loaded, so main never runs a query without that configuration.
	 */
	public static void init(){
		MDC.put("role", "op");
		try {
			conf.load("common.xml");
			
		} catch (ConfigurationException e) {
			logger.error(e.getMessage(),e);
			System.exit(-1);
		}
	}
	/*
	 * 1.查看所有的任务，包括job_name,job_state,... 
	 * 2.根据job_name ,查看该任务的历史记录
	 */
	public static void main(String[] args) {
		init();
		if(args.length==0){
			List<JobInfo> list=new OpListMRClient().findAllJobs();
			System.out.println(CommonUtil.printString("-", 90));
			System.out.println(" | per_id | plan_time | next_run_time       | time_window | status   | job_name");
			for (JobInfo jobinfo : list) {
				System.out.println(jobinfo);
			}
			System.out.println(CommonUtil.printString("-", 90));
		}else if(args.length==1){
			String  job_name=args[0];
			System.out.println(CommonUtil.printString("-", 120));
			System.out.println(" | jobId                   | start_time          | end_time            | status    | job_name        | description");
			List<YarnJobInfo> list=SqlUtil.findJob(job_name);
			for (YarnJobInfo yj : list) {
				System.out.println(yj);
			}
			System.out.println(CommonUtil.printString("-", 120));
		}else{
			System.out.println("param is wrong,please see --help");
		}
	}
	/*
	 * 查询 tstar_job 中的所有任务
	 */
	public List<JobInfo> findAllJobs(){
		Connection conn = null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		List<JobInfo> jobsList=new ArrayList<JobInfo>();
		try {
			conn=TStarDBManager.getInstance().getConnection();
		} catch (SQLException e) {
			logger.error("get db connection fail"+e.getMessage());
		}
		// Rows come back oldest created first. The column labels read below must match the names
		// in this select list.
		String sql="SELECT n.job_name,n.per_id,n.plan_time,time_window,n.next_run_time,n.status FROM tstar_job n ORDER BY n.create_time";
		try {
			ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			// A query with no rows yields an empty list. A SQLException partway through is logged,
			// and the jobs read up to that point are still returned.
			while(rs.next()){
				JobInfo jobinfo=new JobInfo();
				jobinfo.setJob_name(rs.getString("job_name"));
				jobinfo.setPer_id(rs.getString("per_id"));
				jobinfo.setPlan_time(rs.getString("plan_time"));
				jobinfo.setTime_window(rs.getInt("time_window"));
				jobinfo.setNext_run_time(rs.getLong("next_run_time"));
				jobinfo.setStatus(rs.getInt("status"));
				jobsList.add(jobinfo);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
		}finally{
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(conn);
		}
		
		return jobsList;
	}

}
