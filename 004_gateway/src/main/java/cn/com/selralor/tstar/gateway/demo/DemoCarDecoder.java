/*
 * Cuts the TCP stream into whole TStarData frames. Each frame's length comes from its ID length
 * and its body-length field.
 */
package cn.com.selralor.tstar.gateway.demo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * demo_car 终端类型的 TCP 分帧：帧即 TStarData 的标准字节格式
 * 终端ID长度(1)+终端ID+时间(8)+命令ID(4)+命令序号(4)+消息长度(4)+消息体
 */
public class DemoCarDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        while (in.readableBytes() > 0) {
            int start = in.readerIndex();
            // The 20 is the fixed time, command ID, serial and body-length fields (8+4+4+4). For a
            // 5-byte ID the head is 26 bytes, and the body length sits at offset 22.
            int headLength = 1 + in.getUnsignedByte(start) + 20;
            if (in.readableBytes() < headLength) {
                return;
            }
            int frameLength = headLength + in.getInt(start + headLength - 4);
            // A frame shorter than its head means the body-length field was negative or
            // overflowed, so the connection is closed.
            if (frameLength < headLength) {
                ctx.close();
                return;
            }
            if (in.readableBytes() < frameLength) {
                return;
            }
            // The retained slice shares the cumulation buffer and is passed on with its own
            // reference.
            out.add(in.readRetainedSlice(frameLength));
        }
    }
}
