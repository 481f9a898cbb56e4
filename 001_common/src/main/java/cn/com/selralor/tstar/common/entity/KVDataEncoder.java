/*
 * Serializes a KVData key/value pair into one byte array for Kafka: a single byte holding the key
 * length, the key bytes, a four-byte big-endian value length, then the value bytes. A null object,
 * key or value throws, while an oversize key or value is only logged and the method returns null.
 */
package cn.com.selralor.tstar.common.entity;

import java.nio.ByteBuffer;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KVDataEncoder implements Encoder<KVData> {
    private static Logger logger = LoggerFactory.getLogger(KVDataEncoder.class);

    // Key的最大长度
    private static final int KeyMaxLen = 127;

    // Value的最大长度
    private static final int ValueMaxLen = 1048576;

    public KVDataEncoder(VerifiableProperties props) {

    }

    @Override
    public byte[] toBytes(KVData data) {
        if (data == null) {
            throw new IllegalArgumentException("KVData cannot be null.");
        }

        byte[] key = data.getKey();
        byte[] value = data.getValue();
        if (key == null || value == null) {
            throw new IllegalArgumentException("The key or value of KVData cannot be null.");
        }

        int keyLen = key.length;
        int valueLen = value.length;

        if (keyLen > KeyMaxLen) {
            logger.error("KVDataEncoder error, keyLen=" + keyLen + ", larger than MaxKeyLength[" + KeyMaxLen + "]");
            return null;
        }

        if (valueLen > ValueMaxLen) {
            logger.error("KVDataEncoder error, valueLen=" + valueLen + ", larger than MaxKeyLength[" + ValueMaxLen + "]");
            return null;
        }

        // The buffer is sized exactly, 5 being the 1-byte key length plus the 4-byte value length;
        // a 3-byte key with a 10-byte value gives 18 bytes.
        ByteBuffer dataBuf = ByteBuffer.allocate(keyLen + valueLen + 5);

        // The 127 cap keeps the key length inside a signed byte, so this cast never yields a
        // negative number.
        dataBuf.put((byte) keyLen);
        dataBuf.put(key);
        dataBuf.putInt(valueLen);
        dataBuf.put(value);

        return dataBuf.array();
    }

}
