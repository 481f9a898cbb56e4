/*
 * Two op driver tests, each tied to shared state. The first points the Configuration singleton at
 * a port with no listener and replaces Init.stpe, so that AddHivePartitionThread's reaction to an
 * unreachable Hive can be seen in the scheduler queue. The second drives MRCyleJobDriver with a
 * Job whose submit always fails and reads the outcome from the tstar_job and tstar_yarnJob tables.
 * load feeds properties into the singleton through a temporary XML file.
 */
package cn.com.selralor.tstar.op.driver;

import static cn.com.selralor.tstar.op.client.OpProcess.prop;
import static cn.com.selralor.tstar.op.client.OpProcess.query;
import static cn.com.selralor.tstar.op.client.OpProcess.sql;
import static org.junit.Assert.assertEquals;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.op.common.Init;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

public class JobDriverTest {

    @Test(timeout = 60000)
    public void unreachableHiveIsTriedAgainLater() throws Exception {
        // The current Hive URL, or "" when it is unset, is saved so the finally block can put it
        // back for later tests.
        String before = Configuration.getInstance().get("tstar.op.hive.url", "");
        int closed;
        // The socket is closed right away, so nothing listens on that port and a connection to it
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        load(prop("tstar.op.hive.url", "jdbc:hive2://127.0.0.1:" + closed + "/default"));
        ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
        // A one-thread executor replaces Init.stpe so the test can count what gets scheduled.
        Init.stpe = stpe;
        try {
            // run is called directly on the test thread rather than through a scheduler.
            new AddHivePartitionThread().run();
            assertEquals("one retry waits on the scheduler", 1, stpe.getQueue().size());
        } finally {
            // shutdownNow drops the waiting retry so it never fires after the test.
            stpe.shutdownNow();
            load(prop("tstar.op.hive.url", before));
        }
    }

    @Test
    public void cycleJobThatCannotBeSubmittedIsNoLongerRunning() throws Exception {
        String name = "drvfail" + System.currentTimeMillis() % 1000000;
        // The job row starts with status 0 and next_run_time 1.
        sql("INSERT INTO tstar_job (job_name, per_id, plan_time, next_run_time, status, create_time) VALUES ('" + name + "', 'd', '01:00', 1, 0, 1)");
        Map<String, String> conf = new HashMap<>();
        conf.put("op.input.root", Files.createTempDirectory("in").toString());
        // This Job's submit always throws ClassNotFoundException, which simulates a failed
        // submission without a cluster.
        Job job = new Job(new org.apache.hadoop.conf.Configuration()) {
            @Override
            public void submit() throws ClassNotFoundException {
                throw new ClassNotFoundException("no.such.Mapper");
            }
        };

        // Submits for the single day 20240101, with an input root that exists but is empty.
        new MRCyleJobDriver(new String[0], name, conf).submitCyleJob(job, Collections.singletonList("20240101"));

        // After the failure the status reads 0, and one tstar_yarnJob row records the attempt.
        assertEquals("0", query("SELECT status FROM tstar_job WHERE job_name='" + name + "'"));
        assertEquals("1", query("SELECT count(*) FROM tstar_yarnJob WHERE job_name='" + name + "'"));
        sql("DELETE FROM tstar_job WHERE job_name='" + name + "'", "DELETE FROM tstar_yarnJob WHERE job_name='" + name + "'");
    }

    /**
     * The temporary file is deleted right after load returns, so Configuration must read it during
     * the load call.
     */
    private static void load(String properties) throws Exception {
        File file = File.createTempFile("op-test", ".xml");
        Files.write(file.toPath(), ("<configuration>" + properties + "</configuration>").getBytes(StandardCharsets.UTF_8));
        Configuration.getInstance().load(file.getPath());
        file.delete();
    }
}
