/*
 * Integration tests that run OpSubmitHiveClient and OpServer as child processes against a
 * HiveServer2 started in its own JVM on a free local port. startHive runs once: it builds the
 * shared op root for the MR job, writes hive-site.xml, waits for the Hive port, creates a
 * partitioned table over local input folders, and seeds MySQL with a result table and one hive_job
 * row. Both tests share that root, the Hive table and these rows, and check outcomes by querying
 * the tstar database, the output folder and the Hive partitions. stopHive ends the Hive process.
 */
package cn.com.selralor.tstar.op.client;

import static cn.com.selralor.tstar.op.client.OpProcess.prop;
import static cn.com.selralor.tstar.op.client.OpProcess.query;
import static cn.com.selralor.tstar.op.client.OpProcess.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.selralor.tstar.op.server.OpServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OpServer and OpSubmitHiveClient against a real HiveServer2 (Hive 2.3.10, local mode, Derby metastore). */
public class OpServerTest {

    /**
     * The last five digits of the current time in milliseconds keep job names apart between runs;
     * for example, a time ending in 1234567 gives "34567" and the job name "srvmr34567".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000);
    private static final String MR_JOB = "srvmr" + RUN;
    private static final String HIVE_JOB = "srvhive" + RUN;
    private static Process hive;
    private static String hiveUrl;
    private static Path root;

    @BeforeClass
    public static void startHive() throws Exception {
        // A free port is found by binding port 0 and closing the socket before HiveServer2 is told
        // to use it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        hiveUrl = "jdbc:hive2://127.0.0.1:" + port + "/default";
        // tstar.op.hive.url points the op programs at this HiveServer2, and all three properties
        // land in op-server.xml after the root entries.
        root = OpProcess.makeRoot(MR_JOB, prop("tstar.op.hive.url", hiveUrl) + prop("sleep_time", "600000")
                + prop("tstar.op.addthread.time", "00:00"));
        Path hiveDir = root.resolve("hive");
        Files.createDirectories(hiveDir.resolve("conf"));
        // Derby metastore, warehouse and scratch all live under the hive folder, and MapReduce
        // runs locally on the local file system; the thrift port is the one picked above.
        Files.write(hiveDir.resolve("conf/hive-site.xml"), ("<configuration>"
                + prop("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + hiveDir.resolve("metastore_db") + ";create=true")
                + prop("hive.metastore.warehouse.dir", "file://" + hiveDir.resolve("warehouse"))
                + prop("hive.exec.scratchdir", hiveDir.resolve("scratch").toString())
                + prop("hive.execution.engine", "mr") + prop("mapreduce.framework.name", "local") + prop("fs.defaultFS", "file:///")
                + prop("hive.metastore.schema.verification", "false") + prop("datanucleus.schema.autoCreateAll", "true")
                + prop("hive.server2.enable.doAs", "false") + prop("hive.support.concurrency", "false")
                + prop("hive.server2.thrift.port", Integer.toString(port)) + prop("hive.server2.thrift.bind.host", "127.0.0.1")
                + prop("hive.server2.webui.port", "0") + "</configuration>").getBytes(StandardCharsets.UTF_8));
        // The conf folder is placed first on the child's class path so that this hive-site.xml is
        // found there; the child's output goes to hive.log.
        hive = OpProcess.builder(hiveDir, hiveDir.resolve("conf") + java.io.File.pathSeparator,
                org.apache.hive.service.server.HiveServer2.class).redirectOutput(hiveDir.resolve("hive.log").toFile()).start();
        // Tries a TCP connect every 500 ms for up to 120 seconds; past the deadline assertTrue
        // fails the setup with the message shown.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("HiveServer2 did not start", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }

        try (Connection conn = DriverManager.getConnection(hiveUrl, "", ""); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE tlog (line STRING) PARTITIONED BY (dt STRING)");
            // Yesterday's partition is added for the OpServer test's due Hive job; the two fixed
            // days are rewritten with the same three lines makeRoot gave them.
            for (String day : new String[] {"20240101", "20240102", yesterday()}) {
                Files.createDirectories(root.resolve("input/" + day));
                Files.write(root.resolve("input/" + day + "/part"), ("a\nb\n" + day + "\n").getBytes(StandardCharsets.UTF_8));
                // Each partition points at a local input folder, so each day has three rows: a, b
                // and the day.
                st.execute("ALTER TABLE tlog ADD PARTITION (dt='" + day + "') LOCATION 'file://" + root.resolve("input/" + day) + "'");
            }
        }
        // Doubled single quotes in the SQL literal store one quote each, so job_sql ends with dt =
        // '#'; the row is daily at 01:00 with next_run_time 0 and writes day,line into
        // op_hive_result. The tstar_job delete removes every overdue job, whatever its name.
        sql("CREATE TABLE IF NOT EXISTS op_hive_result (day VARCHAR(8), line VARCHAR(100))",
                "DELETE FROM op_hive_result",
                // due jobs of earlier runs would run here too
                "DELETE FROM hive_job WHERE job_name LIKE 'srvhive%'",
                "DELETE FROM tstar_job WHERE next_run_time < " + System.currentTimeMillis(),
                "INSERT INTO hive_job (job_name, per_id, plan_time, next_run_time, status, db_url, db_driver, db_username, db_pwd, "
                        + "db_tbname, db_cols, out_type, job_sql, create_time) VALUES ('" + HIVE_JOB + "', 'd', '01:00', 0, 1, "
                        + "'jdbc:mysql://127.0.0.1:3306/tstar', 'com.mysql.cj.jdbc.Driver', 'root', '', 'op_hive_result', 'day,line', 0, "
                        + "'SELECT dt, line FROM tlog WHERE dt = ''#''', 1)");
    }

    /**
     * destroy is followed by waitFor so the Hive JVM has exited before the class finishes.
     */
    @AfterClass
    public static void stopHive() throws Exception {
        hive.destroy();
        hive.waitFor();
    }

