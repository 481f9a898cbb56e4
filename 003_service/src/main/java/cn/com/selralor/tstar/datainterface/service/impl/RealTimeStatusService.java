/*
 * Reads the current status hash of one terminal from Redis and returns its fields as a map. A
 * singleton built at class load hands out the service. Each call borrows a Jedis connection from
 * the shared manager and retries the read up to three times on a Jedis failure. The connection is
 * returned when the call ends.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.utils.JedisUtil;
import cn.com.selralor.tstar.datainterface.service.ServerException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

public class RealTimeStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(RealTimeStatusService.class);

    private static final String REDIS_TABLENAME_PREFIX = "CUR_STATUS";

    private static RealTimeStatusService instance = new RealTimeStatusService();

    public static RealTimeStatusService getInstance() {
        return instance;
    }

    private RealTimeStatusService() {
    }

    public Map<String, String> realTimeStatus(String terminalType, String terminalID) throws ServerException {

        Map<String, String> statusData = new HashMap<>();
        Jedis jedis = null;
        // The key has the form CUR_STATUS:type:id, so type "bus" and ID "7" give CUR_STATUS:bus:7;
        // hgetAll yields an empty map when no such hash exists.
        String targetKey = new StringBuilder(REDIS_TABLENAME_PREFIX).append(":").append(terminalType)
                .append(":").append(terminalID).toString();

        try {
            jedis = TStarRedisManager.getInstance().getJedis();
            statusData = jedis.hgetAll(targetKey);

        } catch (JedisException e) {
            LOG.warn(e.getMessage(), e);
            int retryTimes = 0;
            boolean isFailed = true;
            // After the first failure, up to three more attempts run, each on a fresh connection;
            // isFailed turns false only once a read succeeds.
            while (isFailed && retryTimes != 3) {
                ++retryTimes;
                try {
                    LOG.warn("Jedis error, retry {} times.", retryTimes);
                    JedisUtil.close(jedis);
                    jedis = TStarRedisManager.getInstance().getJedis();
                    statusData = jedis.hgetAll(targetKey);
                    isFailed = false;

                } catch (JedisException e1) {
                    LOG.warn(e1.getMessage(), e1);
                    try {
                        // A failed attempt waits 50 seconds before the next one.
                        TimeUnit.SECONDS.sleep(50L);
                    } catch (InterruptedException e2) {
                        // Restores the interrupt flag and stops retrying, so isFailed stays true
                        // and the ServerException below is thrown.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (isFailed) {
                String errMsg = new StringBuilder()
                        .append("Jedis error, have retried 3 times and still failed. targetKey:")
                        .append(targetKey).toString();
                LOG.error(errMsg);
                WatchDog.reportErrorMsg(errMsg);
                throw new ServerException("Redis exception");
            }
        } finally {
            // Returns the last connection taken, whether the read succeeded or not.
            JedisUtil.close(jedis);
        }
        return statusData;
    }
}
