package cn.com.selralor.tstar.common.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.entity.TStarDataDecoder;
import cn.com.selralor.tstar.common.kafka.KafkaReader;
import cn.com.selralor.tstar.common.process.module.CurrentStatus;
import cn.com.selralor.tstar.common.process.module.JSONParser;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ProcessModuleTest {

    /**
     * Every tuple gets command ID 1, serial number 2 and the current time, which the database test
     * later reads back.
     */
    private static RPTuple tuple(String terminalId, String body) {
        RPTuple tuple = new RPTuple();
        tuple.setTerminalID(terminalId);
        tuple.setTime(System.currentTimeMillis());
        tuple.setCmdID(1);
        tuple.setCmdSerialNo(2);
        tuple.setMsgBody(body.getBytes(StandardCharsets.UTF_8));
        return tuple;
    }

    @Test
    public void jsonParserFillsContextAndRejectsNonJson() {
        JSONParser parser = new JSONParser();
        RPTuple in = tuple("p1", "{\"speed\":60,\"fuel\":\"full\"}");

        // On success handle returns the same tuple, and a numeric JSON value such as 60 is stored
        // in the context as the string "60".
        assertSame(in, parser.handle(in));
        assertEquals("60", in.getContext().get("speed"));
        assertEquals("full", in.getContext().get("fuel"));
        // A body that is not JSON, and an empty body, both make handle return null.
        assertNull(parser.handle(tuple("p1", "speed=60")));
        assertNull(parser.handle(tuple("p1", "")));

        // A JSON null in one field does not cause the whole record to be rejected, and the other
        // fields still reach the context.
        RPTuple withNull = tuple("p1", "{\"speed\":null,\"fuel\":\"low\"}");
        assertSame(withNull, parser.handle(withNull));
        assertEquals("low", withNull.getContext().get("fuel"));
    }

    @Test
    public void jsonParserStoresInDatabase() throws Exception {
        // Creates the table if needed and empties it, so that the single rs.next() below sees this
        // run's row.
        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS test_parsed (terminalID VARCHAR(60), cmdID INT, cmdSerialNo INT, time BIGINT, msgBody VARCHAR(2000))");
            st.executeUpdate("DELETE FROM test_parsed");
        }
        JSONParser parser = new JSONParser();
        // Type 2 writes to the database table named by tbname. In the Kafka test, type 1 uses
        // tbname as the topic name.
        parser.setDataOutType(2);
        parser.setTbname("test_parsed");

        parser.handle(tuple("db1", "{\"a\":1}"));

        try (Connection conn = TStarDBManager.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT terminalID, cmdID, cmdSerialNo, msgBody FROM test_parsed")) {
            rs.next();
            assertEquals("db1", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(2, rs.getInt(3));
            // The body is stored as the raw JSON text.
            assertEquals("{\"a\":1}", rs.getString(4));
        }
    }

    /**
     * read() blocks forever if nothing arrives, so the timeout bounds the test.
     */
    @Test(timeout = 60000)
    public void jsonParserStoresInKafka() {
        // A fresh topic and group per run keeps old messages out. With auto.offset.reset smallest,
        // the new group reads the message sent before it subscribed.
        String topic = "test_parsed_" + System.currentTimeMillis();
        JSONParser parser = new JSONParser();
        parser.setDataOutType(1);
        parser.setTbname(topic);
        // The broker list has to be in the processor configuration before handle produces to
        // Kafka.
        parser.getProcessorConf().put("broker.list", "127.0.0.1:9092");

        parser.handle(tuple("k1", "{\"a\":2}"));

        KafkaReader<TStarData> reader = new KafkaReader<>("127.0.0.1:2181", topic, "g" + topic, new TStarDataDecoder());
        TStarData read = reader.read();
        // Closed before the assertions, so a failing assertion does not leave consumer threads
        // running.
        reader.close();
        assertEquals("k1", read.getTerminalID());
        assertEquals("{\"a\":2}", new String(read.getMsgBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void currentStatusWritesRedisHash() {
        CurrentStatus status = new CurrentStatus();
        status.setTerminalType("demo_car");
        // The body is only "{}", and speed is put straight into the context. The hash is keyed
        // CUR_STATUS:<type>:<terminal ID>.
        RPTuple in = tuple("cs1", "{}");
        in.getContext().put("speed", "80");

        status.handle(in);

        try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
            Map<String, String> hash = jedis.hgetAll("CUR_STATUS:demo_car:cs1");
            assertEquals("80", hash.get("speed"));
        }
    }
}
