/*
 * Command-line client for MapReduce jobs. init loads common.xml, op-server.xml and the job's
 * conf/op-core.xml into static state: a local job root, an HDFS root and confMap. main then
 * follows one of two flags. With -n it copies the job's local conf and lib folders into a fresh
 * HDFS directory and runs the job for each period of a date range through MRGeneralJobDriver
 * threads, one after another. With -t it inserts a tstar_job row and then stages the same HDFS
 * directory, deleting the row again if staging fails. submitNormJob and submitTimerJob both read
 * confMap, so init must run first.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.HDFSUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;
import cn.com.selralor.tstar.op.driver.MRGeneralJobDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**  
 * MR job submit client
 */
public class OpSubmitMRClient {

	private static Configuration conf = Configuration.getInstance();
	private static Logger logger = LoggerFactory
			.getLogger(OpSubmitMRClient.class);

	/**
	 * Local root holding one folder per job, each with conf, lib and <jobName>.jar; set by init
	 * with a trailing "/".
	 */
	private static String USER_JOB_PATH;

	/**
	 * HDFS root under which each job gets a directory named after it; set by init with a trailing
	 * "/".
	 */
	private static String HDFS_OP_PATH;

	/**
	 * The job's op-core.xml as key-value pairs; op.perid, time_window and op.plan_time are read
	 * from it.
	 */
	private static Map<String, String> confMap;

	/**
	 * to init load op core conf and common conf
	 */
	public static void init(String jobName) {
		MDC.put("role", "op");
		try {
			conf.load("common.xml");
			conf.load("op-server.xml");
			// The trailing slash lets the job name be appended directly, so "/data/op" and
			// "/data/op/" both give "/data/op/<jobName>".
			USER_JOB_PATH = conf.get("tstar_op_root").endsWith("/") ? conf
					.get("tstar_op_root") : conf.get("tstar_op_root") + "/";
			HDFS_OP_PATH = conf.get("tstar_hdfs_op_root").endsWith("/") ? conf
					.get("tstar_hdfs_op_root") : conf
					.get("tstar_hdfs_op_root") + "/";
			confMap = Configuration.load2Map(jobName + "/conf/op-core.xml");
		} catch (Exception e) {
			// Every exception in this block lands here and is reported as a missing job folder
			// before the process exits with -1.
			logger.error("  the " + USER_JOB_PATH + jobName
					+ " folder is not exists !{}{} ", e.getMessage(), e);
			System.err.println("  the " + USER_JOB_PATH + jobName
					+ " folder is not exists ! ");
			System.exit(-1);
		}

	}

