/*
 * Runs a Hive job, looked up by name, once for each period between a start and an end date in
 * yyyyMMdd form. main checks the argument count, init loads common.xml and op-server.xml into the
 * shared Configuration, and submitHiveNormJob does the work. The job record's per_id chooses day,
 * week, month or quarter periods, and its time_window pads each period's date list backwards one
 * day at a time. Each period goes to a HiveGeneralJobDriver on its own named thread, and that
 * thread is joined before the next one starts, so periods run strictly in order.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;
import cn.com.selralor.tstar.op.driver.HiveGeneralJobDriver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**  
 * Hive job submit client
 */
public class OpSubmitHiveClient {

	private static Logger logger = LoggerFactory.getLogger(OpSubmitHiveClient.class);

	/**
	 * Process-wide configuration singleton; init must fill it before anything else reads it.
	 */
	private static Configuration conf = Configuration.getInstance();

	/**
	 * to init load op server conf and common conf
	 */
	public static void init() {
		// Tags log entries written by the calling thread with role "op".
		MDC.put("role", "op");
		try {
			conf.load("common.xml");
			conf.load("op-server.xml");
		} catch (ConfigurationException e) {
			logger.error(e.getMessage());
			// A load failure ends the process with status -1, so no job runs on missing or partly
			// loaded configuration.
			System.exit(-1);
		}

	}

	/**
	 * @param args
	 *            job name, start date and end date (yyyyMMdd)
	 */
	public static void main(String[] args) {
		// Fewer than three arguments prints a hint and returns before any configuration is loaded;
		// extra arguments are ignored.
		if (args.length < 3) {
			System.out.println("param is wrong,please see --help");
			return;
		}
		init();
		OpSubmitHiveClient oc = new OpSubmitHiveClient();
		oc.submitHiveNormJob(args);
		// Reached only when submitHiveNormJob returns without calling System.exit; errors inside a
		// driver thread do not stop this line.
		System.out.println("run job success");
	}

	/**
	 * Runs the hive job for each period in the given date range, one after
	 * another.
	 * 
	 * @param args
	 *            job name, start date and end date (yyyyMMdd)
	 */
	private void submitHiveNormJob(String[] args) {
		String job_name = args[0];
		String start_time = args[1];
		String end_time = args[2];

		// A null result means no job has this name, which the else branch at the end handles by
		// exiting with -1.
		HiveJobInfo hive_job = SqlUtil.findHiveJobByJobName(job_name);
		if (null != hive_job) {
			String per_id = hive_job.getPer_id();
			int timewindow = hive_job.getTime_window();

			Calendar calendar_start = Calendar.getInstance();
			calendar_start.setTime(CommonUtil.stringToDate(start_time,
					"yyyyMMdd"));

			Calendar calendar_end = Calendar.getInstance();
			calendar_end.setTime(CommonUtil.stringToDate(end_time,
					"yyyyMMdd"));

			// A start after the end exits; equal dates pass and give a single period.
			if (calendar_end.getTimeInMillis() - calendar_start.getTimeInMillis() < 0) {
				logger.error("error: the start_time is More  than end_time");
				System.out
						.println("error: the start_time is More  than end_time");
				System.exit(-1);
			} else {

				CommonUtil.jugeDate(per_id, calendar_end);

				switch (per_id) {
				case "d":
					List<Date> list = CommonUtil.findDatesByRange(CommonUtil
							.stringToDate(start_time, "yyyyMMdd"),
							CommonUtil
									.stringToDate(end_time, "yyyyMMdd"));
					for (Date date : list) {
						// The period's own day comes first, then earlier days; for a window of 3
						// the list is D, D-1, D-2, and a window of 0 or 1 leaves only D.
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

						// The thread name joins the job name, "d" and the newest date; starting
						// and then joining at once keeps the runs sequential.
						Thread thread = new Thread(new HiveGeneralJobDriver(
								hive_job, date_list), job_name + "_" + "d"
								+ "_" + date_list.get(0));
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException e) {
							// After an interrupt the loop goes on to the next period without
							// waiting any longer for this one.
							logger.error("thread join error: {}{}",
									e.getMessage(), e);
						}

					}
					break;
				case "w":
					List<List<String>> list_days = CommonUtil
							.getDaysByWeekRange(start_time, end_time);
					for (List<String> l : list_days) {
						// Pads only when the window is longer than the group; a 7-day group with a
						// window of 10 gets the 3 days before its first entry appended.
						if (timewindow > l.size()) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(CommonUtil.stringToDate(l.get(0),
									"yyyyMMdd"));
							// The size is saved first because l grows inside the loop and would
							// otherwise change the bound; l must be a list that accepts add.
							int length = l.size();
							for (int i = 1; i <= timewindow - length; i++) {
								calendar.add(Calendar.DAY_OF_MONTH, -1);
								l.add(CommonUtil.dateFormat(
										"yyyyMMdd",
										calendar.getTime()));
							}
						}

						Thread thread = new Thread(new HiveGeneralJobDriver(
								hive_job, l), job_name + "_" + "w" + "_"
								+ l.get(0));
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException e) {
							logger.error("thread join error: {}{}",
									e.getMessage(), e);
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
										"yyyyMMdd",
										calendar.getTime()));
							}
						}

						// Month runs are named with the first six characters of the first date,
						// its yyyyMM part.
						Thread thread = new Thread(new HiveGeneralJobDriver(
								hive_job, l), job_name + "_" + "m" + "_"
								+ l.get(0).substring(0, 6));
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException e) {
							logger.error("thread join error: {}{}",
									e.getMessage(), e);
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
										"yyyyMMdd",
										calendar.getTime()));
							}
						}

						Thread thread = new Thread(new HiveGeneralJobDriver(
								hive_job, l), job_name + "_" + "q" + "_"
								+ l.get(0).substring(0, 6));
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException e) {
							logger.error("thread join error: {}{}",
									e.getMessage(), e);
						}
					}
					break;

				// Any per_id other than d, w, m or q ends the process with -1.
				default:
					logger.error("op.perid param is wrong!");
					System.out.println("op.perid param is wrong!");
					System.exit(-1);
					break;
				}
			}
		} else {
			logger.error("the jobname is not exits in the DB! please check !");
			System.out.println("the jobname is not exits in the DB! please check !");
			System.exit(-1);
		}

	}

}
