/*
 * Sends only the message body to the terminal. For HTTP it passes a raw byte array to the next
 * outbound handler, and for any other transport it passes a ByteBuf.
 */
package cn.com.selralor.tstar.gateway.codec;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.gateway.Gateway;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * 向终端下发数据（命令、离线命令）：写出消息体。
 * HTTP 时交给 AccessChannelOutBoundHandler 的是 byte[]，其余为 ByteBuf。
 */
public class SenderMessageEncoder extends MessageToMessageEncoder<TStarData> {

    @Override
    protected void encode(ChannelHandlerContext ctx, TStarData msg, List<Object> out) throws Exception {
        byte[] body = msg.getMsgBody() == null ? new byte[0] : msg.getMsgBody();
        // The comm type is read for every message, so a change in the protocol manager applies to
        // the next write.
        if ("HTTP".equalsIgnoreCase(Gateway.protocolManager.getCommType())) {
            out.add(body);
        } else {
            // wrappedBuffer shares the body array rather than copying it.
            out.add(Unpooled.wrappedBuffer(body));
        }
    }
}
