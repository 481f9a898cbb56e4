/*
 * Prepares a Hadoop MapReduce Job for subclasses. Construction loads op-core.xml into confMap and
 * then calls initjob, which builds a JobConf carrying the database driver, URL, user name and
 * password taken from confMap. It then creates the Job and adds every file in the job's HDFS conf
 * and lib directories to the Job's classpath. Subclasses implement getJob to return the finished
 * Job, and setParams can replace data_time and confMap afterwards.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.Configuration;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.db.DBConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJob {
	
	static Logger logger = LoggerFactory.getLogger(BaseJob.class);

	public SimpleDateFormat sf=new SimpleDateFormat("yyyyMMdd");
	public org.apache.hadoop.conf.Configuration conf;
	public Configuration conff=Configuration.getInstance();
	public Job job;
	public Map<String, String> confMap;
	public String data_time;
	
	public String getData_time() {
		return data_time;
	}
	
	public void setData_time(String data_time) {
		this.data_time = data_time;
	}
	
	
	public void setParams(String data_time, Map<String, String> confMap) {
		this.data_time = data_time;
		this.confMap = confMap;
	}

	/*
	 * 初始化 Configuration  
	 * 初始化 job
	 * 加载job配置信息到map confMap
	 */
	public BaseJob(){
		try {
			confMap=Configuration.load2Map("op-core.xml");
			// initjob reads job_name and the database keys from confMap, so it must run after
			// load2Map. If load2Map throws, initjob is skipped and both conf and job stay null.
			initjob();
		} catch (NullPointerException e) {
		}
		catch (ConfigurationException e) {
		}
	}
	
	/*
	 * 初始化配置项
	 * 初始化任务
	 */
	public void initjob(){
		try {
			logger.info("---------------initjob : " + confMap.get("job_name")+"----------------");
			conf = new JobConf();
			logger.info(conf.toString());
			conff=Configuration.getInstance();
			DBConfiguration.configureDB(conf, confMap.get("tstar.op.database.driver"),
					confMap.get("tstar.op.database.url"), confMap.get("tstar.op.database.username"),
					confMap.get("tstar.op.database.password"));
			job = Job.getInstance(conf);
			
			//将任务  conf 目录下和 lib 下的所有文件添加到  classpath
			Path confPath =new Path(conff.getString("tstar_hdfs_op_root", "/op/")+confMap.get("job_name")+"/conf");
			for (FileStatus file : confPath.getFileSystem(conf).listStatus(confPath)) {
				job.addFileToClassPath(file.getPath());
			}
			Path libPath=new Path(conff.getString("tstar_hdfs_op_root", "/op/")+confMap.get("job_name")+"/lib");
			for (FileStatus file : libPath.getFileSystem(conf).listStatus(libPath)) {
				job.addFileToClassPath(file.getPath());
			}
		} catch (Exception e) {
			logger.error("error :{},{}",e.getMessage(),e);
		}
	}
	
	public abstract Job getJob()throws Exception ;
}
