package cn.com.selralor.tstar.rp.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;

import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.kafka.KafkaWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class AppDriverTest {

    /**
     * The last six digits of the current time in milliseconds.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);

    /**
     * Frames carry the current time and 1 in both int fields.
     */
    private static TStarData frame(String id, String body) {
        return new TStarData(id, System.currentTimeMillis(), 1, 1, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test(timeout = 180000)
    public void localTopologyTakesKafkaFramesToRedis() throws Exception {
        String id = "rp-" + RUN;

        AppDriver.main(new String[] {"demo_car_rp"});

        Map<String, String> status = statusOnceFramesArrive("demo_car_rawdata", id);
        // gear comes from the small frame, and no "big" key shows the oversized frame never
        // reached Redis.
        assertEquals("D", status.get("gear"));
        assertTrue(!status.containsKey("big"));
    }

    @Test(timeout = 180000)
    public void clusterSubmitTakesTheFoldersSettingsBeforeTheClassPath() throws Exception {
        String id = "rpc-" + RUN;
        String topic = "rp_cluster_" + RUN;
        // The folder gets a copy of the class-path demo_car_rp.xml reading from a new topic;
        // status arriving from that topic shows the folder's copy was used.
        Path dir = Files.createTempDirectory("rp-cluster");
        String app = new String(Files.readAllBytes(new File(getClass().getResource("/demo_car_rp.xml").toURI()).toPath()), StandardCharsets.UTF_8)
                .replace("demo_car_rawdata", topic);
        Files.write(dir.resolve("demo_car_rp.xml"), app.getBytes(StandardCharsets.UTF_8));

        // StormSubmitter hands the topology to this in-process cluster instead of a nimbus
        StormSubmitter.setLocalNimbus(new LocalCluster());
        // The context class loader is saved and restored, and the local nimbus is cleared, so
        // later tests start from the usual state.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            AppDriver.main(new String[] {"demo_car_rp", dir.toString()});
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
            StormSubmitter.setLocalNimbus(null);
        }

        assertEquals("D", statusOnceFramesArrive(topic, id).get("gear"));
    }

    /**
     * The hash is deleted first so an earlier status cannot end the loop. Each round then sends
     * one oversized and one normal frame, with speed counting up, and waits a second until the
     * hash has fields. Only the test timeout bounds the loop.
     */
    private static Map<String, String> statusOnceFramesArrive(String topic, String id) throws Exception {
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            jedis.del("CUR_STATUS:demo_car:" + id);
        }
        KafkaWriter<TStarData> writer = new KafkaWriter<>("127.0.0.1:9092", "cn.com.selralor.tstar.common.entity.TStarDataEncoder");
        Map<String, String> status;
        int i = 0;
        do {
            // a body over 2048 bytes is dropped by RPTupleDecoder on the way
            writer.write(topic, frame(id, "{\"big\":\"" + new String(new char[2100]).replace('\0', 'x') + "\"}"));
            writer.write(topic, frame(id, "{\"speed\":" + i++ + ",\"gear\":\"D\"}"));
            Thread.sleep(1000);
            try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
                status = jedis.hgetAll("CUR_STATUS:demo_car:" + id);
            }
        } while (status.isEmpty());
        return status;
    }

    @Test(timeout = 180000)
    public void runLocalDriverRunsTheChainOnRecordsFromKafka() throws Exception {
        String topic = "rp_local_" + RUN;
        Path dir = Files.createTempDirectory("rp-local");
        // In $14 the group number is 1, since the pattern has one group, followed by a literal 4.
        // For example, "test.record.count</name><value>100" becomes "...<value>4".
        String conf = new String(Files.readAllBytes(new File(getClass().getResource("/process-common.xml").toURI()).toPath()), StandardCharsets.UTF_8)
                .replace("demo_car_rawdata", topic).replaceAll("(test\\.record\\.count</name><value>)\\d+", "$14");
        Files.write(dir.resolve("process-common.xml"), conf.getBytes(StandardCharsets.UTF_8));
        KafkaWriter<TStarData> writer = new KafkaWriter<>("127.0.0.1:9092", "cn.com.selralor.tstar.common.entity.TStarDataEncoder");
        // a body that is not JSON is dropped by JSONParser, and the run goes on to the next record
        writer.write(topic, frame("local-" + RUN, "b"));
        for (int i = 0; i < 3; i++) {
            writer.write(topic, frame("local-" + i, "{\"n\":" + i + "}"));
        }
        // Clearing local-2 ensures the final check sees the value written by this run.
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            jedis.del("CUR_STATUS:demo_car:local-2");
        }

        // The child uses the same class path and runs in the folder holding the edited
        // process-common.xml.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                RunLocalDriver.class.getName(), "demo_car_rp").directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to end of stream before waitFor.
        String out = new String(readAll(p), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        for (int i = 0; i < 3; i++) {
            // Each JSON record must appear in the output with its terminal id and its body.
            assertTrue(out, out.contains("terminalID=local-" + i) && out.contains("{\"n\":" + i + "}"));
        }
        // The count of 4 includes the dropped non-JSON record.
        assertTrue(out, out.contains("run local process 4 records"));
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            assertEquals("2", jedis.hget("CUR_STATUS:demo_car:local-2", "n"));
        }
    }

    /**
     * Reads the merged output until read returns -1.
     */
    private static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = p.getInputStream().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