	/**
	 * Selects what to do: -n runs the job now, -t registers a timer job.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Mode flag and job name are both required, and init runs before the flag is checked, so
		// even an unknown flag loads configuration first.
		if (args.length < 2) {
			System.out.println("param is wrong,please see --help");
			return;
		}

		String jobName = args[1];
		init(jobName);
		switch (args[0]) {
		case "-n":
			// -n also needs start and end dates: flag, name, start, end.
			if (args.length < 4) {
				System.out.println("param is wrong,please see --help");
				return;
			}
			// Drops the flag so submitNormJob receives [name, start, end].
			String[] newArgs = Arrays.asList(args)
					.subList(1, args.length).toArray(new String[0]);
			try {
				FileSystem fs = FileSystem
						.get(new org.apache.hadoop.conf.Configuration());
				// Removes an existing job directory first so no files from an earlier submit
				// remain next to the new conf and lib.
				if (HDFSUtil.isExists(fs, HDFS_OP_PATH + jobName)) {
					logger.info("rm the folder: {}", HDFS_OP_PATH + jobName);
					HDFSUtil.rmdirs(fs, HDFS_OP_PATH + jobName);
				}
				logger.info("make dir : {}", HDFS_OP_PATH + jobName);
				HDFSUtil.mkdirs(fs, HDFS_OP_PATH + jobName);

				logger.info("upload  : {} to {}", USER_JOB_PATH + jobName
						+ "/conf", HDFS_OP_PATH + jobName);
				HDFSUtil.upload(fs, USER_JOB_PATH + jobName + "/conf",
						HDFS_OP_PATH + jobName);

				logger.info("upload  : {} to {}", USER_JOB_PATH + jobName
						+ "/lib", HDFS_OP_PATH + jobName);
				HDFSUtil.upload(fs, USER_JOB_PATH + jobName + "/lib",
						HDFS_OP_PATH + jobName);
			} catch (Exception e) {
				// Any HDFS failure exits before the job runs, so the job never runs against a
				// partly staged directory.
				logger.error("get filesystem fail !: {}{}", e.getMessage(), e);
				System.exit(-1);
			}

			OpSubmitMRClient oc = new OpSubmitMRClient();
			oc.submitNormJob(newArgs);
			break;
		case "-t":
			OpSubmitMRClient op = new OpSubmitMRClient();
			// The row is written first; a positive count means it was inserted and the files can
			// be staged.
			int result = op.submitTimerJob(jobName);
			if (result > 0) {

				try {
					FileSystem fs = FileSystem
							.get(new org.apache.hadoop.conf.Configuration());
					if (HDFSUtil.isExists(fs, HDFS_OP_PATH + jobName)) {
						HDFSUtil.rmdirs(fs, HDFS_OP_PATH + jobName);
					}
					HDFSUtil.mkdirs(fs, HDFS_OP_PATH + jobName);

					HDFSUtil.upload(fs, USER_JOB_PATH + jobName + "/conf",
							HDFS_OP_PATH + jobName);
					HDFSUtil.upload(fs, USER_JOB_PATH + jobName + "/lib",
							HDFS_OP_PATH + jobName);
					System.out.println("the job  " + jobName
							+ "  is submit Successful ! ");
				} catch (Exception e) {
					// Staging failed after the insert, so the row is removed and no tstar_job
					// entry stays without its HDFS files; this path only logs and does not exit
					// with -1.
					SqlUtil.deleteTStarJob(jobName);
					logger.error("get filesystem fail !:{}{} ", e.getMessage(),
							e);
				}
			} else {
				System.out.println("the job  " + jobName
						+ "  is submit Failed ! ");
				System.exit(-1);
			}
			break;

		default:
			// An unknown flag prints an error, and the process then ends without a failure status.
			System.err.println("the param is erro! see --help");
			break;
		}

	}

	/**
	 * Runs the job for each period in the given date range, in order.
	 * 
	 * @param args
	 *            job name, start date and end date (yyyyMMdd)
	 */
	public void submitNormJob(String[] args) {
		String job_name = args[0];
		String start_time = args[1];
		String end_time = args[2];
		// Local path of the job jar, passed to every driver as the only element of argstr.
		String params = USER_JOB_PATH + job_name + "/" + job_name + ".jar";

		String per_id = confMap.get("op.perid");
		int timewindow = 0;
		try {
			// A missing time_window also lands in the catch, because Integer.parseInt(null) throws
			// NumberFormatException.
			timewindow = Integer.parseInt(confMap.get("time_window"));
		} catch (NumberFormatException e1) {
			System.err.println("the param timewidow is not a number! ");
			System.exit(-1);
		}

		String[] argstr = new String[] { params };

		Calendar calendar_start = Calendar.getInstance();
		calendar_start.setTime(CommonUtil.stringToDate(start_time,
				"yyyyMMdd"));

		Calendar calendar_end = Calendar.getInstance();
		calendar_end.setTime(CommonUtil.stringToDate(end_time,
				"yyyyMMdd"));

		// A start after the end exits; equal dates give one period.
		if (calendar_end.getTimeInMillis() - calendar_start.getTimeInMillis() < 0) {
			System.err.println("error: the start_time is More  than end_time");
			System.exit(-1);
		} else {

			CommonUtil.jugeDate(per_id, calendar_end);

			switch (per_id) {
			case "d":
				List<Date> list = CommonUtil.findDatesByRange(CommonUtil
						.stringToDate(start_time, "yyyyMMdd"),
						CommonUtil.stringToDate(end_time,
								"yyyyMMdd"));
				for (Date date : list) {
					// Newest day first, then earlier days up to the window; a window of 3 for day
					// D gives D, D-1, D-2.
					List<String> date_list = new ArrayList<String>();
					date_list.add(CommonUtil.dateFormat(
							"yyyyMMdd", date));

					// extend backwards by day to cover the time window
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					if (timewindow > 1) {
						for (int i = 1; i <= timewindow - 1; i++) {
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							date_list.add(CommonUtil.dateFormat(
									"yyyyMMdd",
									calendar.getTime()));
						}
					}
					// Each driver gets the jar argument, the job name, this period's date list and
					// the whole confMap; joining before the next loop keeps periods in order.
					Thread thread = new Thread(new MRGeneralJobDriver(argstr,
							job_name, date_list, confMap), job_name + "_" + "d"
							+ "_" + date_list.get(0));
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						// After an interrupt the loop moves on without waiting further for this
						// run.
						logger.error("thread join error: {}{}", e.getMessage(),
								e);
					}
				}
				break;
			case "w":
				List<List<String>> list_days = CommonUtil.getDaysByWeekRange(
						start_time, end_time);
				for (List<String> l : list_days) {
					// Pads a short group backwards from its first entry; the size is saved before
					// the loop because l grows while days are added.
					if (timewindow > l.size()) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(CommonUtil.stringToDate(l.get(0),
								"yyyyMMdd"));
						int length = l.size();
						for (int i = 1; i <= timewindow - length; i++) {
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							l.add(CommonUtil.dateFormat(
									"yyyyMMdd", calendar.getTime()));
						}
					}
					Thread thread = new Thread(new MRGeneralJobDriver(argstr,
							job_name, l, confMap), job_name + "_" + "w" + "_"
							+ l.get(0));
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						logger.error("thread join error: {}{}", e.getMessage(),
								e);
					}
				}
				break;
			case "m":
				List<List<String>> list_days_m = CommonUtil
						.getDaysByMonthRange(start_time, end_time);
				for (List<String> l : list_days_m) {
					if (timewindow > l.size()) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(CommonUtil.stringToDate(l.get(0),
								"yyyyMMdd"));
						int length = l.size();
						for (int i = 1; i <= timewindow - length; i++) {
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							l.add(CommonUtil.dateFormat(
									"yyyyMMdd", calendar.getTime()));
						}
					}

