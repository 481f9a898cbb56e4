/*
 * Routes each standardized terminal record to a queue for asynchronous database storage when the
 * gateway version is 0, and otherwise to a Kafka topic named after the terminal type. The Kafka
 * path takes its writer from the WorkerThread running the call and caches it in the instance, so
 * it must run on such a thread.
 */
package cn.com.selralor.tstar.gateway.core;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.kafka.KafkaWriter;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.entity.DataDirection;
import cn.com.selralor.tstar.gateway.entity.OriginalData;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对所有数据上传存储实现类，支持数据库和kafka存储模式。
 * 1、gwVer为0时，数据放入缓存队列，由SaveOriginalDataToDB异步入库
 * 2、其他版本的终端数据写入kafka
 * 
 *
 */
public class WriteDataSource {
    private static Logger logger = LoggerFactory.getLogger(WriteDataSource.class);
    
    private BlockingQueue<OriginalData> originalDataQueue;
    
    private KafkaWriter<TStarData> writer;
    
    /**
     * Built once when the class loads, so a later change to Gateway.terminalType does not change
     * the topic.
     */
    private static final String TOPIC = Gateway.terminalType + "_rawdata";
    
    public WriteDataSource(BlockingQueue<OriginalData> originalDataQueue){
    	this.originalDataQueue = originalDataQueue;
    }
    
    /**	
     * 对数据存储模式判断，低版本需要存储在数据库中，而高版本保存在kafka中
     * 
     * @param gwVer 网关版本信息
     * @param data  TStar标准数据
     */
    public void handle(int gwVer, TStarData data){
    	// Every non-zero version, not just 1, takes the Kafka path.
    	if(gwVer == 0){
    		// 保存数据库中
    		updateDB(data);
    	}else{
    		// 保存kafka中
    		storeInKafka(data, WriteDataSource.TOPIC);
    	}
    }
    
    /**
     * 更新低版本终端数据库保存，初始化为OriginalData对象，存储在缓存中
     * @param data TStar标准数据
     */
    private void updateDB(TStarData data){
        OriginalData odata = new OriginalData(data, DataDirection.UP.ordinal());

        try {
            // 添加到缓存队列中，异步导入数据库
            if (!originalDataQueue.offer(odata)) {
                logger.error("originalDataQueue is full.{}", odata.toString());
            }
        } catch (Exception e) {
            logger.error("originalDataQueue is full.{},{}", e.getMessage(), odata.toString());
        }
    }
    
    /**
     * 将高版本的终端数据导入kafka中
     * 
     * @param data TStar标准数据
     * @param topic 存储数据的主题
     */
    public void storeInKafka(TStarData data, String topic){
        try {
        	if (writer == null) {
        		// The cast fails outside a WorkerThread, and that exception is caught below and
        		// logged. A null writer is fetched again on each call.
        		WorkerThread worker = (WorkerThread) Thread.currentThread();
        		writer = worker.getWriter();
        	}

        	if( writer != null){
        		writer.write(topic, data);
        	}else{
        		logger.warn("KafkaWriter is null. TStarData:{}, topic:{}", data, topic);
        	}
        } catch(Exception e){
        	logger.error("Writer tstardata " + data.toString() + " to " + topic + " error", e);
        }
    }
}
