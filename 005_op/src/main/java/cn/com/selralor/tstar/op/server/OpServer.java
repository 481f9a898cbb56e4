/*
 * Entry point that runs Init.init and then schedules both the hive poller and the MR poller on
 * Init.stpe. They start after 1 ms and repeat every sleep_time milliseconds, with 10000 as the
 * default. It also schedules a daily hive-partition task at the configured time of day and
 * registers a ShutdownHook. main returns once the scheduling is done, and the work continues on
 * the scheduler.
 */
package cn.com.selralor.tstar.op.server;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.op.common.Init;
import cn.com.selralor.tstar.op.common.ShutdownHook;
import cn.com.selralor.tstar.op.driver.AddHivePartitionThread;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpServer{
	private static Logger logger = LoggerFactory.getLogger(OpServer.class);

    private static Configuration conf = Configuration.getInstance();
 
	public static void main(String[] args) {
		
		//初始化
		Init.init();
		
		//定时执行hive任务和mr任务
		Init.stpe.scheduleAtFixedRate(new OpHiveServer(), 1, conf.getLong("sleep_time", 10000), TimeUnit.MILLISECONDS);
		Init.stpe.scheduleAtFixedRate(new OpMRServer(), 1, conf.getLong("sleep_time", 10000), TimeUnit.MILLISECONDS);
	
		
		//每天在配置的时间，为所有hive表动态添加分区
		startAddPartitionThread();
		
		// 停止的时候释放资源
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		System.out.println("Opserver start success!");
	}
	
	/**
	 * 每天在配置的时间启动一个线程，动态为所有hive表建立分区
	 */
	private static void startAddPartitionThread() {
		long planTime = 0;
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		String threadTimer = conf.get("tstar.op.addthread.time");
		// tstar.op.addthread.time must read as "H:mm", for example "02:30" giving hour 2 and
		// minute 30. Text without a colon fails at the [1] index.
		int hour = Integer.parseInt(threadTimer.trim().split(":")[0]);
		int minute = Integer.parseInt(threadTimer.trim().split(":")[1]);
		// This five-argument set leaves the seconds and milliseconds from the current time
		// unchanged.
		calendar.set(year,month,date,hour,minute);
		long aimTime = calendar.getTimeInMillis(); 
		//已过当天的执行时间则立即开始
		if((aimTime - currentTime) > 0 ){
			planTime = aimTime - currentTime;
		}
		// Dividing by 1000 drops the sub-second remainder. The 86400-second period is a fixed day
		// length, not a calendar day.
		Init.stpe.scheduleAtFixedRate(new AddHivePartitionThread(), planTime/1000, 86400, TimeUnit.SECONDS);
	}
}
