/*
 * Handles an incoming MQTT PUBREL, the third step of the QoS 2 exchange, by answering with a
 * PUBCOMP that carries the same message ID. The reply is written and flushed on the channel here
 * and also returned to the caller.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * QoS 2: PUBREL -> PUBCOMP
 */
public class PubRelProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) {
        // The cast assumes the PUBREL carries a message-ID variable header.
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();
        // PUBCOMP is sent with dup and retain false and QoS AT_MOST_ONCE, and with remaining
        // length 0.
        MqttMessage respMessage = new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBCOMP,
                false, MqttQoS.AT_MOST_ONCE, false, 0), MqttMessageIdVariableHeader.from(variableHeader.messageId()));

        ctx.writeAndFlush(respMessage);

        return respMessage;
    }
}
