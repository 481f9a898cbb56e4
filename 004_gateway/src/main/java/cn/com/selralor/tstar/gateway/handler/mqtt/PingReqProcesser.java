/*
 * Answers an MQTT PINGREQ with a PINGRESP and returns it; the reply is written from the given
 * context, so only outbound handlers placed before that context see it.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PingReqProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) {
        MqttMessage respMessage = new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP,
                false, MqttQoS.AT_MOST_ONCE, false, 0));

        ctx.writeAndFlush(respMessage);

        return respMessage;
    }
}
