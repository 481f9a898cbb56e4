/*
 * Runs the op command-line clients as separate processes in a job folder made once for the class,
 * then checks their exit codes, printed output, files and database rows. The tests cover
 * submitting a job for a range of days now, registering and updating a timer job, and killing an
 * idle job and a running one. All tests share one job name and folder, so each of them reads the
 * same op-core.xml.
 */
package cn.com.selralor.tstar.op.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static cn.com.selralor.tstar.op.client.OpProcess.query;
import static cn.com.selralor.tstar.op.client.OpProcess.sql;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** The op clients run in their own JVM (they call System.exit), working directory = tstar_op_root. */
public class OpClientTest {

    /**
     * Job name unique to the run, keeping at most five digits of the clock.
     */
    private static final String JOB = "linecopy" + System.currentTimeMillis() % 100000;
    private static Path root;

    @BeforeClass
    public static void makeJobFolder() throws Exception {
        root = OpProcess.makeRoot(JOB, "");
    }

    /**
     * Runs a client with empty standard input. The result holds the exit code at index 0 and the
     * captured output at index 1, as the assertions use them.
     */
    private static Object[] run(Class<?> main, String... args) throws Exception {
        return OpProcess.run(root, "", main, args);
    }

    private static Object[] runWithInput(String input, Class<?> main, String... args) throws Exception {
        return OpProcess.run(root, input, main, args);
    }

    /**
     * Submitting now for 20240101 to 20240102 must run the local job once per day with its own
     * _SUCCESS marker, copy the config under hdfs and record two yarn rows. A start date after the
     * end date is refused with a non-zero exit.
     */
    @Test(timeout = 180000)
    public void submitNowRunsTheJobOncePerDay() throws Exception {
        Object[] r = run(OpSubmitMRClient.class, "-n", JOB, "20240101", "20240102");
        assertEquals(r[1].toString(), 0, r[0]);
        for (String day : new String[] {"20240101", "20240102"}) {
            assertTrue(r[1].toString(), Files.exists(root.resolve("output/" + JOB + "/" + day + "/_SUCCESS")));
        }
        assertTrue(Files.exists(root.resolve("hdfs/" + JOB + "/conf/op-core.xml")));
        assertEquals("2", query("SELECT count(*) FROM tstar_yarnJob WHERE job_name='" + JOB + "'"));
        Object[] history = run(OpListMRClient.class, JOB);
        assertTrue(history[1].toString(), history[1].toString().contains(" | job_local"));
        assertTrue(history[1].toString().contains("| SUCCEEDED |"));

        Object[] refused = run(OpSubmitMRClient.class, "-n", JOB, "20240103", "20240102");
        assertNotEquals(0, refused[0]);
        assertTrue(refused[1].toString().contains("start_time is More"));
    }

    @Test(timeout = 120000)
    public void timerJobIsRegisteredOnceAndListed() throws Exception {
        Object[] r = run(OpSubmitMRClient.class, "-t", JOB);
        assertEquals(r[1].toString(), 0, r[0]);
        // next_run_time is in epoch milliseconds and must fall within the next 24 hours for the
        // daily plan.
        long next = Long.parseLong(query("SELECT next_run_time FROM tstar_job WHERE job_name='" + JOB + "'"));
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 86400000L);

        // Registering the same timer job a second time must be refused.
        Object[] again = run(OpSubmitMRClient.class, "-t", JOB);
        assertNotEquals(0, again[0]);
        assertTrue(again[1].toString().contains("please kill the job or update it"));

        Object[] list = run(OpListMRClient.class);
        assertTrue(list[1].toString(), list[1].toString().contains(" | d      | 01:30     |"));
        assertTrue(list[1].toString().contains(JOB));

