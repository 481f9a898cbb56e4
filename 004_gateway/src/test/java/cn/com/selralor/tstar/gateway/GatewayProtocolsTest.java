/*
 * Drives a real gateway process over MQTT, HTTP, UDP, WebSocket and TLS by writing each protocol's
 * wire bytes by hand on the test side. Each test registers new terminal ids and starts a
 * GatewayProcess from a protocol map or settings. It sends a framed message so the terminal logs
 * in, then waits until t_terminal records this gateway's address for that terminal. Only then does
 * it send a command through CmdService, so the command has a live session to go to, and it checks
 * the exact bytes that come back. The TLS test builds its own key and trust stores with keytool.
 */
package cn.com.selralor.tstar.gateway;

import static cn.com.selralor.tstar.gateway.GatewayProcess.frame;
import static cn.com.selralor.tstar.gateway.GatewayProcess.query;
import static cn.com.selralor.tstar.gateway.GatewayProcess.register;
import static cn.com.selralor.tstar.gateway.GatewayProcess.send;
import static cn.com.selralor.tstar.gateway.GatewayProcess.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.selralor.tstar.datainterface.service.entity.CmdSendType;
import cn.com.selralor.tstar.datainterface.service.impl.CmdService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/** The gateway's other access protocols, each on a real started Gateway. */
public class GatewayProtocolsTest {

    /**
     * Suffix of at most six digits taken from the clock and added to every terminal id, so
     * repeated runs against the same database and Redis register new terminals instead of reusing
     * rows from a previous run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);

    /**
     * Starts a demo_car gateway with no extra settings and a protocol map holding only commType
     * and isMqtt. The returned process is closed by try-with-resources in every caller, which
     * stops it.
     */
    private static GatewayProcess start(String commType, boolean mqtt) throws Exception {
        java.util.Map<String, String> protocol = new java.util.HashMap<>();
        protocol.put("commType", commType);
        protocol.put("isMqtt", Boolean.toString(mqtt));
        return new GatewayProcess("demo_car", Collections.<String, String>emptyMap(), protocol);
    }

    private static void loggedIn(GatewayProcess gateway, String id) throws Exception {
        waitFor(20, () -> ("127.0.0.1:" + gateway.port).equals(query("SELECT gw_address FROM t_terminal WHERE terminal_id='" + id + "'")));
    }

    /**
     * Sends a REALTIME demo_car command with the fixed values 60 and 1 and the UTF-8 body. The
     * tests then expect exactly these body bytes, inside each protocol's own framing, on the
     * terminal's connection.
     */
    private static void command(String id, String body) throws Exception {
        CmdService.getInstance().cmdSend("demo_car", id, 60, 1, body.getBytes(StandardCharsets.UTF_8), CmdSendType.REALTIME);
    }