					// Month and quarter thread names use the yyyyMM prefix of the first date.
					Thread thread = new Thread(new MRGeneralJobDriver(argstr,
							job_name, l, confMap), job_name + "_" + "m" + "_"
							+ l.get(0).substring(0, 6));
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						logger.error("thread join error: {}{}", e.getMessage(),
								e);
					}
				}
				break;
			case "q":
				List<List<String>> list_days_q = CommonUtil
						.getDaysByQuarterRange(calendar_start, calendar_end);
				for (List<String> l : list_days_q) {
					if (timewindow > l.size()) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(CommonUtil.stringToDate(l.get(0),
								"yyyyMMdd"));
						int length = l.size();
						for (int i = 1; i <= timewindow - length; i++) {
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							l.add(CommonUtil.dateFormat(
									"yyyyMMdd", calendar.getTime()));
						}
					}

					Thread thread = new Thread(new MRGeneralJobDriver(argstr,
							job_name, l, confMap), job_name + "_" + "q" + "_"
							+ l.get(0).substring(0, 6));
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						logger.error("thread join error: {}{}", e.getMessage(),
								e);
					}
				}
				break;

			// Any op.perid other than d, w, m or q exits with -1.
			default:
				System.err.println("op.perid param is wrong!");
				System.exit(-1);
				break;
			}
		}

	}

	/**
	 * Writes the job info to the db when submitting a timer job.
	 * 
	 * @param jobName
	 * @return number of inserted rows
	 */
	public int submitTimerJob(String jobName) {
		Connection conn = null;
		PreparedStatement ps = null;
		int result = 0;
		try {
			conn = TStarDBManager.getInstance().getConnection();
		} catch (SQLException e) {
			logger.error("get db connection fail" + e.getMessage());
			// Exits on failure, so conn is non-null from here on.
			System.exit(-1);
		}
		// New rows start with status 0 and the current time in milliseconds as create_time.
		String sql = "insert into tstar_job (job_name,per_id,plan_time,next_run_time,status,create_time,time_window) values (?,?,?,?,?,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			String time_flag = confMap.get("op.perid");
			String plan_time = confMap.get("op.plan_time");
			String time_window = confMap.get("time_window");
			// plan_time is trimmed and split on ":", so " 02:30 " becomes ["02", "30"] before it
			// reaches getNextRunTime with the period letter.
			String[] timestr = plan_time.trim().split(":");
			ps.setString(1, jobName);
			ps.setString(2, time_flag);
			ps.setString(3, plan_time);
			ps.setLong(4,
					CommonUtil.getNextRunTime(timestr, time_flag));
			ps.setInt(5, 0);
			ps.setLong(6, System.currentTimeMillis());
			// A non-numeric time_window throws NumberFormatException, which this catch does not
			// handle; finally still closes the connection and statement.
			ps.setInt(7, Integer.parseInt(time_window));
			result = ps.executeUpdate();
		} catch (SQLException e) {
			// An error message containing "PRIMARY" is taken to mean a row for this job name
			// already exists, and the user is told to kill or update it.
			if (e.getMessage().contains("PRIMARY")) {
				System.out
						.println("the job you submit is runing,please kill the job or update it !");
				System.exit(-1);
				return result;
			}
			logger.error("pres sql error!  {}{}", e.getMessage(), e);
			System.exit(-1);
			return result;
		} finally {
			DBUtil.close(conn);
			DBUtil.close(ps);
		}
		return result;
	}
}