    /**
     * Yesterday in the local time zone, formatted as yyyyMMdd.
     */
    private static String yesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /**
     * Parses local time, so "202401030100" becomes 3 Jan 2024 01:00 in this zone, in milliseconds,
     * matching how the next_run_time columns are compared.
     */
    private static long at(String yyyyMMddHHmm) throws Exception {
        return new SimpleDateFormat("yyyyMMddHHmm").parse(yyyyMMddHHmm).getTime();
    }

    @Test(timeout = 300000)
    public void submitHiveJobRunsEachDay() throws Exception {
        Object[] r = OpProcess.run(root, "", OpSubmitHiveClient.class, HIVE_JOB, "20240101", "20240102");
        assertTrue(r[1].toString(), r[1].toString().contains("run job success"));
        assertEquals("2", query("SELECT count(*) FROM hive_job_detail WHERE job_name='" + HIVE_JOB + "' AND status=2 AND description LIKE '202401%'"));
        assertEquals("3", query("SELECT count(*) FROM op_hive_result WHERE day='20240102'"));
        assertEquals("1", query("SELECT count(*) FROM op_hive_result WHERE line='20240101'"));

        Object[] unknown = OpProcess.run(root, "", OpSubmitHiveClient.class, "nosuchjob", "20240101", "20240102");
        assertTrue(unknown[1].toString().contains("is not exits in the DB"));
    }

    @Test(timeout = 300000)
    public void opServerRunsDueJobsAndAddsPartitions() throws Exception {
        // registered as a timer job (conf and lib uploaded), then made due; a due Hive job runs for yesterday
        assertEquals(0, OpProcess.run(root, "", OpSubmitMRClient.class, "-t", MR_JOB)[0]);
        // With time_window 0 and next_run_time set to 3 Jan 01:00, the MR job's run is expected to
        // write output for 20240102. The Hive job gets status 0 and is due from 2 Jan 01:00.
        sql("UPDATE tstar_job SET time_window=0, next_run_time=" + at("202401030100") + " WHERE job_name='" + MR_JOB + "'",
                "UPDATE hive_job SET status=0, next_run_time=" + at("202401020100") + " WHERE job_name='" + HIVE_JOB + "'");

        // The server's output goes to opserver.log, and the finally block always ends the process.
        Process server = OpProcess.builder(root, "", OpServer.class).redirectOutput(root.resolve("opserver.log").toFile()).start();
        try {
            // Polls once a second for up to 240 seconds until four things hold: the _SUCCESS
            // marker exists, yesterday has three result rows, and both job statuses read 0. On
            // timeout the assertion message is the server log.
            long end = System.currentTimeMillis() + 240000;
            while (!Files.exists(root.resolve("output/" + MR_JOB + "/20240102/_SUCCESS"))
                    || !"3".equals(query("SELECT count(*) FROM op_hive_result WHERE day='" + yesterday() + "'"))
                    || !"0".equals(query("SELECT status FROM tstar_job WHERE job_name='" + MR_JOB + "'"))
                    || !"0".equals(query("SELECT status FROM hive_job WHERE job_name='" + HIVE_JOB + "'"))) {
                assertTrue(new String(Files.readAllBytes(root.resolve("opserver.log")), StandardCharsets.UTF_8), System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
            // Each next_run_time moved one day past the value set above: 3 Jan to 4 Jan for the MR
            // job, and 2 Jan to 3 Jan for the Hive job.
            assertEquals(Long.toString(at("202401040100")), query("SELECT next_run_time FROM tstar_job WHERE job_name='" + MR_JOB + "'"));
            assertEquals(Long.toString(at("202401030100")), query("SELECT next_run_time FROM hive_job WHERE job_name='" + HIVE_JOB + "'"));

            // Expects a partition named for tomorrow; run on 20250105 it looks for dt=20250106. It
            // checks SHOW PARTITIONS up to 60 times, a second apart.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            String partition = "dt=" + new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());
            boolean added = false;
            for (int i = 0; i < 60 && !added; i++) {
                try (Connection conn = DriverManager.getConnection(hiveUrl, "", ""); Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SHOW PARTITIONS tlog")) {
                    while (rs.next()) {
                        // The |= keeps added true once any row matches, and the loop condition
                        // then stops further attempts.
                        added |= partition.equals(rs.getString(1));
                    }
                }
                Thread.sleep(1000);
            }
            assertTrue(added);
        } finally {
            // destroy is followed by waitFor so the server has exited before the next test starts.
            server.destroy();
            server.waitFor();
        }
    }
}
