/*
 * Holds one row of the tstar_job listing that OpListMRClient.findAllJobs reads, and renders that
 * row as a fixed-width console line.
 */
package cn.com.selralor.tstar.op.bean;

import cn.com.selralor.tstar.op.common.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JobInfo {
	/**
	 * Shared by all instances, this pattern yields 16 characters, which fit inside the 19-wide
	 * next_run_time column.
	 */
	static SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String job_name;
	private String per_id;
	private String plan_time;
	private int time_window;
	private long next_run_time;
	private int status;

	public int getTime_window() {
		return time_window;
	}
	public void setTime_window(int time_window) {
		this.time_window = time_window;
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
	public long getNext_run_time() {
		return next_run_time;
	}
	public void setNext_run_time(long next_run_time) {
		this.next_run_time = next_run_time;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Follows the same column order and widths as the header that OpListMRClient prints.
	 * next_run_time is read as milliseconds since the epoch, and status 0 shows as waitting while
	 * any other value shows as running.
	 */
	@Override
	public String toString() {//打印时的行格式
		
		return CommonUtil.getStringlengthTab(per_id, 6)+
				CommonUtil.getStringlengthTab(plan_time, 9)+
				CommonUtil.getStringlengthTab(sf.format(new Date(next_run_time)),19)+
				CommonUtil.getStringlengthTab(time_window, 11)+
				CommonUtil.getStringlengthTab(status==0?"waitting":"running", 8)+
				CommonUtil.getStringlengthTab(job_name, 10);
	}
	


}
