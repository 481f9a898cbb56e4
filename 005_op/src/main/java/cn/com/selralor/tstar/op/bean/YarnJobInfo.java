/*
 * Holds one MapReduce run's ID, start and end times, status, name and description. toString turns
 * them into one printable line.
 */
package cn.com.selralor.tstar.op.bean;

import cn.com.selralor.tstar.op.common.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一次 MapReduce 运行（tstar_yarnJob 的一行）
 */
public class YarnJobInfo {
	/**
	 * One date pattern is shared by all instances for both time columns.
	 */
	static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// JobStatus.State 的取值，另外 3 也用于提交失败
	private static final String[] STATES = {"", "RUNNING", "SUCCEEDED", "FAILED", "PREP", "KILLED"};

	private String jobId;
	private long start_time;
	private long end_time;
	private int status;
	private String job_name;
	private String description;

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setJob_name(String job_name) {
		this.job_name = job_name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {//打印时的行格式
		// Each column goes through CommonUtil.getStringlengthTab with its own width. The
		// description comes last, with width 0.
		return CommonUtil.getStringlengthTab(jobId, 23) +
				CommonUtil.getStringlengthTab(sf.format(new Date(start_time)), 19) +
				CommonUtil.getStringlengthTab(end_time == 0 ? "" : sf.format(new Date(end_time)), 19) +
				CommonUtil.getStringlengthTab(status > 0 && status < STATES.length ? STATES[status] : String.valueOf(status), 9) +
				CommonUtil.getStringlengthTab(job_name, 15) +
				CommonUtil.getStringlengthTab(description, 0);
	}
}
