/*
 * Pushes a snapshot of each registered terminal's counters into Redis as one hash per terminal.
 * run walks the shared terminal map from TerminalManager, and updateRedis queues an HMSET for each
 * registered terminal on one pipeline, flushing every 1000 commands, after which run syncs any
 * remainder. updateRedis also advances the terminal's last-stat time and message marks, so each
 * run measures throughput since the previous one.
 */
package cn.com.selralor.tstar.gateway.statistics;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.utils.JedisUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.common.ArithUtil;
import cn.com.selralor.tstar.gateway.core.TerminalManager;
import cn.com.selralor.tstar.gateway.entity.Terminal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 终端统计工作类，负责更新redis中的终端状态信息
 */
public class TerminalStatistician implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(TerminalStatistician.class);
    /**
     * Counts HMSETs queued since the last pipeline sync; run resets it at the start so the final
     * sync happens only when commands remain.
     */
    private int batchCommitCounter;

    @Override
    public void run() {
        ConcurrentMap<String, Terminal> terminals = TerminalManager.getTerminals();
        logger.info("Terminal statistics: {} terminals will be updated.", terminals.size());

        batchCommitCounter = 0;
        Iterator<Map.Entry<String, Terminal>> iter = terminals.entrySet().iterator();

        Map<String, String> data = new HashMap<String, String>();

        Jedis jedis = null;
        try {
            jedis = TStarRedisManager.getInstance().getJedis();
            Pipeline pipeline = jedis.pipelined();

            while (iter.hasNext()) {
                Map.Entry<String, Terminal> entry = iter.next();
                Terminal terminal = entry.getValue();
                // Unregistered terminals get no Redis update and keep their last-stat marks
                // unchanged.
                if (terminal.isRegistered()) {
                    updateRedis(terminal, jedis, pipeline, data);
                }
            }
            if (batchCommitCounter > 0) {
                pipeline.sync();
            }

        } catch (Exception e) {
            logger.error("", e);
            WatchDog.reportException(e);
        } finally {
            // Runs after success or failure so the connection taken above is released; jedis stays
            // null if obtaining it failed.
            JedisUtil.close(jedis);
        }
    }

    private void updateRedis(Terminal terminal, Jedis jedis, Pipeline pipeline, Map<String, String> data) {
        // The same map is reused for every terminal, so it is emptied before being filled again.
        data.clear();

        // 以KEY:VALUE的方式更新redis中的终端状态信息, TI:<终端类型>-<终端ID>
        String key = "TI:" + Gateway.terminalType + "-" + terminal.getTerminalID();

        long currTime = System.currentTimeMillis();
        long currMsgs = terminal.getBeforeRecvMsgsCount() + terminal.getRecvMsgsCount();
        // Elapsed whole seconds since the previous run; under one second truncates to zero, which
        // leaves throughput at 0.
        long times = (currTime - terminal.getLastStatRecvTimes()) / 1000;
        long recvMsgs = terminal.getRecvMsgsCount() - terminal.getLastStatRecvMsgs();

        terminal.setLastStatRecvTimes(currTime);
        terminal.setLastStatRecvMsgs(terminal.getRecvMsgsCount());

        double throughput_messages = 0D;
        if (times != 0) {
            // Messages per minute, for example 300 new messages over 60 s gives 300 / 60 = 5,
            // times 60 = 300.0.
            throughput_messages = ArithUtil.mul(ArithUtil.div(recvMsgs, times, 2), 60.0);
        }

        // 数据更新
        data.put("end_time", terminal.getDataTime() + "");
        data.put("total_messages", currMsgs + "");
        data.put("total_send_messages", terminal.getSendMsgsCount() + "");
        data.put("throughput_messages", throughput_messages + "");

        pipeline.hmset(key, data);

        batchCommitCounter++;
        if (batchCommitCounter >= 1000) {
            batchCommitCounter = 0;
            pipeline.sync();
            pipeline = jedis.pipelined();
        }
    }
}
