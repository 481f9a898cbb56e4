/*
 * Runs one shared version 1 gateway over plain TCP for all tests, with forwarding aimed at a local
 * ServerSocket and both statistics intervals set to 1. The tests check that a registered
 * terminal's frames reach Kafka and update Redis and t_terminal while an unregistered terminal's
 * frames are dropped. They also check that commands reach online terminals and are kept or fail
 * when the terminal is offline, that frames are copied to the forward target and forwarding
 * reconnects after that target closes, and that statistics rows appear. The gateway and forward
 * server are shared, so tests must skip frames left by one another on Kafka and on the forward
 * socket.
 */
package cn.com.selralor.tstar.gateway;

import static cn.com.selralor.tstar.gateway.GatewayProcess.frame;
import static cn.com.selralor.tstar.gateway.GatewayProcess.query;
import static cn.com.selralor.tstar.gateway.GatewayProcess.register;
import static cn.com.selralor.tstar.gateway.GatewayProcess.send;
import static cn.com.selralor.tstar.gateway.GatewayProcess.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.selralor.tstar.common.DynamicTableNames;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.entity.TStarDataDecoder;
import cn.com.selralor.tstar.common.kafka.KafkaReader;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendType;
import cn.com.selralor.tstar.datainterface.service.impl.CmdService;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Gateway version 1 (Kafka) over TCP with forwarding on. */
public class GatewayTcpTest {

    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static GatewayProcess gateway;
    /**
     * Receives the gateway's forwarded frames. It is bound to an ephemeral port, and that port
     * number goes into the protocol map.
     */
    private static ServerSocket forwardServer;

    /**
     * Opens the forward server before starting the gateway, so the gateway's first forward
     * connection finds a listener. The 30-second accept timeout makes a missing connection fail
     * instead of hang.
     */
    @BeforeClass
    public static void start() throws Exception {
        forwardServer = new ServerSocket(0);
        forwardServer.setSoTimeout(30000);
        Map<String, String> settings = new HashMap<>();
        settings.put("tstar.gateway.version", "1");
        settings.put("tstar.gateway.statistics.interval", "1");
        settings.put("tstar.gateway.terminal.statistics.interval", "1");
        Map<String, String> protocol = new HashMap<>();
        protocol.put("forward", "true");
        protocol.put("forwardPort", Integer.toString(forwardServer.getLocalPort()));
        protocol.put("forwardReconnInterval", "1");
        gateway = new GatewayProcess("demo_car", settings, protocol);
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.close();
        forwardServer.close();
    }

    /**
     * Sends a frame from an unregistered terminal first, then one from a registered terminal, on
     * the same socket. Only the registered frame may log in, be counted in Redis and appear on
     * Kafka.
     */
    @Test(timeout = 90000)
    public void registeredTerminalLogsInAndItsFramesGoToKafka() throws Exception {
        String registered = "tcpA" + RUN;
        String unregistered = "tcpU" + RUN;
        register("demo_car", registered);
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            // total_messages left by an earlier session goes on counting
            jedis.hset("TI:demo_car-" + registered, "total_messages", "100");
        }

