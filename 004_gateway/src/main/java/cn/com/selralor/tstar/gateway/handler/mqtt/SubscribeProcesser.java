/*
 * Answers an MQTT SUBSCRIBE with a SUBACK that reuses the request's message ID and grants each
 * topic filter exactly the QoS it asked for, without storing any subscription.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;

public class SubscribeProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) {
        MqttSubscribeMessage message = (MqttSubscribeMessage) msg;

        MqttMessageIdVariableHeader variHeader = message.variableHeader();
        MqttSubscribePayload payload = message.payload();

        // TODO
        // 校验Topic

        // SUBACK：按请求的 QoS 授予每个订阅
        MqttSubAckMessage subAckMessage = new MqttSubAckMessage(new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(variHeader.messageId()),
                new MqttSubAckPayload(payload.topicSubscriptions().stream().mapToInt(s -> s.qualityOfService().value()).toArray()));
        // Return codes follow the request order one for one: filters requested at QoS 1 and 0
        // yield the payload [1, 0]. The ack is also returned to the caller.
        ctx.writeAndFlush(subAckMessage);
        return subAckMessage;
    }
}
