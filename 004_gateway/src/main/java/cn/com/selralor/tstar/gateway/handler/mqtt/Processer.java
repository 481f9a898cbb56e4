/*
 * Contract for MQTT message handlers: handle one message, returning the reply sent, or null.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface Processer {
    MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) throws Exception;
}