    /**
     * Blocks until exactly n bytes arrive. readFully throws EOFException if the peer closes first,
     * and the socket timeout bounds the wait.
     */
    private static byte[] read(DataInputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * Each int is narrowed to its low byte, so values such as 0xC0 become negative Java bytes but
     * go on the wire unchanged; chars such as 'M' are written as their code.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Tests MQTT on the TCP listener. A protocol level 3 CONNECT is refused and a level 4 one is
     * accepted. PUBLISH at QoS 0, 1 and 2, PINGREQ, SUBSCRIBE and DISCONNECT are then each checked
     * against the reply the MQTT 3.1.1 packet layout requires. Every remaining-length value here
     * must stay below 128 to fit in one byte, which holds only while 6 plus a frame's length is
     * under 128.
     */
    @Test(timeout = 120000)
    public void mqtt() throws Exception {
        String id = "mq" + RUN;
        register("demo_car", id);
        try (GatewayProcess gateway = start("TCP", true)) {
            try (Socket old = new Socket("127.0.0.1", gateway.port)) {
                // CONNECT with protocol name MQIsdp and level 3. Remaining length 16 = 2 (name
                // length) + 6 (name) + 1 (level) + 1 (flags, clean session) + 2 (keep-alive 60) +
                // 2 (client id length) + 2 (c0).
                send(old, bytes(0x10, 0x10, 0, 6, 'M', 'Q', 'I', 's', 'd', 'p', 3, 2, 0, 60, 0, 2, 'c', '0'));
                // A CONNACK with return code 1 is MQTT's refusal for an unacceptable protocol
                // version.
                assertArrayEquals(bytes(0x20, 2, 0, 1), read(new DataInputStream(old.getInputStream()), 4));
            }
            try (Socket client = new Socket("127.0.0.1", gateway.port)) {
                client.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                // Level 4 CONNECT named MQTT, with the same fields as before but a 4-byte name, so
                // remaining length is 14. CONNACK code 0 accepts it.
                send(client, bytes(0x10, 14, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 2, 'c', '1'));
                assertArrayEquals(bytes(0x20, 2, 0, 0), read(in, 4));

                byte[] f0 = frame(id, 1, 1, "q0");
                // QoS 0 PUBLISH on topic t1 carrying a gateway frame. Remaining length 4 covers
                // the 2-byte topic length and the 2-byte topic. There is no packet id and no
                // reply, so the login can only be confirmed through the database.
                send(client, concat(bytes(0x30, 4 + f0.length, 0, 2, 't', '1'), f0));
                loggedIn(gateway, id);
                byte[] f1 = frame(id, 1, 2, "q1");
                // Header 0x32 means QoS 1, so a 2-byte packet id (7) follows the topic and the
                // remaining length grows to 6 plus the frame. The PUBACK must echo id 7.
                send(client, concat(bytes(0x32, 6 + f1.length, 0, 2, 't', '1', 0, 7), f1));
                assertArrayEquals("PUBACK, reserved flags 0", bytes(0x40, 2, 0, 7), read(in, 4));
                byte[] f2 = frame(id, 1, 3, "q2");
                send(client, concat(bytes(0x34, 6 + f2.length, 0, 2, 't', '1', 0, 8), f2));
                assertArrayEquals("QoS 2 PUBLISH gets PUBREC", bytes(0x50, 2, 0, 8), read(in, 4));
                // PUBREL must carry flags 0010, hence 0x62 rather than 0x60. It refers to packet
                // id 8 from the PUBREC above.
                send(client, bytes(0x62, 2, 0, 8));
                assertArrayEquals("PUBREL gets PUBCOMP", bytes(0x70, 2, 0, 8), read(in, 4));

                // PINGREQ must be answered by a two-byte PINGRESP.
                send(client, bytes(0xC0, 0));
                assertArrayEquals(bytes(0xD0, 0), read(in, 2));
                // SUBSCRIBE (0x82, flags 0010) with packet id 9 and one filter t1 at requested QoS
                // 0. Remaining length 7 = 2 (id) + 2 (topic length) + 2 (topic) + 1 (options). The
                // SUBACK echoes id 9 and grants QoS 0.
                send(client, bytes(0x82, 7, 0, 9, 0, 2, 't', '1', 0));
                assertArrayEquals(bytes(0x90, 3, 0, 9, 0), read(in, 5));

                command(id, "go");
                // The command arrives as a QoS 0 PUBLISH on topic topic1. Remaining length 10 = 2
                // (topic length 6) + 6 + 2 body bytes, so 12 bytes in all with the fixed header.
                assertArrayEquals(concat(bytes(0x30, 10, 0, 6), "topic1go".getBytes(StandardCharsets.UTF_8)), read(in, 12));

                // After DISCONNECT the gateway must close the connection, so the next read returns
                // -1 instead of timing out.
                send(client, bytes(0xE0, 0));
                assertEquals(-1, in.read());
            }
        }
    }

    /**
     * Tests HTTP access: a terminal frame is the body of a POST, and a command sent later must
     * come back as the body of a 200 response on the same open connection.
     */
    @Test(timeout = 120000)
    public void http() throws Exception {
        String id = "ht" + RUN;
        register("demo_car", id);
        try (GatewayProcess gateway = start("HTTP", false); Socket client = new Socket("127.0.0.1", gateway.port)) {
            client.setSoTimeout(20000);
            byte[] f = frame(id, 1, 1, "h");
            // Content-Length must equal the binary frame's length exactly, so the gateway takes
            // the whole frame as the body and nothing more.
            send(client, concat(("POST /data HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + f.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII), f));
            loggedIn(gateway, id);

            command(id, "hi");
            // Reads a fixed 90-byte prefix, which requires the response to be at least that long,
            // and then checks the status line.
            String response = new String(read(new DataInputStream(client.getInputStream()), 90), StandardCharsets.US_ASCII);
            assertTrue(response, response.startsWith("HTTP/1.1 200 OK"));
            // Appends one byte at a time until the text ends with the blank line before the body
            // followed by hi. A different body keeps this loop reading until the socket timeout
            // throws.
            while (!response.endsWith("\r\n\r\nhi")) {
                response += (char) client.getInputStream().read();
            }
        }
    }

    /**
     * Tests UDP access: the reply for id must reach client, which is bound to its own ephemeral
     * port, even though the second terminal's datagram came from a different port.
     */
    @Test(timeout = 120000)
    public void udp() throws Exception {
        String id = "ud" + RUN;
        // Both ids are registered in one call, so each terminal exists before either sends.
        register("demo_car", id, "ue" + RUN);
        try (GatewayProcess gateway = start("UDP", false); java.net.DatagramSocket client = new java.net.DatagramSocket();
             java.net.DatagramSocket other = new java.net.DatagramSocket()) {
            client.setSoTimeout(20000);
            byte[] f = frame(id, 1, 1, "u");
            client.send(new java.net.DatagramPacket(f, f.length, new java.net.InetSocketAddress("127.0.0.1", gateway.port)));
            loggedIn(gateway, id);
            // another terminal sends last over the same server channel; the command still goes to the first
            byte[] g = frame("ue" + RUN, 1, 1, "u");
            other.send(new java.net.DatagramPacket(g, g.length, new java.net.InetSocketAddress("127.0.0.1", gateway.port)));
            loggedIn(gateway, "ue" + RUN);

            command(id, "yo");
            // A 64-byte buffer holds the two-byte body. The assertion decodes only getLength
            // bytes, so the unused part of the buffer is ignored.
            java.net.DatagramPacket reply = new java.net.DatagramPacket(new byte[64], 64);
            client.receive(reply);
            assertEquals("yo", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a WebSocket frame the way a client must send it: FIN set, the given opcode, the mask
     * bit set and a 7-bit length, so payloads must be under 126 bytes. Each payload byte is XORed
     * with mask byte i mod 4; for example, byte 5 uses mask value 2.
     */
    private static byte[] maskedFrame(int opcode, byte[] payload) {
        byte[] mask = {1, 2, 3, 4};
        byte[] masked = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            masked[i] = (byte) (payload[i] ^ mask[i % 4]);
        }
        return concat(bytes(0x80 | opcode, 0x80 | payload.length), mask, masked);
    }

    /**
     * Tests WebSocket access. After the upgrade, one terminal logs in with a binary frame and
     * another with a text frame on the same connection. A command for the binary terminal must
     * come back as a server frame.
     */
    @Test(timeout = 120000)
    public void websocket() throws Exception {
        String binaryId = "wb" + RUN;
        String textId = "wt" + RUN;
        register("demo_car", binaryId, textId);
        try (GatewayProcess gateway = start("WEBSOCKET", false); Socket client = new Socket("127.0.0.1", gateway.port)) {
            client.setSoTimeout(20000);
            // A version 13 upgrade request. The test checks only the 101 status line, not the
            // accept header the server derives from the key.
            send(client, ("GET /websocket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(client.getInputStream());
            String handshake = "";
            // Reads the handshake one byte at a time, so no byte after the blank line is taken
            // from the stream that the later frames are read from.
            while (!handshake.endsWith("\r\n\r\n")) {
                handshake += (char) in.read();
            }
            assertTrue(handshake, handshake.startsWith("HTTP/1.1 101"));

            send(client, maskedFrame(2, frame(binaryId, 1, 1, "b")));
            loggedIn(gateway, binaryId);
            // a text frame must be UTF-8: every byte of this frame is below 0x80
            send(client, maskedFrame(1, new cn.com.selralor.tstar.common.entity.TStarData(textId, 0x0102030405060708L, 1, 1,
                    "t".getBytes(StandardCharsets.UTF_8)).toBytes()));
            loggedIn(gateway, textId);

            command(binaryId, "ws");
            // Server frames are unmasked: 0x82 is FIN plus the binary opcode and 2 is the body
            // length, followed directly by ws.
            assertArrayEquals(bytes(0x82, 2, 'w', 's'), read(in, 4));
        }
    }

    /**
     * Loads a JKS store using the same store password that keytool below writes.
     */
    private static java.security.KeyStore keyStore(File file) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /**
     * Runs the JDK's own keytool from java.home inside dir. It adds the store password, the JKS
     * type and -noprompt so keytool never waits for input; a non-zero exit code fails the test.
     */
    private static void keytool(File dir, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(java.util.Arrays.asList(args));
        cmd.addAll(java.util.Arrays.asList("-storepass", "changeit", "-storetype", "JKS", "-noprompt"));
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    /**
     * Opens a TLS client that trusts only the certificates in clientTrust.jks. With
     * withCertificate it also presents the key pair from client.jks; otherwise the key managers
     * stay null and no client certificate is offered.
     */
    private static javax.net.ssl.SSLSocket tlsClient(int port, File dir, boolean withCertificate) throws Exception {
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
        tmf.init(keyStore(new File(dir, "clientTrust.jks")));
        javax.net.ssl.KeyManager[] keys = null;
        if (withCertificate) {
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore(new File(dir, "client.jks")), "changeit".toCharArray());
            keys = kmf.getKeyManagers();
        }
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keys, tmf.getTrustManagers(), null);
        javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(20000);
        return socket;
    }

    /**
     * Tests TLS on the TCP listener, once one-way and once two-way, with a new gateway each round.
     * In the two-way round a client without a certificate must fail to log in before a certified
     * client logs in.
     */
    @Test(timeout = 180000)
    public void ssl() throws Exception {
        // Makes a self-signed key pair for the gateway and one for the client. It exports each
        // certificate and imports it into the other side's trust store, so each side trusts
        // exactly the peer it is tested with.
        File dir = java.nio.file.Files.createTempDirectory("gateway-ssl").toFile();
        keytool(dir, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", "gateway.jks", "-keypass", "changeit");
        keytool(dir, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=terminal", "-keystore", "client.jks", "-keypass", "changeit");
        keytool(dir, "-exportcert", "-alias", "gateway", "-keystore", "gateway.jks", "-file", "gateway.cer");
        keytool(dir, "-exportcert", "-alias", "client", "-keystore", "client.jks", "-file", "client.cer");
        keytool(dir, "-importcert", "-alias", "gateway", "-file", "gateway.cer", "-keystore", "clientTrust.jks");
        keytool(dir, "-importcert", "-alias", "client", "-file", "client.cer", "-keystore", "gatewayTrust.jks");

        for (boolean twoWay : new boolean[] {false, true}) {
            String id = (twoWay ? "s2" : "s1") + RUN;
            register("demo_car", id);
            java.util.Map<String, String> settings = new java.util.HashMap<>();
            settings.put("tstar.gateway.issecure", "true");
            // Switches two-way TLS between the rounds. The store paths point at the files made
            // above.
            settings.put("tstar.gateway.securechat.istowway", Boolean.toString(twoWay));
            settings.put("tstar.gateway.securechat.keystore.path", new File(dir, "gateway.jks").getPath());
            settings.put("tstar.gateway.securechat.keystoretrust.path", new File(dir, "gatewayTrust.jks").getPath());
            try (GatewayProcess gateway = new GatewayProcess("demo_car", settings, Collections.<String, String>emptyMap())) {
                if (twoWay) {
                    try (Socket anonymous = tlsClient(gateway.port, dir, false)) {
                        send(anonymous, frame(id, 1, 1, "x"));
                        // If the handshake completes without a client certificate, the gateway
                        // must still close the connection, which shows up as -1 on read.
                        assertEquals(-1, anonymous.getInputStream().read());
                    } catch (java.io.IOException refused) {
                        // the handshake itself may fail
                    }
                    // In either case the uncertified terminal must never have logged in, so its
                    // gw_address stays null.
                    assertEquals(null, query("SELECT gw_address FROM t_terminal WHERE terminal_id='" + id + "'"));
                }
                // In the two-way round the client now presents its certificate. In both rounds, a
                // login followed by a command must return the raw two-byte body, with no extra
                // framing.
                try (Socket terminal = tlsClient(gateway.port, dir, twoWay)) {
                    send(terminal, frame(id, 1, 1, "secure"));
                    loggedIn(gateway, id);
                    command(id, "ok");
                    assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), read(new DataInputStream(terminal.getInputStream()), 2));
                }
            }
        }
    }
}
