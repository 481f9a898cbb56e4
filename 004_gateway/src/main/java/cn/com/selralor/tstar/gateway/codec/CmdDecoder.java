/*
 * Splits the command port's byte stream into CommandData objects, one per frame. Each frame runs
 * from a 0x63 head to a 0x64 tail, and its two-byte length counts the whole frame. Bad bytes are
 * skipped one at a time until a head with a valid length and tail lines up. The time is stamped on
 * arrival, and send type 1 marks the command as offline.
 */
package cn.com.selralor.tstar.gateway.codec;

import cn.com.selralor.tstar.common.GlobalConstants;
import cn.com.selralor.tstar.gateway.entity.CommandData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令下发端口的解码器，帧格式与 CmdService.packCmd 一致：
 * 头(0x63)+总长度(2)+终端ID长度(1)+终端ID+命令ID(4)+命令序号(4)+发送方式(1)+命令内容+尾(0x64)
 */
public class CmdDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(CmdDecoder.class);

    private static final byte CMD_HEAD = 0x63;
    private static final byte CMD_TAIL = 0x64;
    private static final int SEND_TYPE_OUTLINE = 1;
    /**
     * This is the frame size with an empty terminal ID and an empty body: 1+2+1+4+4+1+1 = 14.
     */
    private static final int MIN_LENGTH = 14;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Three bytes are enough to check the head and read the length.
        while (in.readableBytes() >= 3) {
            int start = in.readerIndex();
            if (in.getByte(start) != CMD_HEAD) {
                in.skipBytes(1);
                continue;
            }
            int length = in.getUnsignedShort(start + 1);
            if (length < MIN_LENGTH) {
                logger.warn("Invalid command length {}, skip head.", length);
                in.skipBytes(1);
                continue;
            }
            // Returning leaves the reader index on the head, so decoding resumes at this frame
            // once more bytes arrive.
            if (in.readableBytes() < length) {
                return;
            }
            // The tail must sit at start+length-1. On a mismatch only the head byte is dropped, so
            // a real frame that starts inside these bytes can still be found.
            if (in.getByte(start + length - 1) != CMD_TAIL) {
                logger.warn("Invalid command tail, skip head.");
                in.skipBytes(1);
                continue;
            }

            in.skipBytes(3);
            byte[] terminalId = new byte[in.readUnsignedByte()];
            in.readBytes(terminalId);
            int cmdId = in.readInt();
            int cmdSerial = in.readInt();
            int sendType = in.readUnsignedByte();
            // The body is whatever lies between the send-type byte and the tail.
            byte[] body = new byte[start + length - 1 - in.readerIndex()];
            in.readBytes(body);
            in.skipBytes(1);

            out.add(new CommandData(new String(terminalId, GlobalConstants.GLOBAL_CHARSET), System.currentTimeMillis(),
                    cmdId, cmdSerial, body, sendType == SEND_TYPE_OUTLINE));
        }
    }
}
