/*
 * Handles MQTT DISCONNECT by closing the channel; no reply exists for it, so null is returned.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements Processer {
    @Override
    public MqttMessage proc(MqttMessage msg, ChannelHandlerContext ctx) throws Exception {
        ctx.channel().close();

        return null;
    }
}
