/*
 * Tests RPTupleDecoder on bytes produced by TStarData.toBytes, and the Kryo round trip of
 * RPTupleSerializer. The decoder cases pin the size rules: a 2048-byte body decodes, while a
 * 2049-byte body or a bare 20-byte array gives null, so 2048 is the largest body accepted. The
 * round trip checks the fields set on the tuple and an entry in its context map.
 */
package cn.com.selralor.tstar.rp.serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.process.RPTuple;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.junit.Test;

public class SerializerTest {

    @Test
    public void decoderReadsGatewayFramesAndDropsOversizedOrShortOnes() {
        RPTupleDecoder decoder = new RPTupleDecoder();
        // Terminal id, time and body length come through from the frame; the int fields 6 and 7
        // are not checked.
        RPTuple tuple = decoder.fromBytes(new TStarData("car1", 5L, 6, 7, new byte[2048]).toBytes());
        assertEquals("car1", tuple.getTerminalID());
        assertEquals(5L, tuple.getTime());
        assertEquals(2048, tuple.getMsgBody().length);

        assertNull(decoder.fromBytes(new TStarData("car1", 5L, 6, 7, new byte[2049]).toBytes()));
        // Twenty bytes that were not produced by TStarData.toBytes are rejected with null.
        assertNull(decoder.fromBytes(new byte[20]));
    }

    @Test
    public void kryoRoundTripKeepsContext() {
        RPTuple tuple = new RPTuple();
        tuple.setTerminalID("car1");
        tuple.setTime(9L);
        tuple.setCmdID(1);
        tuple.setCmdSerialNo(2);
        tuple.setMsgBody(new byte[] {1, 2});
        tuple.getContext().put("speed", "60");

        // A plain Kryo with no registrations; the serializer is called directly, and toBytes
        // returns only the bytes written into the 1024-byte buffer.
        Kryo kryo = new Kryo();
        Output output = new Output(1024);
        new RPTupleSerializer().write(kryo, output, tuple);
        RPTuple back = new RPTupleSerializer().read(kryo, new Input(output.toBytes()), RPTuple.class);

        assertEquals("car1", back.getTerminalID());
        assertEquals(9L, back.getTime());
        assertEquals(2, back.getCmdSerialNo());
        assertArrayEquals(new byte[] {1, 2}, back.getMsgBody());
        // The context entry survives the round trip, along with the plain fields.
        assertEquals("60", back.getContext().get("speed"));
    }
}
