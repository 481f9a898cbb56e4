/*
 * Outbound adapter that wraps TStarData bodies in MQTT PUBLISH messages before they go further
 * down the pipeline. MQTT messages and all other objects pass to the next outbound handler
 * unchanged. Each write is first logged at debug level.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import cn.com.selralor.tstar.common.entity.TStarData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageSendHandler extends ChannelOutboundHandlerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(MqttMessageSendHandler.class);

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[GW->T]{}", msg);
        }

        if (msg instanceof MqttMessage) {
            super.write(ctx, msg, promise);
        } else if (msg instanceof TStarData) {
            TStarData data = (TStarData) msg;
            byte[] msgBody = data.getMsgBody();

            // The body array is wrapped without copying, so the buffer shares that array until the
            // write completes.
            ByteBuf payload = Unpooled.wrappedBuffer(msgBody);

            // QoS 0 needs no acknowledgement, so the packet ID of 0 below is never matched against
            // a reply.
            MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_MOST_ONCE, false, 0);
            // Every converted message goes to the single fixed topic "topic1", whatever its
            // terminal or command.
            MqttPublishVariableHeader variHeader = new MqttPublishVariableHeader("topic1", 0);

            MqttMessage mqtt = new MqttPublishMessage(fixedHeader, variHeader, payload);

            super.write(ctx, mqtt, promise);
        } else {
            super.write(ctx, msg, promise);
        }
    }
}
