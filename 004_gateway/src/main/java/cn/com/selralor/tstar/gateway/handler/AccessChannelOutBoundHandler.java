/*
 * Wraps outgoing data in the envelope that the configured transport expects. The mode string is
 * fixed per instance. HTTP mode turns a byte array into a 200 text/plain keep-alive response.
 * WEBSOCKET mode passes handshake requests and responses through and wraps a ByteBuf in a binary
 * frame. UDP mode builds a datagram addressed to the sender that the inbound handler recorded on
 * the channel.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.gateway.common.GatewayConstants;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接入服务器写数据
 */
public class AccessChannelOutBoundHandler extends ChannelOutboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(AccessChannelOutBoundHandler.class);


    private String transmitMode = "";

    public AccessChannelOutBoundHandler(String transmitMode) {
        this.transmitMode = transmitMode;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {

        ByteBuf buf = null;

        // The comparison is case-sensitive and exact, so the mode must be passed as "HTTP",
        // "WEBSOCKET" or "UDP".
        if (this.transmitMode.equals("HTTP")) {

            // 封装成 HTTP 中的 FullHttpResponse 类型数据进行传输
            if (msg instanceof byte[]) {
                // wrappedBuffer shares the array rather than copying it.
                buf = Unpooled.wrappedBuffer((byte[]) msg);
            }

            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain");
            // The length is taken from the readable bytes so the client can find the end of the
            // body on a keep-alive connection.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);

            super.write(ctx, response, promise);

        } else if (this.transmitMode.equals("WEBSOCKET")) {

            // Full HTTP requests and responses are written unchanged, which lets the WebSocket
            // upgrade handshake complete before any frames are sent.
            if (msg instanceof DefaultFullHttpRequest) {
                super.write(ctx, msg, promise);
                return;
            }

            if (msg instanceof DefaultFullHttpResponse) {
                super.write(ctx, msg, promise);
                return;
            }

            // 封装成 WebSocket 中的 WebSocketFrame 类型数据进行传输
            if (msg instanceof ByteBuf) {

                // The frame takes over the ByteBuf as its content.
                super.write(ctx, new BinaryWebSocketFrame((ByteBuf) msg), promise);
            }

        } else if (this.transmitMode.equals("UDP")) {

            // 封装成 DatagramPacket 类型数据进行传输
            if (msg instanceof byte[]) {
                buf = Unpooled.wrappedBuffer((byte[]) msg);
            } else {
                // Anything that is not a byte array is assumed to be a ByteBuf, and any other type
                // fails this cast.
                buf = (ByteBuf) msg;
            }

            // This is the sender of the most recent datagram on the channel, so the reply goes to
            // whichever terminal sent last.
            InetSocketAddress ip = ctx.channel().attr(GatewayConstants.UDP_CLIENT_ADDRESS).get();

            if (ip == null) {
                logger.error("UDP No Server Ip");
                // Nothing will be written, so the buffer is released here. The promise is failed
                // so the caller's write future reports the error instead of waiting.
                buf.release();
                promise.setFailure(new IllegalStateException("UDP No Server Ip"));
                return;
            }

            DatagramPacket packet = new DatagramPacket(buf, ip);
            // The packet and buf share one reference count. retain adds a reference before the
            // write, which releases the packet content once it is sent.
            buf.retain();
            super.write(ctx, packet, promise);

        }
    }
}
