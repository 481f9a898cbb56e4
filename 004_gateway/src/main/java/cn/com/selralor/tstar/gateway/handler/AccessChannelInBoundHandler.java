/*
 * Strips the transport envelope from inbound messages so that later handlers see only a ByteBuf
 * payload. The envelope can be an HTTP content chunk, a WebSocket text or binary frame, or a UDP
 * datagram. For UDP it also records the sender in a channel attribute, which Terminal.setChannel
 * and the outbound handler read later.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.gateway.common.GatewayConstants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessChannelInBoundHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger = LoggerFactory.getLogger(AccessChannelInBoundHandler.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = null;

        try {
            // Any other message type, such as an HTTP request head with no body, leaves buf null.
            // It is dropped after the release in finally.
            if (msg instanceof HttpContent) {
                buf = ((HttpContent) msg).content();
            } else if (msg instanceof TextWebSocketFrame) {
                buf = ((TextWebSocketFrame) msg).content();
            } else if (msg instanceof BinaryWebSocketFrame) {
                buf = ((BinaryWebSocketFrame) msg).content();
            } else if (msg instanceof DatagramPacket) {
                // UDP通信获取数据报中ByteBuf消息体 放到ctx的attribute里
                buf = ((DatagramPacket) msg).content();
                // The attribute is overwritten on every datagram, so it always holds the sender of
                // the latest packet on this shared channel.
                ctx.channel().attr(GatewayConstants.UDP_CLIENT_ADDRESS).set(((DatagramPacket) msg).sender());
            }

            // HTTP 请求头（HttpRequest）不带数据
            if (buf != null) {
                // The payload shares its reference count with msg, which finally releases.
                // Retaining first keeps the buffer alive downstream: a count of 1 becomes 2, then
                // drops back to 1 for the next handler to release.
                buf.retain();
                ctx.fireChannelRead(buf);
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes any writes queued while reading this batch.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception closes the connection, and nothing is logged here.
        ctx.close();
    }
}