        // Rewrites the config to a weekly plan at 02:00 with time_window 3, and restores it in
        // finally so later copies of it still get the daily version.
        Path core = root.resolve(JOB + "/conf/op-core.xml");
        byte[] original = Files.readAllBytes(core);
        try {
            Files.write(core, new String(original, StandardCharsets.UTF_8).replace("<value>d</value>", "<value>w</value>")
                    .replace("01:30", "02:00").replace("<name>time_window</name><value>1", "<name>time_window</name><value>3")
                    .getBytes(StandardCharsets.UTF_8));
            Object[] updated = run(OpUpdateMRClient.class, JOB);
            assertEquals(updated[1].toString(), 0, updated[0]);
        } finally {
            Files.write(core, original);
        }
        assertEquals("w 02:00 3", query("SELECT concat(per_id, ' ', plan_time, ' ', time_window) FROM tstar_job WHERE job_name='" + JOB + "'"));
        java.util.Calendar monday = java.util.Calendar.getInstance();
        monday.setTimeInMillis(Long.parseLong(query("SELECT next_run_time FROM tstar_job WHERE job_name='" + JOB + "'")));
        // A weekly plan at 02:00 must put the next run on a Monday at hour 2, local time.
        assertEquals(java.util.Calendar.MONDAY, monday.get(java.util.Calendar.DAY_OF_WEEK));
        assertEquals(2, monday.get(java.util.Calendar.HOUR_OF_DAY));
    }

    /**
     * Makes a second job folder holding a copy of the main job's config and deletes any rows for
     * that name, so the test can insert exactly the rows it needs.
     */
    private static String copyJob(String name) throws Exception {
        Path job = root.resolve(name);
        Files.createDirectories(job.resolve("conf"));
        Files.copy(root.resolve(JOB + "/conf/op-core.xml"), job.resolve("conf/op-core.xml"));
        sql("DELETE FROM tstar_job WHERE job_name='" + name + "'");
        sql("DELETE FROM tstar_yarnJob WHERE job_name='" + name + "'");
        return name;
    }

    @Test(timeout = 120000)
    public void killBacksUpTheJobAndDeletesItsRows() throws Exception {
        String idle = copyJob("idle" + JOB);
        // A job row with status 0 and a yarn row with status 2. Kill must move the folder to a
        // backup folder starting with the name and an underscore, write the yarn history there and
        // delete both rows.
        sql("INSERT INTO tstar_job (job_name, per_id, plan_time, next_run_time, status, create_time) VALUES ('" + idle + "', 'd', '01:00', 1, 0, 1)");
        sql("INSERT INTO tstar_yarnJob (yarnJobId, job_name, start_time, status, description, create_time) VALUES ('job_local1_0001', '" + idle + "', 1, 2, '20240101', 1)");
        Object[] r = run(OpKillMRClient.class, idle);
        assertEquals(r[1].toString(), 0, r[0]);
        assertTrue(!Files.exists(root.resolve(idle)));
        java.io.File[] backups = root.resolve("backup").toFile().listFiles((d, n) -> n.startsWith(idle + "_"));
        assertEquals(1, backups.length);
        java.io.File[] history = new java.io.File(backups[0], "history").listFiles();
        assertTrue(new String(Files.readAllBytes(history[0].toPath()), StandardCharsets.UTF_8).contains("job_local1_0001"));
        assertEquals("0", query("SELECT count(*) FROM tstar_job WHERE job_name='" + idle + "'"));
        assertEquals("0", query("SELECT count(*) FROM tstar_yarnJob WHERE job_name='" + idle + "'"));

        // a running job: "no" keeps it, "yes" asks YARN to kill it (no ResourceManager here: the bounded retries fail fast)
        String running = copyJob("run" + JOB);
        sql("INSERT INTO tstar_job (job_name, per_id, plan_time, next_run_time, status, create_time) VALUES ('" + running + "', 'd', '01:00', 1, 1, 1)");
        sql("INSERT INTO tstar_yarnJob (yarnJobId, job_name, start_time, status, create_time) VALUES ('job_1700000000000_0001', '" + running + "', 1, 1, 1)");
        // Answering no must exit with code 1 and leave the job row in place.
        assertEquals(1, runWithInput("no\n", OpKillMRClient.class, running)[0]);
        assertEquals("1", query("SELECT count(*) FROM tstar_job WHERE job_name='" + running + "'"));
        Object[] yes = runWithInput("yes\n", OpKillMRClient.class, running);
        assertTrue(yes[1].toString(), yes[1].toString().contains("killing job : job_1700000000000_0001"));
        assertEquals("0", query("SELECT count(*) FROM tstar_job WHERE job_name='" + running + "'"));
        assertEquals("0", query("SELECT count(*) FROM tstar_yarnJob WHERE job_name='" + running + "'"));
    }
}
