/*
 * Answers an MQTT CONNECT with a CONNACK that is written through the whole channel pipeline. It
 * first installs a read timeout based on the client's keep-alive, then accepts only the MQTT 3.1.1
 * protocol level. Any other level gets a refusal, and the channel closes once that write finishes.
 * The CONNACK that was written is also returned to the caller.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

public class ConnectProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage message, ChannelHandlerContext ctx) {
        MqttConnectMessage connectMessage = (MqttConnectMessage) message;
        MqttConnectVariableHeader variableHeader = connectMessage.variableHeader();

        // Allows one and a half keep-alive periods of silence, rounded up: 60 s gives 90 s, and 5
        // s gives 7.5, which becomes 8 s.
        int timeout = (int) Math.ceil(variableHeader.keepAliveTimeSeconds() * 1.5);
        // Added first so that any received bytes reset the timer; Netty requires handler names to
        // be unique in a pipeline, so this name can be added only once per channel.
        ctx.pipeline().addFirst("readTimeOutHandler", new ReadTimeoutHandler(timeout, TimeUnit.SECONDS));

        int version = variableHeader.version();

        MqttFixedHeader ackFixedHeader = new MqttFixedHeader(MqttMessageType.CONNACK,
                false, MqttQoS.AT_MOST_ONCE, false, 0);
        MqttConnAckMessage ackMessage = null;

        if (version != MqttVersion.MQTT_3_1_1.protocolLevel()) {
            // 协议版本不可接受
            MqttConnAckVariableHeader ackVariHeader = new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, false);
            ackMessage = new MqttConnAckMessage(ackFixedHeader, ackVariHeader);

            ctx.channel().writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
        } else {
            // TODO
            // ①clientId校验
            // ②用户名和密码校验
            MqttConnAckVariableHeader ackVariHeader = new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_ACCEPTED, false);
            ackMessage = new MqttConnAckMessage(ackFixedHeader, ackVariHeader);

            // An accepted connection stays open; it closes only if writing the CONNACK fails.
            ctx.channel().writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }

        return ackMessage;
    }
}
