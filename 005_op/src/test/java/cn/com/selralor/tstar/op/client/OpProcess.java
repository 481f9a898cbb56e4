/*
 * Launches op programs as child JVMs, builds a temporary op root on disk, and runs SQL against the
 * tstar database for the op tests. builder assembles the java command line and run uses it to feed
 * standard input, collect the merged output and wait for the exit code. makeRoot writes
 * op-server.xml, the job's conf/op-core.xml, input folders and a jar holding LineCopyJob, then
 * deletes that job's database rows. prop builds every XML property element these files use, and
 * sql and query open a fresh connection through TStarDBManager on each call.
 */
package cn.com.selralor.tstar.op.client;

import cn.com.selralor.tstar.common.datasource.TStarDBManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Runs an op program in its own JVM (they call System.exit) with the given working directory. */
public class OpProcess {

    /**
     * These --add-opens flags go into every command that builder produces, ahead of the class
     * path.
     */
    static final List<String> HIVE_FLAGS = Arrays.asList("--add-opens=java.base/java.net=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED");

    /**
     * classPathPrefix is prepended as is, with no separator added, so a caller passing a folder
     * must end it with File.pathSeparator itself; an empty string leaves the class path unchanged.
     */
    static ProcessBuilder builder(Path dir, String classPathPrefix, Class<?> main, String... args) {
        // Under Surefire the test class path is in surefire.test.class.path; outside it the plain
        // java.class.path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>();
        // The child runs on the same Java installation as the current JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(HIVE_FLAGS);
        cmd.add("-cp");
        cmd.add(classPathPrefix + cp);
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one stream carries everything the
        // child prints.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** @return exit code and output */
    static Object[] run(Path dir, String input, Class<?> main, String... args) throws Exception {
        // Standard input is written in full and then closed, so the child sees end of input; the
        // output is then drained to end of stream before waitFor.
        Process p = builder(dir, "", main, args).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, and the loop stops on any count that is not positive.
        for (int n; (n = p.getInputStream().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Element 0 is the exit code as an Integer and element 1 is the whole output decoded as
        // UTF-8.
        return new Object[] {p.waitFor(), new String(out.toByteArray(), StandardCharsets.UTF_8)};
    }

    /**
     * A tstar_op_root with op-server.xml (plus the given properties) and the user's job folder:
     * conf/op-core.xml (daily, window 1), lib/, the job jar with LineCopyJob, and input for 20240101 and 20240102.
     */
    static Path makeRoot(String job, String opServerProperties) throws Exception {
        // The extra properties string is appended raw after tstar_op_root (the temp folder) and
        // tstar_hdfs_op_root (its hdfs subfolder with a trailing slash).
        Path root = Files.createTempDirectory("op-root");
        Path dir = root.resolve(job);
        Files.createDirectories(dir.resolve("conf"));
        Files.createDirectories(dir.resolve("lib"));
        Files.write(root.resolve("op-server.xml"), ("<configuration>"
                + prop("tstar_op_root", root.toString()) + prop("tstar_hdfs_op_root", root.resolve("hdfs") + "/")
                + opServerProperties + "</configuration>").getBytes(StandardCharsets.UTF_8));
        // The job is daily ("d") with plan time 01:30 and time window 1; it runs LineCopyJob and
        // reads and writes under the root's input and output folders.
        Files.write(dir.resolve("conf/op-core.xml"), ("<configuration>" + prop("job_name", job) + prop("op.perid", "d")
                + prop("op.plan_time", "01:30") + prop("time_window", "1") + prop("op.job.class", LineCopyJob.class.getName())
                + prop("op.input.root", root.resolve("input").toString()) + prop("op.output.root", root.resolve("output").toString())
                + prop("tstar.op.database.driver", "com.mysql.cj.jdbc.Driver")
                + prop("tstar.op.database.url", "jdbc:mysql://127.0.0.1:3306/tstar") + prop("tstar.op.database.username", "root")
                + prop("tstar.op.database.password", "") + "</configuration>").getBytes(StandardCharsets.UTF_8));
        // Each day's part file holds three lines, for example a, b and 20240101; tests rely on
        // that count of 3.
        for (String day : new String[] {"20240101", "20240102"}) {
            Files.createDirectories(root.resolve("input/" + day));
            Files.write(root.resolve("input/" + day + "/part"), ("a\nb\n" + day + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The class name becomes a resource path, for example a.b.C gives a/b/C.class; turning its
        // URI into a File only works when the class sits in a folder, not inside a jar.
        String classFile = LineCopyJob.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve(job + ".jar").toFile()))) {
            jar.putNextEntry(new JarEntry(classFile));
            jar.write(Files.readAllBytes(new File(LineCopyJob.class.getResource("/" + classFile).toURI()).toPath()));
            jar.closeEntry();
        }
        // Clears rows from an earlier run that used the same job name, in both tstar_job and
        // tstar_yarnJob.
        sql("DELETE FROM tstar_job WHERE job_name='" + job + "'", "DELETE FROM tstar_yarnJob WHERE job_name='" + job + "'");
        return root;
    }

    /**
     * Name and value are inserted without escaping, so neither may contain XML markup characters.
     */
    public static String prop(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    /**
     * Statements run in order on one Statement; the first that throws ends the call and later ones
     * are not run.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the result has no rows.
     */
    public static String query(String sql) throws Exception {
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
