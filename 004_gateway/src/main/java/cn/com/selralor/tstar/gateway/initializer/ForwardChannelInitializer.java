/*
 * For each forward channel, adds a ForwardDataEncoder and then a ForwardHandler fed by the shared
 * Gateway.forwardQueue.
 */
package cn.com.selralor.tstar.gateway.initializer;

import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.codec.ForwardDataEncoder;
import cn.com.selralor.tstar.gateway.handler.ForwardHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

public class ForwardChannelInitializer extends ChannelInitializer<Channel> {
    @Override
    protected void initChannel(Channel ch) throws Exception {
        ch.pipeline().addLast(new ForwardDataEncoder());
        ch.pipeline().addLast(new ForwardHandler(Gateway.forwardQueue));
    }
}
