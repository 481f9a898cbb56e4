/*
 * Encodes each outgoing TStarData as the bytes produced by its toBytes.
 */
package cn.com.selralor.tstar.gateway.codec;

import cn.com.selralor.tstar.common.entity.TStarData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 转发数据编码：TStarData 的标准字节格式（TStarDataDecoder 可读回）
 */
public class ForwardDataEncoder extends MessageToByteEncoder<TStarData> {

    @Override
    protected void encode(ChannelHandlerContext ctx, TStarData msg, ByteBuf out) throws Exception {
        // Writes the TStarData frame from toBytes as is, with no extra framing.
        out.writeBytes(msg.toBytes());
    }
}
