/*
 * Turns each frame cut by DemoCarDecoder into a TStarData using TStarDataDecoder.
 */
package cn.com.selralor.tstar.gateway.demo;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.entity.TStarDataDecoder;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * demo_car 终端类型的协议处理：上行数据为 TStarData 的标准字节格式
 */
public class DemoCarHandler extends BaseUserDefinedHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DemoCarHandler.class);

    private final TStarDataDecoder decoder = new TStarDataDecoder();

    @Override
    public TStarData handleRecvMessage(ChannelHandlerContext ctx, ByteBuf buf) {
        try {
            // getBytes copies the readable bytes without moving the reader index. An
            // IllegalArgumentException from decoding is logged, and the frame is dropped by
            // returning null.
            return decoder.fromBytes(ByteBufUtil.getBytes(buf));
        } catch (IllegalArgumentException e) {
            LOG.warn("Drop invalid frame from {}: {}", ctx.channel().remoteAddress(), e.getMessage());
            return null;
        }
    }
}
