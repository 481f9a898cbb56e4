package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;

public class SubscribeProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) {
        MqttSubscribeMessage message = (MqttSubscribeMessage) msg;

        MqttMessageIdVariableHeader variHeader = message.variableHeader();
        MqttSubscribePayload payload = message.payload();

        payload.topicSubscriptions();

        // TODO
        // 校验Topic

        MqttSubAckMessage subAckMessage = new MqttSubAckMessage(message.fixedHeader(), MqttMessageIdVariableHeader.from(variHeader.messageId()), null);
        return subAckMessage;
    }
}
