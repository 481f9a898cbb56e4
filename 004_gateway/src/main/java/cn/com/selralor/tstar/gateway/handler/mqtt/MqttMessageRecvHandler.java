/*
 * Routes each decoded MQTT message to the processor registered for its message type, using a table
 * built once and shared by every handler instance. Messages the decoder marked as failed close the
 * connection. Types with no processor are logged and dropped, and exceptions from a processor are
 * logged without closing the channel. Processors decide what, if anything, reaches later handlers.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageRecvHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(MqttMessageRecvHandler.class);
    /**
     * The map is unmodifiable after static setup, so concurrent channels can read it without
     * locking; each processor object is shared across all connections.
     */
    private static final Map<MqttMessageType, Processer> processers;

    static {
        Map<MqttMessageType, Processer> map = new HashMap<>();

        map.put(MqttMessageType.CONNECT, new ConnectProcesser());
        map.put(MqttMessageType.PINGREQ, new PingReqProcesser());
        map.put(MqttMessageType.PUBLISH, new PublishProcesser());
        map.put(MqttMessageType.PUBREL, new PubRelProcesser());
        map.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
        map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());

        processers = Collections.unmodifiableMap(map);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        MqttMessage message = (MqttMessage) msg;

        if (message.decoderResult().isFailure()) {
            LOG.warn("Invalid mqtt message, close channel.", message.decoderResult().cause());
            ctx.close();
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[T->GW]{}", message);
        }

        MqttFixedHeader fixedHeader = message.fixedHeader();
        MqttMessageType messageType = fixedHeader.messageType();

        Processer processer = processers.get(messageType);

        if (processer == null) {
            LOG.info("Unsupported message type {}", message);
            return;
        }

        try {
            processer.proc(message, ctx);
        } catch (Exception e) {
            LOG.error("", e);
        }
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // An exact match on the message text suppresses logging only for peer resets; the channel
        // is closed for every exception.
        if (!"Connection reset by peer".equals(cause.getMessage())) {
            LOG.error(cause.getMessage(), cause);
        }
        ctx.close();
    }
}
