/*
 * Decodes a message laid out as a one-byte key length, the key, a four-byte big-endian value
 * length and the value, into a KVData. Bytes past the value are ignored.
 */
package cn.com.selralor.tstar.common.entity;

import java.nio.ByteBuffer;

import kafka.serializer.Decoder;

public class KVDataDecoder implements Decoder<KVData> {

    @Override
    public KVData fromBytes(byte[] inBuf) {
        if(inBuf==null) {
            throw new IllegalArgumentException("Byte array cannot be null.");
        }

        // The smallest frame is one length byte plus the four-byte value length, with an empty key
        // and an empty value.
        int leastLen=5;
        if(inBuf.length<leastLen) {
            throw new IllegalArgumentException("Byte array length at least "+leastLen+", this array length is "+inBuf.length+".");
        }

        KVData kvData=new KVData();
        ByteBuffer buffer= ByteBuffer.wrap(inBuf);

        // Example: bytes 2,'a','b',0,0,0,1,'c' give key "ab" and value "c".
        byte keyLen=buffer.get();
        if(keyLen<0 || keyLen>buffer.remaining()) {
            throw new IllegalArgumentException("Invalid key length "+keyLen+", remaining bytes "+buffer.remaining()+".");
        }
        byte[] key=new byte[keyLen];
        buffer.get(key);

        int valueLen=buffer.getInt();
        if(valueLen<0 || valueLen>buffer.remaining()) {
            throw new IllegalArgumentException("Invalid value length "+valueLen+", remaining bytes "+buffer.remaining()+".");
        }
        byte[] value=new byte[valueLen];
        buffer.get(value);

        kvData.setKey(key);
        kvData.setValue(value);

        return kvData;
    }
}
