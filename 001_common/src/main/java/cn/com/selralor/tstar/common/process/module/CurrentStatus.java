/*
 * Pipeline step that stores each tuple's context map as a Redis hash keyed by terminal type and
 * terminal ID, then returns the same tuple.
 */
package cn.com.selralor.tstar.common.process.module;

import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.RPTuple;
import cn.com.selralor.tstar.common.utils.JedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class CurrentStatus extends BaseHandle {

    private static Logger logger = LoggerFactory.getLogger(CurrentStatus.class);

    @Override
    public RPTuple handle(RPTuple tuple) {
        // For terminal type GPS and terminal T1 the key is CUR_STATUS:GPS:T1.
        String key = "CUR_STATUS:" + getTerminalType() + ":" + tuple.getTerminalID();
        Jedis jedis = getJedis();
        // Redis failures are only logged so the tuple still moves on, and the finally block hands
        // the connection back however the write ends.
        try {
            if (null != jedis) {
                jedis.hmset(key, tuple.getContext());
            } else {
                logger.error("get jedis error!");
            }
        } catch (Exception e) {
            logger.error("error: {}{}", e.getMessage(), e);
        } finally {
            JedisUtil.close(jedis);
        }
        return tuple;
    }

    @Override
    public void init() throws Exception {

    }
}
