/*
 * Builds a MapReduce Job from a user job package by loading op.job.class through a child class
 * loader over the jar, its conf directory and every file in lib, then sets the jar, job name and a
 * date-specific output path.
 */
package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.op.client.BaseJob;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从用户作业包创建 MapReduce 作业：args[0] 为 <tstar_op_root>/<job>/<job>.jar，
 * 其中 op.job.class 指定的类继承 BaseJob；conf/ 与 lib/ 一起加入类路径。
 */
public class RunMRJobUtil {
	private static Logger logger = LoggerFactory.getLogger(RunMRJobUtil.class);

	/**
	 * @param date 本次处理的首个日期，输出到 op.output.root/<job>/<date>
	 * @return 配置好的作业，失败时为 null
	 */
	public static Job getJob(String[] args, String date, Map<String, String> conf) {
		try {
			File jar = new File(args[0]);
			File jobDir = jar.getParentFile();
			List<URL> urls = new ArrayList<URL>();
			urls.add(jar.toURI().toURL());
			// The conf directory is a class path entry, so resource files placed there can be
			// found by the loader.
			urls.add(new File(jobDir, "conf").toURI().toURL());
			// listFiles returns null when lib is absent, which is skipped.
			File[] libs = new File(jobDir, "lib").listFiles();
			if (libs != null) {
				for (File lib : libs) {
					urls.add(lib.toURI().toURL());
				}
			}
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), RunMRJobUtil.class.getClassLoader());
			// 作业的类（Mapper 等）在提交和本地运行时由线程上下文类加载器找到
			Thread.currentThread().setContextClassLoader(loader);

			// Instantiated through its no-arg constructor; setParams must run before getJob so the
			// job sees the date and configuration.
			BaseJob baseJob = (BaseJob) Class.forName(conf.get("op.job.class"), true, loader).newInstance();
			baseJob.setParams(date, conf);
			Job job = baseJob.getJob();
			job.getConfiguration().setClassLoader(loader);
			job.setJar(jar.getPath());
			// Name is job_name + "_" + date, and output goes to op.output.root/job_name/date.
			job.setJobName(conf.get("job_name") + "_" + date);
			FileOutputFormat.setOutputPath(job, new Path(conf.get("op.output.root"), conf.get("job_name") + "/" + date));
			return job;
		} catch (Exception e) {
			logger.error("create job {} error {}{}", conf.get("job_name"), e.getMessage(), e);
			return null;
		}
	}
}
