/*
 * Thread that runs a given task under a fixed name. When the gateway version is 1 it owns its own
 * Kafka writer, which WriteDataSource fetches from the current thread.
 */
package cn.com.selralor.tstar.gateway.core;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.kafka.KafkaWriter;

/**
 * 自定义工作线程，gwVer为1时初始化kafka writer用于终端数据写入
 * 
 */
public class WorkerThread extends Thread {

	private KafkaWriter<TStarData> writer;
	
	private Runnable target;
	
	public KafkaWriter<TStarData> getWriter(){
		return writer;
	}
	
	public WorkerThread(int gwVer,Runnable target, String threadName) {
		// 从配置文件获取kafka broker配置，初始化kafka writer
		if(gwVer == 1){
			// For any other version the writer stays null.
			writer = new KafkaWriter<>(
					Configuration.getInstance().get("tstar.gateway.kafka.metadata.broker.list"),
					"cn.com.selralor.tstar.common.entity.TStarDataEncoder");
		}
		
		this.target = target;
		super.setName(threadName);
	}
	
	@Override
	public void run()
	{
		target.run();
	}
}
