/*
 * Keeps HBase result scanners open between calls so that a history query can be read in steps.
 * createHBaseQuerier opens a scanner, wraps it in a DataQuerier and stores it under a new numeric
 * id in a Guava cache. Later calls fetch it by that id, and closeAndRemoveHBaseQuerier closes it
 * and drops it. Entries left idle past the configured timeout expire, the removal listener closes
 * their scanners, and a daemon thread makes expiry run at regular intervals.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.datainterface.service.ServerException;
import cn.com.selralor.tstar.datainterface.service.entity.DataQuerier;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//历史数据管理器：存储历史查询所需的基本信息
public class DataQuerierManager {
    private static final Logger LOG = LoggerFactory.getLogger(DataQuerierManager.class);
    private static final String QUERIER_TIMEOUT_SECONDS
            = "tstar.datainterface.service.historydata.querier.timeoutSeconds";
    private static final String CLEANER_INTERVAL_SECONDS
            = "tstar.datainterface.service.historydata.queriercache.cleanUp.interval";
    private static final String QUERIER_SIZE_ALARM_THRESHOLD =
            "tstar.datainterface.service.historydata.querier.size.alarm.threshold";
    /**
     * Last id handed out. It starts at 0, so the first querier gets id 1, and it changes only
     * inside the synchronized block of createHBaseQuerier.
     */
    private volatile long hbaseQuerierId = 0;
    private static final DataQuerierManager INSTANCE = new DataQuerierManager();
    private Cache<Long, DataQuerier> querierCache = null;
    private DataQuerierManager() {
        // Idle timeout in seconds, 30 by default; expiry counts from the last access, so each get
        // restarts an entry's clock.
        int expire = Configuration.getInstance().getInt(QUERIER_TIMEOUT_SECONDS, 30);
        querierCache = CacheBuilder
                       .newBuilder()
                       .concurrencyLevel(8)
                       .initialCapacity(60)
                       .maximumSize(10000)
                       .expireAfterAccess(expire, TimeUnit.SECONDS)
                       .removalListener(new DataQuerierRemovalListener())
                       .recordStats()
                       .build();
        // Registers the cache's live map view under this class name, with an alarm threshold of
        // 5000 entries by default.
        WatchDog.registerWatchedMap(getClass().getName(), Configuration.getInstance().getInt(QUERIER_SIZE_ALARM_THRESHOLD, 5000), querierCache.asMap());
        LOG.info("DataQuerier Guava Cache Initial.");
        // Guava expires entries only as a side effect of cache reads and writes, so without this
        // thread, idle entries and their open scanners could linger while the cache is untouched;
        // it is a daemon so it does not keep the JVM alive.
        Thread t = new Thread(new DataQuerierCleaner(),"DataQuerierCleaner");
        t.setDaemon(true);
        t.start();
        LOG.info("DataQuerierCleaner start.");
    }
    //获取管理器实例
    public static final DataQuerierManager getInstance(){
        return INSTANCE;
    }
    //手动清理缓存
    public void cleanup() {
        querierCache.cleanUp();
        if(LOG.isDebugEnabled()){
            LOG.debug("Cache cleanUp finish, size -> {}, stat -> {}",querierCache.size(),querierCache.stats().toString());
        }
    }
    //根据querierID获取缓存
    public DataQuerier get(long hbaseQuerierId){
        DataQuerier hbaseQuerier = querierCache.getIfPresent(hbaseQuerierId);
        return hbaseQuerier;
    }
    //移除querierID对应的缓存条目
    public void remove(long hbaseQuerierId) {
        querierCache.invalidate(hbaseQuerierId);
    }
    //获取缓存大小
    public int size(){
        return (int)querierCache.size();
    }
    //创建HBaseQuerier
    public long createHBaseQuerier(String tableName,Scan scan) throws ServerException, IOException{
        //获取ResultScanner对象
        ResultScanner scanner = HBaseOperator.getInstance().getHTable(tableName).getScanner(scan);
        if(scanner != null){
            DataQuerier querier =  new DataQuerier(scanner);
            long querierId;
            // Increment, read and put share one lock, so two concurrent callers never get the same
            // id or overwrite each other's entry.
            synchronized (this){
                hbaseQuerierId+=1;
                //处理一次查询，querierID + 1
                querierId = hbaseQuerierId;
                querierCache.put(querierId,querier);
            }
            return querierId;
        }else{
            throw new ServerException("Cannot get scanner.");
        }
    }
    //获取HBaseQuerier缓存条目
    public DataQuerier getHBaseQuerier(long querierID){
        return getInstance().get(querierID);
    }
    //关闭HBaseQuerier的ResultScanner对象并移除缓存条目
    public DataQuerier closeAndRemoveHBaseQuerier(long querierID){
        DataQuerier querier = getInstance().get(querierID);
        if(querier != null){
            // The scanner is closed here because an explicit invalidate is not an eviction, and
            // the removal listener leaves such scanners open.
            querier.getScanner().close();
        }
        getInstance().remove(querierID);
        return querier;
    }
    //缓存清理线程:按配置的间隔定时清理
    private class DataQuerierCleaner implements Runnable {
        /**
         * Read once, when the cleaner is created. With both defaults at 30 seconds, an idle
         * scanner can stay open for about 60 seconds: 30 to expire plus up to 30 until the next
         * cleanUp.
         */
        int cleanInterval = Configuration.getInstance()
        .getInt(CLEANER_INTERVAL_SECONDS,30);
        @Override
        public void run() {
            while(true){
                cleanup();
                try {
                    TimeUnit.SECONDS.sleep(cleanInterval);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop goes on, so interrupting does not
                    // stop this thread.
                    LOG.error("Sometimg is wrong where the thread of QuerierMonitor is running!", e);
                }
            }
        }
    }
}
