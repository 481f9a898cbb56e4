/*
 * Rewrites an existing job's schedule row from its op-core.xml. init loads common.xml and
 * <jobName>/conf/op-core.xml into the shared Configuration. updateJob then sets per_id, plan_time,
 * a recomputed next_run_time and time_window on the tstar_job row with that job_name. When at
 * least one row changed, main reads the row back with findJob and prints it under a column header;
 * when none changed, it reports failure.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.bean.JobInfo;
import cn.com.selralor.tstar.op.common.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**  
 * operation for update job
 */
public class OpUpdateMRClient {

	private static Logger logger = LoggerFactory
			.getLogger(OpUpdateMRClient.class);

	private static Configuration conf = Configuration.getInstance();

	public static void init(String jobName) {
		MDC.put("role", "op");
		try {
			conf.load("common.xml");
			// The job's own op-core.xml supplies op.perid, op.plan_time and time_window for
			// updateJob.
			conf.load(jobName + "/conf/op-core.xml");
		} catch (ConfigurationException e) {
			logger.error("error: {}{}", e.getMessage(), e);
			System.exit(-1);
		}
	}

	/**
	 * @param args
	 *            job name
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("param is wrong,please see --help");
			return;
		}
		OpUpdateMRClient oc = new OpUpdateMRClient();

		String job_name = args[0];
		init(job_name);
		int res = oc.updateJob(job_name);
		// res is the number of updated rows; 0 means no row has this job_name.
		if (res != 0) {
			logger.info("update job " + job_name + "    successfull");
			System.out.println("update job " + job_name + "    successfull");
			System.out.println(CommonUtil.printString("-", 90));
			System.out
					.println(" | per_id | plan_time | next_run_time       | time_window | status   | job_name");
			// Prints the JobInfo object itself, so the row's layout comes from its string form.
			System.out.println(oc.findJob(job_name));
			System.out.println(CommonUtil.printString("-", 90));
		} else {
			logger.info("update job " + job_name + "    fail");
			System.out.println("update job " + job_name + "    fail");
		}

	}

	public JobInfo findJob(String job_name) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = TStarDBManager.getInstance().getConnection();
		} catch (SQLException e) {
			logger.error("get db connection fail {}{}", e.getMessage(), e);
		}
		String sql = "SELECT n.job_name,n.per_id,n.plan_time,n.time_window,n.next_run_time,n.status FROM tstar_job n where n.job_name = ?";
		// Created before the query, so when no row matches, the caller gets a JobInfo with default
		// field values rather than null; if several rows match, the last one read wins.
		JobInfo jobinfo = new JobInfo();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, job_name);
			rs = ps.executeQuery();
			while (rs.next()) {
				jobinfo.setJob_name(rs.getString("job_name"));
				jobinfo.setPer_id(rs.getString("per_id"));
				jobinfo.setPlan_time(rs.getString("plan_time"));
				jobinfo.setTime_window(rs.getInt("time_window"));
				jobinfo.setNext_run_time(rs.getLong("next_run_time"));
				jobinfo.setStatus(rs.getInt("status"));
			}

		} catch (SQLException e) {
			logger.error("sql error : {}{}", e.getMessage(), e);
		} finally {
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(conn);
		}

		return jobinfo;
	}

	/**
	 * Returns the number of rows changed; an SQL error exits the process with -1 instead of
	 * returning.
	 */
	public int updateJob(String job_name) {

		Connection conn = null;
		PreparedStatement ps = null;
		int result = 0;
		try {
			conn = TStarDBManager.getInstance().getConnection();
		} catch (SQLException e) {
			logger.error("get db connection fail{}{}", e.getMessage(), e);
		}
		String sql = "UPDATE tstar_job n SET n.per_id = ?,plan_time=?,n.next_run_time=?,time_window=? WHERE n.job_name=?";
		try {
			ps = conn.prepareStatement(sql);
			String time_flag = conf.get("op.perid");
			String plan_time = conf.get("op.plan_time");
			String time_window = conf.get("time_window");
			ps.setString(1, time_flag);
			ps.setString(2, plan_time);
			// The same split on ":" as at submit time feeds getNextRunTime, so the next run is
			// recomputed from the new plan_time and period.
			String[] timestr = plan_time.trim().split(":");
			ps.setLong(3,
					CommonUtil.getNextRunTime(timestr, time_flag));
			// A non-numeric or missing time_window throws NumberFormatException, which the
			// SQLException catch does not handle.
			ps.setInt(4, Integer.parseInt(time_window));
			ps.setString(5, job_name);
			result = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("pres sql error! {}{}", e.getMessage(), e);
			System.exit(-1);
			return result;
		} finally {
			DBUtil.close(conn);
			DBUtil.close(ps);
		}
		return result;
	}

}
