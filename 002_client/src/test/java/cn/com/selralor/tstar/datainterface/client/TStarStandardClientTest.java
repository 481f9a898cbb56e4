/*
 * End-to-end tests of TStarStandardClient and TStarSimpleClient against the SQL database, Redis,
 * an in-process mini HBase cluster, and a local server socket that receives the command frame the
 * client sends to a gateway. They also call InterfaceService directly through its factory. setUp
 * runs once. It starts ZooKeeper and HBase, writes five history rows, and recreates the group,
 * terminal type, user and API key rows. It then logs in the single client that all tests share.
 * Tests depend on each other only through that client and the database, and each one deletes or
 * names its own ct- terminals, so they can run in any order.
 */
package cn.com.selralor.tstar.datainterface.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.selralor.tstar.common.DynamicTableNames;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdCheckResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdSendResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCreateDataQueryResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientDataQueryResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientQueryTerminalsResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientRealtimeStatusResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientTerminalsRegisterResult;
import cn.com.selralor.tstar.datainterface.service.InterfaceService;
import cn.com.selralor.tstar.datainterface.service.InterfaceServiceFactory;
import cn.com.selralor.tstar.datainterface.service.ServerException;
import cn.com.selralor.tstar.datainterface.service.entity.AuthResult;
import cn.com.selralor.tstar.datainterface.service.entity.ReadFromHBaseResult;
import cn.com.selralor.tstar.datainterface.service.entity.Terminal;
import cn.com.selralor.tstar.datainterface.service.impl.CmdService;
import cn.com.selralor.tstar.datainterface.service.impl.LoginService;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class TStarStandardClientTest {

    /**
     * The terminal type owned by the test user's group. demo_car, used in some assertions, is a
     * type this user is expected not to hold.
     */
    private static final String TYPE = "client_car";
    private static final String APIKEY = "client-test-apikey";
    private static HBaseTestingUtility hbase;
    private static TStarStandardClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        hbase = new HBaseTestingUtility();
        // Fixes the mini cluster's ZooKeeper client port at 2182, apart from the 2181 used by the
        // Kafka tests.
        hbase.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2182);
        hbase.startMiniZKCluster();
        hbase.startMiniHBaseCluster(1, 1);
        hbase.getHBaseAdmin().createNamespace(NamespaceDescriptor.create("tstar").build());
        // Table tstar:history with column family "1" is what createDataQuery("history", ...) and
        // the InterfaceService HBase calls read and write.
        Table table = hbase.createTable(TableName.valueOf("tstar:history"), "1");
        // Writes rows for h1 at 1000 to 5000. The qualifier is (time/1000) % 2, giving 1, 0, 1, 0,
        // 1. So the cmd 1 query later finds three rows, at 1000, 3000 and 5000.
        for (long time = 1000; time <= 5000; time += 1000) {
            Put put = new Put(rowKey("h1", time));
            put.addColumn(Bytes.toBytes("1"), Bytes.toBytes((int) (time / 1000) % 2), Bytes.toBytes("v" + time));
            table.put(put);
        }
        table.close();

        // Runs in order. The deletes clear earlier runs' rows. INSERT IGNORE keeps a group that
        // already exists. The user's password is stored as its MD5 hash. INSERT…SELECT links the
        // API key to the new user's ID.
        sql("DELETE FROM T_APIKEY WHERE APIKEY='" + APIKEY + "'",
                "DELETE FROM T_USER WHERE USER_NAME='client_user'",
                "DELETE FROM T_TERMINALTYPE WHERE TTYPE_NAME='" + TYPE + "'",
                "DELETE FROM t_terminal WHERE terminal_id LIKE 'ct-%'",
                "INSERT IGNORE INTO T_GROUP (GROUP_ID) VALUES ('client_grp')",
                "INSERT INTO T_TERMINALTYPE (TTYPE_NAME, GROUP_ID) VALUES ('" + TYPE + "', 'client_grp')",
                "INSERT INTO T_USER (USER_NAME, PASSWORD, GROUP_ID) VALUES ('client_user', '" + LoginService.MD5("secret") + "', 'client_grp')",
                "INSERT INTO T_APIKEY (APIKEY, USER_ID, CREATE_TIME) SELECT '" + APIKEY + "', USER_ID, 1 FROM T_USER WHERE USER_NAME='client_user'");

        // Logged in once with the right password and shared by all tests.
        client = new TStarStandardClient("client_user", "secret");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        hbase.shutdownMiniCluster();
    }

    /**
     * Row key is a two-byte prefix of |hashCode| % 32768, then the ID, a zero byte, and
     * Long.MAX_VALUE − time. A later time gives a smaller key, so HBase's ascending scan returns
     * the newest row first. Math.abs(Integer.MIN_VALUE) stays negative, but MIN_VALUE is a
     * multiple of 32768, so its remainder is 0 and the prefix stays within 0..32767.
     */
    private static byte[] rowKey(String terminalId, long time) {
        byte[] prefix = Bytes.toBytes((short) (Math.abs(terminalId.hashCode()) % 32768));
        return Bytes.add(Bytes.add(prefix, Bytes.toBytes(terminalId), new byte[] {0}), Bytes.toBytes(Long.MAX_VALUE - time));
    }

    /**
     * Runs the statements in order on one connection. The first one that fails throws and stops
     * the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    private static Terminal terminal(String id) {
        return new Terminal(id, Collections.<String, Object>singletonMap("plate", id));
    }

    /**
     * Counts threads named WatchDog and fails if any of them is not a daemon.
     */
    private static int watchDogThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("WatchDog".equals(t.getName())) {
                assertTrue("the watchdog must not keep the JVM alive", t.isDaemon());
                count++;
            }
        }
        return count;
    }

    @Test
    public void loginChecksPassword() throws Exception {
        // Baseline count, since the shared client may already own a watchdog.
        int watchDogs = watchDogThreads();
        try {
            new TStarStandardClient("client_user", "wrong");
            fail("a wrong password must be refused");
        } catch (ServerException expected) {
            // expected
        }
        try {
            new TStarSimpleClient("client_user", "wrong");
            fail("a wrong password must be refused");
        } catch (ServerException expected) {
            // expected
        }
        // Refused clients may end their watchdogs asynchronously, so this waits up to 50 × 100 ms
        // = 5 s for the count to drop back to the baseline.
        for (int i = 0; i < 50 && watchDogThreads() > watchDogs; i++) {
            Thread.sleep(100);
        }
        assertEquals("a refused login leaves no watchdog behind", watchDogs, watchDogThreads());
    }

    @Test
    public void registerQueryAndUnregisterTerminals() throws Exception {
        ClientTerminalsRegisterResult ok = client.terminalsRegister(TYPE, Arrays.asList(terminal("ct-1"), terminal("ct-2")));
        assertTrue(ok.getIsSuccess());

        // ct-2 is already registered, so the call returns 1103, and getExists lists only ct-2, not
        // ct-3.
        ClientTerminalsRegisterResult dup = client.terminalsRegister(TYPE, Arrays.asList(terminal("ct-2"), terminal("ct-3")));
        assertEquals(1103, dup.getErrorCode());
        assertEquals(Collections.singletonList("ct-2"), dup.getExists());
        // 1102 for a type the user does not hold, 1101 for an empty list.
        assertEquals(1102, client.terminalsRegister("demo_car", Arrays.asList(terminal("ct-4"))).getErrorCode());
        assertEquals(1101, client.terminalsRegister(TYPE, Collections.<Terminal>emptyList()).getErrorCode());

        try {
            // A 3000-character description, which the database is expected to refuse. The client
            // must throw ServerException instead of reporting success or a duplicate.
            char[] longDesc = new char[3000];
            Arrays.fill(longDesc, 'x');
            client.terminalsRegister(TYPE, Arrays.asList(new Terminal("ct-5", Collections.<String, Object>singletonMap("plate", new String(longDesc)))));
            fail("a refused insert that is no duplicate must not pass for success");
        } catch (ServerException expected) {
            // expected
        }

        // Raises ct-2's register time above ct-1's. It also adds ct-other under demo_car with a
        // very late time, which must not appear in a page of TYPE even though it is the newest
        // row.
        sql("UPDATE t_terminal SET register_time = register_time + 1 WHERE terminal_id = 'ct-2'",
                "INSERT INTO t_terminal (terminal_id, terminal_type_id, register_time) "
                        + "SELECT 'ct-other', TTYPE_ID, 9999999999999 FROM T_TERMINALTYPE WHERE TTYPE_NAME='demo_car'");
        // The first entry is expected to be ct-2, the newest terminal of TYPE.
        ClientQueryTerminalsResult page = client.queryTerminals(TYPE, 1, 1);
        assertEquals("ct-2", page.getTerminals().get(0).getId());
        // A terminal that exists under another type still gives 1403, the same as an unknown one.
        assertEquals(1403, client.queryTerminal(TYPE, "ct-other").getErrorCode());
        assertEquals("ct-1", client.queryTerminal(TYPE, "ct-1").getTerminal().getId());
        // The description map round-trips with its plate entry.
        assertEquals("ct-1", client.queryTerminal(TYPE, "ct-1").getTerminal().getDesc().get("plate"));

        assertTrue(client.terminalUnregister(TYPE, "ct-1").getIsSuccess());
        assertEquals(1403, client.queryTerminal(TYPE, "ct-1").getErrorCode());
    }

    @Test(timeout = 60000)
    public void realTimeStatusReadsRedisHashManyTimes() throws Exception {
        // Resets the hash on each run and stores a single field.
        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            jedis.del("CUR_STATUS:" + TYPE + ":ct-rt");
            jedis.hset("CUR_STATUS:" + TYPE + ":ct-rt", "speed", "42");
        }
        // Forty reads in a row must each return the stored field. The 60-second timeout bounds any
        // call that blocks.
        for (int i = 0; i < 40; i++) {
            ClientRealtimeStatusResult status = client.realTimeStatus(TYPE, "ct-rt");
            assertEquals("42", status.getStatusData().get("speed"));
        }
        // 1803 when the terminal has no status hash.
        assertEquals(1803, client.realTimeStatus(TYPE, "ct-none").getErrorCode());
    }

    @Test(timeout = 60000)
    public void cmdSendReachesGatewayCommandPort() throws Exception {
        try (ServerSocket cmdPort = new ServerSocket(0)) {
            int gatewayPort = cmdPort.getLocalPort() - 1;
            // ct-cmd has a gateway address and ct-nogw has none. The latter gives 1905 below.
            sql("DELETE FROM t_terminal WHERE terminal_id IN ('ct-cmd', 'ct-nogw')",
                    "INSERT INTO t_terminal (terminal_id, terminal_type_id, register_time, gw_address) "
                            + "SELECT 'ct-cmd', TTYPE_ID, 1, '127.0.0.1:" + gatewayPort + "' FROM T_TERMINALTYPE WHERE TTYPE_NAME='" + TYPE + "'",
                    "INSERT INTO t_terminal (terminal_id, terminal_type_id, register_time) "
                            + "SELECT 'ct-nogw', TTYPE_ID, 1 FROM T_TERMINALTYPE WHERE TTYPE_NAME='" + TYPE + "'");

            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Accepts one connection and reads one frame. Bytes 1–2 give the total frame length,
            // big-endian and including the three head bytes, so a head of 0x63 0x00 0x18 means 24
            // bytes in all.
            Future<byte[]> packet = executor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    try (Socket s = cmdPort.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                        byte[] head = new byte[3];
                        in.readFully(head);
                        byte[] all = new byte[((head[1] & 0xFF) << 8) | (head[2] & 0xFF)];
                        System.arraycopy(head, 0, all, 0, 3);
                        in.readFully(all, 3, all.length - 3);
                        return all;
                    }
                }
            });
            byte[] body = "open".getBytes(StandardCharsets.UTF_8);
            ClientCmdSendResult sent = client.cmdSend(TYPE, "ct-cmd", 0x30, 9, body, 1);
            assertTrue(sent.getIsSuccess());

            // Waits up to 30 s for the captured frame.
            byte[] p = packet.get(30, TimeUnit.SECONDS);
            executor.shutdown();
            // The frame starts with 0x63 and ends with 0x64. Byte 3 holds the ID length, 6, and
            // bytes 4–9 hold "ct-cmd". Byte 18 is 1, and bytes 19–22 hold the body "open".
            assertEquals(0x63, p[0]);
            assertEquals(6, p[3]);
            assertEquals("ct-cmd", new String(p, 4, 6, StandardCharsets.UTF_8));
            assertEquals(1, p[18]);
            assertEquals("open", new String(p, 19, 4, StandardCharsets.UTF_8));
            assertEquals(0x64, p[p.length - 1]);

            ClientCmdCheckResult check = client.cmdCheck(sent.getCmdCheckId());
            assertTrue(check.getIsSuccess());
            // Right after sending, the check reports status 1.
            assertEquals(1, check.getCmdStatus());

            // Forty days back always falls in an earlier month, because no month is longer than 31
            // days. So this row lands in that month's own command table.
            long lastMonth = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
            int earlier = CmdService.getInstance().insertCommandSend("ct-cmd", TYPE, 0x30, 9, body, "127.0.0.1:1", 0, lastMonth);
            sql("UPDATE " + DynamicTableNames.getCommandSendTableName(lastMonth) + " SET cmd_status=5 WHERE id=" + earlier);
            // The ID form "id@type@time" lets the check find the earlier month's table, where
            // status 5 was set directly.
            assertEquals("a check after the month's table rolled over", 5,
                    client.cmdCheck(earlier + "@" + TYPE + "@" + lastMonth).getCmdStatus());

            assertEquals(1905, client.cmdSend(TYPE, "ct-nogw", 0x30, 9, body, 0).getErrorCode());
            // Error codes for malformed or unmatched check IDs: 2003 for an ID that is not found,
            // 2001 for "12" with no type part, and 2002 for demo_car, which is not the user's
            // type.
            assertEquals(2003, client.cmdCheck("999999999@" + TYPE).getErrorCode());
            assertEquals(2001, client.cmdCheck("12").getErrorCode());
            assertEquals(2002, client.cmdCheck("12@demo_car").getErrorCode());
        }
    }

    @Test
    public void historyDataQueryPagesNewestFirst() throws Exception {
        // Cmd 0 returns records of both qualifiers. The assertions show that 5000 is included and
        // 1000 is left out: four records, newest first, two per page.
        ClientCreateDataQueryResult created = client.createDataQuery("history", "h1", 0, 1000, 5000);
        assertTrue(created.getIsSuccess());

        ClientDataQueryResult first = client.dataQuery(created.getQueryId(), 2);
        assertFalse(first.getIsEnd());
        assertEquals(5000L, first.getRecords().get(0).getTime());
        assertEquals(4000L, first.getRecords().get(1).getTime());
        // The body is the stored cell value.
        assertArrayEquals(Bytes.toBytes("v5000"), first.getRecords().get(0).getBody());
        ClientDataQueryResult second = client.dataQuery(created.getQueryId(), 2);
        assertTrue(second.getIsEnd());
        assertEquals(Arrays.asList(3000L, 2000L), Arrays.asList(second.getRecords().get(0).getTime(), second.getRecords().get(1).getTime()));
        // The first close succeeds. A second close gives 1702, and querying after the close gives
        // 1602.
        assertTrue(client.closeHistoryDataQuerier(created.getQueryId()).getIsSuccess());
        assertEquals(1702, client.closeHistoryDataQuerier(created.getQueryId()).getErrorCode());
        assertEquals(1602, client.dataQuery(created.getQueryId(), 2).getErrorCode());

        // Cmd 1 keeps only qualifier 1: the rows at 1000, 3000 and 5000, each reported with cmdId
        // 1.
        ClientDataQueryResult odd = client.dataQuery(client.createDataQuery("history", "h1", 1, 0, 9000).getQueryId(), 10);
        assertEquals(3, odd.getRecords().size());
        assertEquals(1, odd.getRecords().get(0).getCmdId());
        // 1502 for an unknown table.
        assertEquals(1502, client.createDataQuery("nosuch", "h1", 0, 0, 9000).getErrorCode());
    }

    @Test
    public void interfaceServiceHBaseAndAuth() throws Exception {
        InterfaceService service = InterfaceServiceFactory.getFactory().create("cn.com.selralor.tstar.datainterface.service.impl.InterfaceServiceImpl");
        // The factory returns the same instance for the same class name.
        assertSame(service, InterfaceServiceFactory.getFactory().create("cn.com.selralor.tstar.datainterface.service.impl.InterfaceServiceImpl"));

        AuthResult auth = service.authenticate(APIKEY);
        assertTrue(auth.isSuccess());
        // The user's type list is exactly TYPE.
        assertEquals(Collections.singletonList(TYPE), auth.getUserInfo().getTerminalTypeList());
        assertFalse(service.authenticate("no-such-key").isSuccess());

        // A written cell is read back with its qualifier and value. Unknown tables give 2102 on
        // write and 2202 on read.
        assertTrue(service.write2HBase(auth.getUserInfo(), "history", "rk1", "q1", Bytes.toBytes("val")).isSuccess());
        ReadFromHBaseResult read = service.readFromHBase(auth.getUserInfo(), "history", "rk1");
        assertEquals("q1", read.getQualifier());
        assertArrayEquals(Bytes.toBytes("val"), read.getValue());
        assertEquals(2102, service.write2HBase(auth.getUserInfo(), "nosuch", "rk1", "q1", Bytes.toBytes("val")).getErrorCode());
        assertEquals(2202, service.readFromHBase(auth.getUserInfo(), "nosuch", "rk1").getErrorCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void factoryRefusesOtherClasses() throws Exception {
        // A class that is not an InterfaceService implementation is refused with
        // IllegalArgumentException.
        InterfaceServiceFactory.getFactory().create("java.lang.String");
    }
}
