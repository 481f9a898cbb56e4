/*
 * Collects error messages and watched maps from any thread in static structures. Each call to run
 * then forwards them to TStarAlarmer. run empties the error queue, alarming once per message. It
 * then alarms for every registered map whose current size is above its threshold.
 */
package cn.com.selralor.tstar.common.alarm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 看门狗：定时把上报的异常、错误信息以及超过阈值的被监视 Map 交给告警
 */
public class WatchDog implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WatchDog.class);

    /**
     * reportErrorMsg drops new messages without notice while 1000 are still waiting for the next
     * run.
     */
    private static final int MAX_PENDING = 1000;

    private static final ConcurrentLinkedQueue<String> errors = new ConcurrentLinkedQueue<>();

    private static final Map<String, WatchedMap> watchedMaps = new ConcurrentHashMap<>();

    public static void reportException(Exception e) {
        reportErrorMsg(e.getClass().getName() + ": " + e.getMessage());
    }

    public static void reportErrorMsg(String msg) {
        if (errors.size() < MAX_PENDING) {
            errors.offer(msg);
        }
    }

    public static void registerWatchedMap(String name, int threshold, Map<?, ?> map) {
        // A second registration under the same name replaces the first. The map is kept by
        // reference, so each run reads its live size.
        watchedMaps.put(name, new WatchedMap(threshold, map));
    }

    @Override
    public void run() {
        try {
            String msg;
            while ((msg = errors.poll()) != null) {
                TStarAlarmer.getInstance().alarm(msg);
            }
            for (Map.Entry<String, WatchedMap> entry : watchedMaps.entrySet()) {
                int size = entry.getValue().map.size();
                // The test is strictly greater, so a map at exactly its threshold does not alarm.
                // A map that stays over the threshold alarms again on every run.
                if (size > entry.getValue().threshold) {
                    TStarAlarmer.getInstance().alarm(entry.getKey() + " size " + size
                            + " exceeds threshold " + entry.getValue().threshold);
                }
            }
        } catch (Exception e) {
            // Catching here keeps one failing pass from throwing out of run.
            LOG.error("WatchDog run error.", e);
        }
    }

    private static class WatchedMap {
        private final int threshold;
        private final Map<?, ?> map;

        WatchedMap(int threshold, Map<?, ?> map) {
            this.threshold = threshold;
            this.map = map;
        }
    }
}
