/*
 * Round-trips TStarData and KVData through their encoders and decoders. Checks that the decoders
 * throw IllegalArgumentException for arrays that are too short or that disagree with their own
 * length fields. Checks that a TableData row converts to TStarData with its terminal ID and time
 * recovered.
 */
package cn.com.selralor.tstar.common.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {

    @Test
    public void tstarDataRoundTrip() {
        // The terminal ID mixes ASCII and Chinese, so its UTF-8 length differs from its char
        // count. The time is a millisecond value beyond int range.
        TStarData data = new TStarData("car-终端1", 1700000000123L, 0x0201, 77, "{\"speed\":60}".getBytes(StandardCharsets.UTF_8));

        TStarData back = new TStarDataDecoder().fromBytes(new TStarDataEncoder(null).toBytes(data));

        assertEquals("car-终端1", back.getTerminalID());
        assertEquals(1700000000123L, back.getTime());
        assertEquals(0x0201, back.getCmdID());
        assertEquals(77, back.getCmdSerialNo());
        assertArrayEquals(data.getMsgBody(), back.getMsgBody());
    }

    @Test
    public void tstarDataDecoderRejectsShortAndInconsistentArrays() {
        TStarDataDecoder decoder = new TStarDataDecoder();
        // A valid encoding, which the three cases below shorten or alter.
        byte[] bytes = new TStarData("t1", 1L, 2, 3, new byte[] {1, 2, 3}).toBytes();

        expectIllegal(() -> decoder.fromBytes(new byte[20]));
        byte[] badIdLength = bytes.clone();
        // Setting the first byte to 100 makes the declared layout no longer match the array, so
        // decoding must fail.
        badIdLength[0] = 100;
        expectIllegal(() -> decoder.fromBytes(badIdLength));
        // One byte short of a valid encoding must also be refused.
        byte[] cut = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        expectIllegal(() -> decoder.fromBytes(cut));
    }

    @Test
    public void kvDataRoundTripAndLimits() {
        KVData kv = new KVData();
        kv.setKey("status".getBytes(StandardCharsets.UTF_8));
        kv.setValue(new byte[] {9, 8, 7});
        KVDataEncoder encoder = new KVDataEncoder(null);

        KVData back = new KVDataDecoder().fromBytes(encoder.toBytes(kv));
        assertArrayEquals(kv.getKey(), back.getKey());
        assertArrayEquals(kv.getValue(), back.getValue());

        // A 128-byte key is over the encoder's limit. The encoder signals this by returning null,
        // not by throwing.
        kv.setKey(new byte[128]);
        assertNull(encoder.toBytes(kv));
        // A hand-built seven-byte array that is not a valid encoding must be refused by the
        // decoder.
        expectIllegal(() -> new KVDataDecoder().fromBytes(new byte[] {1, 0, 0, 0, 0, 9, 1}));
    }

    @Test
    public void tableDataToTStarData() {
        // The second argument holds the terminal ID and Long.MAX_VALUE minus the time, separated
        // by a space. toTStarData is expected to split at the space and undo the subtraction: MAX
        // − (MAX − 1000) = 1000.
        TableData row = new TableData("12", "car1 " + (Long.MAX_VALUE - 1000L));
        row.setCmdID(5);
        row.setCmdSerialNo(6);
        row.setMsgBody(new byte[] {1});

        TStarData data = row.toTStarData();
        assertEquals("car1", data.getTerminalID());
        assertEquals(1000L, data.getTime());
        assertEquals(5, data.getCmdID());
        assertEquals(6, data.getCmdSerialNo());
        assertArrayEquals(new byte[] {1}, data.getMsgBody());
    }

    /**
     * Passes only when IllegalArgumentException is thrown. The AssertionError from fail is not
     * caught here, and any other exception fails the test.
     */
    private static void expectIllegal(Runnable r) {
        try {
            r.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }
}
