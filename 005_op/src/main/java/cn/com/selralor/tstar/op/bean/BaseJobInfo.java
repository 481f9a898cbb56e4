/*
 * Holds one scheduled job's name, period id, planned time, time window, next run time and status
 * as plain fields with getters and setters, with no checks or logic of its own; HiveJobInfo
 * extends it.
 */
package cn.com.selralor.tstar.op.bean;

public class BaseJobInfo {
	private String job_name;//任务名
	private String per_id;//执行的时间段
	private String plan_time;//计划运行时间
	private int time_window;//同周期的时间窗口
	private long next_run_time;//任务的下次运行时间
	private int job_status;//任务状态
	
	public BaseJobInfo() {}
	/**
	 * Sets all six fields at once, while the no-argument constructor leaves the strings null and
	 * the numbers zero until the setters are called.
	 */
	public BaseJobInfo(String job_name, String per_id, String plan_time,
			int time_window, long next_run_time, int job_status) {
		super();
		this.job_name = job_name;
		this.per_id = per_id;
		this.plan_time = plan_time;
		this.time_window = time_window;
		this.next_run_time = next_run_time;
		this.job_status = job_status;
	}
	public String getJob_name() {
		return job_name;
	}
	public void setJob_name(String job_name) {
		this.job_name = job_name;
	}
	public String getPer_id() {
		return per_id;
	}
	public void setPer_id(String per_id) {
		this.per_id = per_id;
	}
	public String getPlan_time() {
		return plan_time;
	}
	public void setPlan_time(String plan_time) {
		this.plan_time = plan_time;
	}
	public int getTime_window() {
		return time_window;
	}
	public void setTime_window(int time_window) {
		this.time_window = time_window;
	}
	public long getNext_run_time() {
		return next_run_time;
	}
	public void setNext_run_time(long next_run_time) {
		this.next_run_time = next_run_time;
	}
	public int getJob_status() {
		return job_status;
	}
	public void setJob_status(int job_status) {
		this.job_status = job_status;
	}
}
