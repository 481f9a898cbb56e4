/*
 * Acknowledges an incoming MQTT PUBLISH as its QoS level requires, then passes the raw payload
 * ByteBuf to the next inbound handler. QoS 0 sends nothing back, QoS 1 answers with PUBACK and QoS
 * 2 answers with PUBREC, each carrying the publish's message ID.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishProcesser implements Processer {
    private static final Logger LOG = LoggerFactory.getLogger(PublishProcesser.class);

    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) throws UnsupportedEncodingException {
        MqttPublishMessage message = (MqttPublishMessage) msg;

        ByteBuf payload = null;
        MqttQoS mqttQoS = message.fixedHeader().qosLevel();

        switch (mqttQoS) {
            case AT_MOST_ONCE:
                payload = message.payload();
                break;
            case AT_LEAST_ONCE: // PUBLISH -> PUBACK
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttPubAckMessage ackMsg = new MqttPubAckMessage(fixedHeader, MqttMessageIdVariableHeader.from(message.variableHeader().messageId()));
                ctx.writeAndFlush(ackMsg);

                payload = message.payload();
                break;
            case EXACTLY_ONCE: // PUBLISH -> PUBREC, PUBREL -> PUBCOMP（PubRelProcesser）
                MqttFixedHeader recFixedHeader = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 0);
                ctx.writeAndFlush(new MqttMessage(recFixedHeader, MqttMessageIdVariableHeader.from(message.variableHeader().messageId())));

                payload = message.payload();
                break;
            // Any other QoS value, such as the codec's FAILURE marker, gets no acknowledgement and
            // no payload is forwarded.
            default:
                break;
        }

        if (payload != null) {
            // The acknowledgement is queued before the payload moves on, so it does not depend on
            // what later handlers do with the data.
            ctx.fireChannelRead(payload);
        }

        // The caller, MqttMessageRecvHandler, ignores this return value.
        return message;
    }
}
