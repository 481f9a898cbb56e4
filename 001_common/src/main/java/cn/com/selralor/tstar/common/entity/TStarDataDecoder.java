/*
 * Parses a byte array into a TStarData by reading, in big-endian order, a one-byte terminal ID
 * length and that many bytes decoded with GlobalConstants.GLOBAL_CHARSET, then a long time, an int
 * command ID, an int serial number and an int-length-prefixed message body. A length that is
 * negative or larger than the bytes left throws IllegalArgumentException; trailing bytes after the
 * body are ignored.
 */
package cn.com.selralor.tstar.common.entity;

import cn.com.selralor.tstar.common.GlobalConstants;

import java.nio.ByteBuffer;

import kafka.serializer.Decoder;

public class TStarDataDecoder implements Decoder<TStarData> {

    @Override
    public TStarData fromBytes(byte[] inBuf) {
        if(inBuf==null) {
            throw new IllegalArgumentException("Byte array cannot be null.");
        }

        // 21 is the fixed part, 1 + 8 + 4 + 4 + 4, so an empty terminal ID and empty body just
        // fit.
        int leastLen=21;
        if(inBuf.length<leastLen) {
            throw new IllegalArgumentException("Byte array length at least "+leastLen+", this array length is "+inBuf.length+".");
        }

        TStarData tstarData=new TStarData();
        ByteBuffer buffer=ByteBuffer.wrap(inBuf);

        byte terminalIdLen=buffer.get();
        // The length is a signed byte, so a wire value above 127 reads negative and is rejected
        // here.
        if(terminalIdLen<0 || terminalIdLen>buffer.remaining()) {
            throw new IllegalArgumentException("Invalid terminal id length "+terminalIdLen+", remaining bytes "+buffer.remaining()+".");
        }
        byte[] terminalBytes=new byte[terminalIdLen];
        buffer.get(terminalBytes);
        tstarData.setTerminalID(new String(terminalBytes,GlobalConstants.GLOBAL_CHARSET));

        long receivedDate =  buffer.getLong();
        tstarData.setTime(receivedDate);
        tstarData.setCmdID(buffer.getInt());
        tstarData.setCmdSerialNo(buffer.getInt());

        int messageLen = buffer.getInt();
        if (messageLen < 0 || messageLen > buffer.remaining()) {
            throw new IllegalArgumentException("Invalid message length " + messageLen + ", remaining bytes " + buffer.remaining() + ".");
        }
        byte[] messageBody = new byte[messageLen];
        buffer.get(messageBody);
        tstarData.setMsgBody(messageBody);

        return tstarData;
    }
}