        try (Socket terminal = new Socket("127.0.0.1", gateway.port)) {
            send(terminal, frame(unregistered, 1, 1, "dropped"));
            send(terminal, frame(registered, 1, 2, "{\"speed\":30}"));

            waitFor(20, () -> ("127.0.0.1:" + gateway.port).equals(query("SELECT gw_address FROM t_terminal WHERE terminal_id='" + registered + "'")));
            // The login must have set gw_login_time to something other than 0.
            assertNotEquals("0", query("SELECT gw_login_time FROM t_terminal WHERE terminal_id='" + registered + "'"));
            // The preset 100 plus this one frame gives 101, which shows the count continues rather
            // than restarting at 1.
            waitFor(20, () -> {
                try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
                    return "101".equals(jedis.hget("TI:demo_car-" + registered, "total_messages"));
                }
            });
        }

        // The consumer group is named with RUN, so each run reads as a group of its own. Records
        // are read until the registered terminal's frame appears, and meeting the unregistered id
        // on the way fails the test.
        KafkaReader<TStarData> reader = new KafkaReader<>("127.0.0.1:2181", "demo_car_rawdata", "gwtest" + RUN, new TStarDataDecoder());
        TStarData read;
        do {
            read = reader.read();
            assertNotEquals(unregistered, read.getTerminalID());
        } while (!registered.equals(read.getTerminalID()));
        reader.close();
        assertEquals("{\"speed\":30}", new String(read.getMsgBody(), StandardCharsets.UTF_8));
        // The serial number is the third argument passed to frame, which is 2 here.
        assertEquals(2, read.getCmdSerialNo());
    }

    /**
     * Returns a command's current status code, looked up by its check id through CmdService.
     */
    private static int status(String checkId) throws Exception {
        return CmdService.getInstance().cmdCheck(checkId).build().getCmdStatus();
    }

    private static byte[] readBytes(Socket socket, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(socket.getInputStream()).readFully(b);
        return b;
    }

    /**
     * This socket is not in try-with-resources because it is closed partway through to put the
     * terminal offline.
     */
    @Test(timeout = 90000)
    public void commandsReachOnlineTerminalsAndWaitForOfflineOnes() throws Exception {
        String id = "tcpC" + RUN;
        register("demo_car", id);
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            // Clears this terminal's TC: key in Redis first, so state left by an earlier run
            // cannot change what the reconnect below receives.
            jedis.del("TC:demo_car-" + id);
        }

        Socket terminal = new Socket("127.0.0.1", gateway.port);
        terminal.setSoTimeout(20000);
        send(terminal, frame(id, 1, 1, "hello"));
        waitFor(20, () -> query("SELECT gw_address FROM t_terminal WHERE terminal_id='" + id + "'") != null);

        // A REALTIME command with values 48 and 7 goes out while the terminal is online. Its body
        // arrives as raw bytes, and the status then reaches 2.
        String online = CmdService.getInstance().cmdSend("demo_car", id, 48, 7, "open".getBytes(StandardCharsets.UTF_8), CmdSendType.REALTIME).build().getCmdCheckId();
        assertArrayEquals("open".getBytes(StandardCharsets.UTF_8), readBytes(terminal, 4));
        waitFor(20, () -> status(online) == 2);

        // the reply: same command id and serial number, cmd 48 is in ackCmds
        send(terminal, frame(id, 48, 7, "done"));
        waitFor(20, () -> status(online) == 0);
        // The reply body is stored Base64-encoded in the command table named for the current time.
        // The row id is the part of the check id before @.
        assertEquals("done", new String(Base64.decodeBase64(query("SELECT reply_content FROM "
                + DynamicTableNames.getCommandSendTableName(System.currentTimeMillis()) + " WHERE id=" + online.split("@")[0])), StandardCharsets.UTF_8));
        terminal.close();
        // Gives the gateway time to notice the closed socket before the offline commands are sent.
        Thread.sleep(500);

        // While the terminal is offline, an OUTLINE command settles at status 4 and a REALTIME one
        // at status 3. On reconnect only the OUTLINE body must be delivered, which is the five
        // bytes of later.
        String kept = CmdService.getInstance().cmdSend("demo_car", id, 49, 8, "later".getBytes(StandardCharsets.UTF_8), CmdSendType.OUTLINE).build().getCmdCheckId();
        waitFor(20, () -> status(kept) == 4);
        String lost = CmdService.getInstance().cmdSend("demo_car", id, 50, 9, "never".getBytes(StandardCharsets.UTF_8), CmdSendType.REALTIME).build().getCmdCheckId();
        waitFor(20, () -> status(lost) == 3);

        try (Socket again = new Socket("127.0.0.1", gateway.port)) {
            again.setSoTimeout(20000);
            send(again, frame(id, 1, 2, "back"));
            assertArrayEquals("later".getBytes(StandardCharsets.UTF_8), readBytes(again, 5));
        }
    }

    /**
     * Frames from this terminal must reach the first accepted forward connection. After the test
     * closes that connection, the gateway must connect again and resume forwarding.
     */
    @Test(timeout = 90000)
    public void framesAreForwardedAndTheGatewayReconnects() throws Exception {
        String id = "tcpF" + RUN;
        register("demo_car", id);
        try (Socket terminal = new Socket("127.0.0.1", gateway.port)) {
            // Accepts the gateway's forward connection, which may have been waiting since
            // start-up.
            Socket first = forwardServer.accept();
            send(terminal, frame(id, 5, 1, "f1"));
            TStarData forwarded;
            do {
                // frames of the other tests come first
                forwarded = readFrame(first);
            } while (!id.equals(forwarded.getTerminalID()));
            assertEquals("f1", new String(forwarded.getMsgBody(), StandardCharsets.UTF_8));
            first.close();

            Socket second = forwardServer.accept();
            // A 2-second timeout lets the loop send a new frame, with serials 2 to 19, until one
            // comes through the new connection.
            second.setSoTimeout(2000);
            TStarData again = null;
            for (int i = 2; again == null && i < 20; i++) {
                send(terminal, frame(id, 5, i, "f" + i));
                try {
                    again = readFrame(second);
                } catch (java.net.SocketTimeoutException notYet) {
                    // the old forward thread may take one frame
                }
            }
            assertNotNull(again);
            assertEquals(id, again.getTerminalID());
            second.close();
        }
    }

    /**
     * Reads one frame from the forward stream: a length byte, the id, 20 fixed bytes whose last
     * four hold the big-endian body length, then the body. The parts are rebuilt into one array
     * for the decoder; for example, a 10-byte id with body f1 gives 1 + 10 + 20 + 2 = 33 bytes.
     */
    private static TStarData readFrame(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] id = new byte[in.readUnsignedByte()];
        in.readFully(id);
        byte[] fixed = new byte[20];
        in.readFully(fixed);
        int bodyLength = java.nio.ByteBuffer.wrap(fixed, 16, 4).getInt();
        byte[] all = new byte[1 + id.length + 20 + bodyLength];
        all[0] = (byte) id.length;
        System.arraycopy(id, 0, all, 1, id.length);
        System.arraycopy(fixed, 0, all, 1 + id.length, 20);
        in.readFully(all, 1 + id.length + 20, bodyLength);
        return new TStarDataDecoder().fromBytes(all);
    }

    /**
     * With both statistics intervals at 1, a single frame must show up in t_gateway's total, in
     * the terminal's Redis throughput field and in today's statistic row.
     */
    @Test(timeout = 60000)
    public void statisticsAreWritten() throws Exception {
        String address = "127.0.0.1:" + gateway.port;
        String id = "tcpS" + RUN;
        register("demo_car", id);
        try (Socket terminal = new Socket("127.0.0.1", gateway.port)) {
            send(terminal, frame(id, 1, 1, "s"));
            waitFor(20, () -> {
                String total = query("SELECT total_messages FROM t_gateway WHERE gw_address='" + address + "' AND type_name='demo_car'");
                return total != null && Long.parseLong(total) > 0;
            });
            waitFor(20, () -> {
                try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
                    return jedis.hget("TI:demo_car-" + id, "throughput_messages") != null;
                }
            });
        }
        // current_session only has to be non-negative, because sessions from other tests may still
        // be open.
        assertTrue(Integer.parseInt(query("SELECT current_session FROM t_gateway WHERE gw_address='" + address + "'")) >= 0);
        assertNotNull(query("SELECT total_messages FROM statistic WHERE gw_address='" + address
                + "' AND stat_date='" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "'"));
    }
}
