/*
 * Turns a Kafka message value into an RPTuple, reading the fields listed below in sequence from a
 * big-endian ByteBuffer. Short, oversized or malformed input yields null rather than an exception;
 * only a null array throws.
 */
package cn.com.selralor.tstar.rp.serializer;

import cn.com.selralor.tstar.common.GlobalConstants;
import cn.com.selralor.tstar.common.process.RPTuple;

import java.nio.ByteBuffer;

import kafka.serializer.Decoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 终端数据上报Topic接收之解码类
 * <pre>
 * 1. 终端ID（长度+终端号） - 1B+nB
 * 2. 包日期时间DT - 8B
 * 3. 命令ID - 4B
 * 4. 包序号 - 4B
 * 5. 内容长度 - 4B
 * 6. 包内容
 * </pre>
 * 
 */
public class RPTupleDecoder implements Decoder<RPTuple>
{
    private static Logger logger = LoggerFactory.getLogger(RPTupleDecoder.class);
    
    public static final int MAX_MSG_BODY_BYTE_LENGTH = 2048;

    /**
     * 将字节数组解析成消息对象
     */
    @Override
    public RPTuple fromBytes(byte[] inBuf)
    {
        if (inBuf == null)
        {
            throw new IllegalArgumentException("Byte array cannot be null.");
        }
        // 至少应该含有的消息长度
        int leastLen = 21;
        // 21 is the header with an empty terminal ID, 1 + 8 + 4 + 4 + 4 bytes; the real ID length
        // is checked only by the reads below.
        if (inBuf.length < leastLen)
            return null;
        try
        {
            RPTuple tuple = new RPTuple();
            ByteBuffer buffer = ByteBuffer.wrap(inBuf);
            // 终端号长度(1)+终端号
            byte terminalIdLen = buffer.get();
            // A length byte of 0x80 or above is negative as a signed byte, so this allocation
            // throws and the catch returns null.
            byte[] terminalBytes = new byte[terminalIdLen];
            buffer.get(terminalBytes);
            tuple.setTerminalID(new String(terminalBytes, GlobalConstants.GLOBAL_CHARSET));
            // 信息产生日期时间(8)
            long receivedDate = buffer.getLong();
            tuple.setTime(receivedDate);
            // 命令ID(4)
            tuple.setCmdID(buffer.getInt());
            // 命令序号(4)
            tuple.setCmdSerialNo(buffer.getInt());
            // 消息内容长度(4)
            int msgBodyLen = buffer.getInt();
            // 消息体过长则丢弃
            if (msgBodyLen > MAX_MSG_BODY_BYTE_LENGTH)
            {
                logger.error("RPTupleDecoder error, msgBodyLen="
                        + msgBodyLen + ", larger than MaxMsgBodyByteLength[" + MAX_MSG_BODY_BYTE_LENGTH + "]");
                return null;
            }           
            byte[] msgBody = new byte[msgBodyLen];
            buffer.get(msgBody);
            tuple.setMsgBody(msgBody);
            return tuple;
        }
        catch (Exception e)
        {
            logger.error("RPTupleDecoder error.", e);
            return null;
        }
    }
}
