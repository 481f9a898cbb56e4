/*
 * Sets up the op server once: loads common.xml then op-server.xml into the shared Configuration
 * and creates the job pool and scheduler in static fields, which stay null until init() runs.
 */
package cn.com.selralor.tstar.op.common;

import cn.com.selralor.tstar.common.Configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * OpServer 初始化：加载配置，创建作业线程池和定时调度线程池
 */
public class Init {
	private static Logger logger = LoggerFactory.getLogger(Init.class);

	// 执行作业
	public static ExecutorService pool;

	// 定时查找到期作业、添加 Hive 分区
	public static ScheduledExecutorService stpe;

	public static void init() {
		// MDC is thread-local, so only log lines from the calling thread carry the role tag.
		MDC.put("role", "op");
		Configuration conf = Configuration.getInstance();
		try {
			conf.load("common.xml");
			conf.load("op-server.xml");
		} catch (ConfigurationException e) {
			logger.error("load configuration error {}{}", e.getMessage(), e);
			// Any configuration load failure ends the process with status -1 before the pools are
			// created.
			System.exit(-1);
		}
		pool = Executors.newFixedThreadPool(conf.getInt("tstar.op.pool.size", 4));
		stpe = Executors.newScheduledThreadPool(3);
	}
}
