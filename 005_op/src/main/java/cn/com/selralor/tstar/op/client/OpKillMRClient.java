/*
 * Command-line tool that removes a named job. It loads configuration and checks the tstar_job
 * status. If the job is running (status 1), it asks for confirmation. It then deletes the job
 * record, writes the job's yarn history into its directory, moves that directory to a timestamped
 * backup, optionally kills the newest YARN job, and deletes the yarn job records. init must run
 * first because it sets the static paths the file steps use.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.op.bean.YarnJobInfo;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.hadoop.mapred.YARNRunner;
import org.apache.hadoop.mapreduce.JobID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class OpKillMRClient {
	
	private static Logger logger =LoggerFactory.getLogger(OpKillMRClient.class);
	private static Configuration conf=Configuration.getInstance();
	private static org.apache.hadoop.conf.Configuration hadoopConf=new org.apache.hadoop.conf.Configuration();
	
	private static String TSTAR_OP_BACKUP;
	private static String USER_JOB_PATH;
	
	public OpKillMRClient(){}
	public static void init(){
		MDC.put("role", "op");
		try {
			conf.load("common.xml");
			conf.load("op-server.xml");
			
		} catch (ConfigurationException e) {
			logger.error(e.getMessage());
			// Without both configuration files nothing can run, so the process exits with status
			// -1.
			System.exit(-1);
		}
		try {
			// Forces a trailing slash, so "/data/op" becomes "/data/op/" and the backup path
			// becomes "/data/op/backup/".
			USER_JOB_PATH=conf.get("tstar_op_root").endsWith("/")?conf.get("tstar_op_root"):conf.get("tstar_op_root")+"/";
			TSTAR_OP_BACKUP=USER_JOB_PATH+"backup/";
			File backupFile =new File(TSTAR_OP_BACKUP);
			if(!backupFile.exists()){
				backupFile.mkdirs();
			}
		} catch (Exception e) {
			logger.error("load tstar_op_root fail {}{}",e.getMessage(),e);
		}
		
	}
	/*
	 * 删除任务：若任务正在运行，先询问是否立即 kill
	 */
	public static void main(String[] args) {
		if(args.length<1){
			System.out.println("param is wrong,please see --help");
			return;
		}
		String job_name=args[0];
		boolean flag=false;
		init();
		
		OpKillMRClient op_kill_client=new OpKillMRClient();
		
		 flag = op_kill_client.checkIsRunning(job_name);
		if(flag==true){
			Scanner sc = new Scanner(System.in);
			System.out.println("the job is running ,"
					+ "do you want to kill the job immediately,please enter 'yes' or 'no'!");
			String str=sc.nextLine();
			// Only the exact text "yes" leaves the loop and "no" exits with status 1; anything
			// else, such as "Yes", prompts again.
			while(!str.equals("yes")){
				if(str.equals("no"))
					System.exit(1);
				System.out.println(" enter error ,please enter again!");
				str=sc.nextLine();
			}
			op_kill_client.killJob(job_name,true);

		}
		else{
			op_kill_client.killJob(job_name,false);
		}
	
	}
	
	/*
	 * 将任务目录移动到备份目录
	 */
	public boolean moveFileToBackup(String job_name){
		
		File f = new File(USER_JOB_PATH+job_name);
		
		// The target name appends the current milliseconds, for example backup/job1_<millis>, so
		// repeated deletions of one name do not collide; false is returned if the rename fails.
		return f.renameTo(new File(TSTAR_OP_BACKUP+f.getName()+"_"+System.currentTimeMillis()));
	}
	
	public boolean checkIsRunning(String job_name){
		Connection conn = null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		boolean flag=false;
		String sql="select n.status from tstar_job n where n.job_name =?";
		try {
			conn=TStarDBManager.getInstance().getConnection();
			ps=conn.prepareStatement(sql);
			ps.setString(1, job_name);
			rs=ps.executeQuery();
			// Any row with status 1 marks the job running; no rows or an SQL error leave the
			// result false.
			while(rs.next()){
				if(rs.getInt("status")==1){//task is running
					flag=true;
				}
			}
		} catch (SQLException e) {
			logger.error("sql error {},{}",e.getMessage(),e);
		}finally{
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(conn);
		}
		return flag;
	}
	/*
	 * 删除任务
	 * 	删除yarn作业 
	 * 	备份日志，用于以后查询 
	 * 	删除数据库记录
	 */
	public int killJob(String job_name,boolean flag) {
		int res=0;
			// A zero count means no job row was deleted, so the history, backup, kill and
			// yarn-record steps are all skipped.
			res=SqlUtil.deleteTStarJob(job_name);
			//删除yarn作业 ,移动作业到备份目录  
			if(res!=0){
				try {
					// History is written into the job directory before it is moved, so the history
					// file ends up inside the backup copy.
					writeHistory2Backup(job_name);
					moveFileToBackup(job_name);
					if(flag){
						killYarnJob(job_name);
					}
					// The returned count is replaced by the yarn-record deletion result.
					res=SqlUtil.deleteTStarYarnJob(job_name);
				} catch (Exception e) {
					logger.error("error:{}{}",e.getMessage(),e);
				}
				// Printed whether or not the guarded steps threw.
				System.out.println("delete job "+job_name+"  success");
			}
			else{
				System.out.println("delete job "+job_name+"  fail："+"  the job"+job_name+"  is not running!");
			}

			return res;
	}
	/*
	 * 将任务的 history 信息保存在任务目录 job_name/history 下
	 */
	private void writeHistory2Backup(String job_name) {
		try {
			File file = new File(USER_JOB_PATH+job_name+"/history/");
			// mkdir creates only the last level, so if the job directory is absent the FileWriter
			// fails and the IOException is only logged.
			if(!file.exists())file.mkdir();// if the dir is not exist,then create it!
			FileWriter fw = new FileWriter(file.getAbsolutePath()+"/history_"+System.currentTimeMillis());  
			List<YarnJobInfo> list = SqlUtil.findJob(job_name);
			// Header row, followed by one toString line per YarnJobInfo, each ended with CRLF.
			fw.write(" | jobId                   | start_time          | end_time            | status    | job_name        | description\r\n");
			for(YarnJobInfo yj:list){
				fw.write(yj.toString()+"\r\n");
			}
			fw.close();
			
		} catch (IOException e) {
			logger.error("file or dir is not exists!{}{}",e.getMessage(),e);
		}
	}
	public void killYarnJob(String job_name){
		Connection conn = null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		// Rows are ordered newest first, and the loop breaks after the first, so only the latest
		// yarnJobId is killed.
		String sql="SELECT n.yarnJobId  FROM tstar_yarnJob n WHERE n.job_name=? order by n.create_time desc";
		String yarnJobId="";
		try {
			conn=TStarDBManager.getInstance().getConnection();
			ps=conn.prepareStatement(sql);
			ps.setString(1, job_name);
			rs=ps.executeQuery();
			while(rs.next()){
				yarnJobId= rs.getString("yarnJobId");
				// JobID.forName expects the job_<cluster>_<number> form; a malformed id throws
				// IllegalArgumentException, which propagates to killJob's catch and skips the
				// yarn-record deletion.
				JobID jobId=JobID.forName(yarnJobId);
				YARNRunner runner =new YARNRunner(hadoopConf);
				try {
					if(null!=jobId)
					logger.info(" killing job : "+yarnJobId);
					runner.killJob(jobId);
				} catch (IOException |InterruptedException e) {
					logger.error("error:{}{}",e.getMessage(),e);
				}
				break;//只取最新的一条记录
				}
		} catch (SQLException e) {
			logger.error("get DB connection fail !{}{}",e.getMessage(),e);
		} finally{
			DBUtil.close(rs);
			DBUtil.close(ps);
			DBUtil.close(conn);
		}
	}
}
