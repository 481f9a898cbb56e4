/*
 * Test helper that writes adjusted copies of the gateway configuration into a new temporary
 * directory. It starts Gateway in a child JVM with that directory as its working directory and
 * first on its class path, then waits until the log reports a successful start. A port and port +
 * 1 are found free before the configuration is written. Static helpers build TStarData frames,
 * write them to sockets, poll for conditions, and run SQL against the shared database, so tests
 * can drive the gateway and check its effects. close() ends the child and waits for it to exit.
 */
package cn.com.selralor.tstar.gateway;

import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.entity.TStarData;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Runs the real Gateway main in its own JVM (it calls System.exit), with gateway.xml and
 * gateway-&lt;type&gt;.xml taken from the shipped files and the given settings changed.
 */
public class GatewayProcess implements AutoCloseable {

    /**
     * The gateway's listening port written into the Spring file. The client test sends commands to
     * this port + 1, so both are checked free.
     */
    public final int port;
    public final Path dir;
    private final Process process;

    public GatewayProcess(String type, Map<String, String> gatewaySettings, Map<String, String> protocolSettings) throws Exception {
        port = freePortPair();
        dir = Files.createTempDirectory("gateway-" + type);
        String gatewayXml = resource("gateway.xml");
        for (Map.Entry<String, String> e : gatewaySettings.entrySet()) {
            // Each gateway setting replaces the text right after a matching <name>…</name><value>,
            // with the key's dots escaped. For example, tstar.redis.host becomes the pattern
            // tstar\.redis\.host. Name and value must be adjacent with no whitespace. Values are
            // replacement strings, so $ and \ in them are special.
            gatewayXml = gatewayXml.replaceAll("(<name>" + e.getKey().replace(".", "\\.") + "</name><value>)[^<]*", "$1" + e.getValue());
        }
        // The Spring file is always taken from gateway-demo_car.xml, whatever the type, and its
        // port attribute is replaced. The result is written under the requested type's name.
        String springXml = resource("gateway-demo_car.xml").replaceAll("(name=\"port\" value=\")\\d+", "$1" + port);
        for (Map.Entry<String, String> e : protocolSettings.entrySet()) {
            // Protocol keys are used as regex text without escaping.
            springXml = springXml.replaceAll("(name=\"" + e.getKey() + "\" value=\")[^\"]*", "$1" + e.getValue());
        }
        Files.write(dir.resolve("gateway.xml"), gatewayXml.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("gateway-" + type + ".xml"), springXml.getBytes(StandardCharsets.UTF_8));

        // Prefers the class path that Maven Surefire reports, and falls back to java.class.path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The temporary directory comes first on the class path, so the written gateway.xml is
        // found before the shipped copy.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", dir + File.pathSeparator + cp, Gateway.class.getName(), "gateway-" + type + ".xml");
        // Standard output and standard error are merged into gateway.log, which log() and the
        // startup wait read.
        pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("gateway.log").toFile());
        process = pb.start();
        // If the gateway never logs the start message, this throws after 60 s, even if the child
        // has already died.
        waitFor(60, () -> log().contains("Gateway successfully started"));
    }

    public String log() throws Exception {
        return new String(Files.readAllBytes(dir.resolve("gateway.log")), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Blocks until the child has exited.
        process.waitFor();
    }

    private static String resource(String name) {
        InputStream in = GatewayProcess.class.getClassLoader().getResourceAsStream(name);
        // The \A delimiter makes next() return the whole resource as one token. A missing resource
        // gives a null stream, on which Scanner throws NullPointerException. An empty resource
        // makes next() throw NoSuchElementException.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    // below Linux's ephemeral range (32768-60999), so that no outgoing connection takes port + 1 before the gateway binds it
    private static int freePortPair() throws Exception {
        java.util.Random random = new java.util.Random();
        while (true) {
            // nextInt(12000) gives 0..11999, so port runs from 20000 to 31999 and port + 1 is at
            // most 32000. Both sockets are closed again on return, and the loop retries until a
            // free pair is found.
            int port = 20000 + random.nextInt(12000);
            try (ServerSocket s = new ServerSocket(port); ServerSocket next = new ServerSocket(port + 1)) {
                return port;
            } catch (Exception busy) {
                // try another pair
            }
        }
    }

    /**
     * Polls every 200 ms, and an exception from the condition ends the wait at once. The deadline
     * is checked only after a false result, so the condition runs at least once. For example, 60
     * gives 60000 ms.
     */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(200);
        }
    }

    /**
     * A TStarData frame stamped with the current time and a UTF-8 body.
     */
    public static byte[] frame(String terminalId, int cmdId, int serial, String body) {
        return new TStarData(terminalId, System.currentTimeMillis(), cmdId, serial, body.getBytes(StandardCharsets.UTF_8)).toBytes();
    }

    public static void send(Socket socket, byte[] frame) throws Exception {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    public static void sql(String... statements) throws Exception {
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static String query(String sql) throws Exception {
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement();
             java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Registers terminals of the given type, forgetting earlier runs' rows. */
    public static void register(String type, String... ids) throws Exception {
        // For each ID, the old row is deleted first. If the type name matches no T_TERMINALTYPE
        // row, the INSERT…SELECT adds nothing and no error is raised.
        for (String id : ids) {
            sql("DELETE FROM t_terminal WHERE terminal_id='" + id + "'",
                    "INSERT INTO t_terminal (terminal_id, terminal_type_id, register_time) SELECT '" + id
                            + "', TTYPE_ID, 1 FROM T_TERMINALTYPE WHERE TTYPE_NAME='" + type + "'");
        }
    }
}
