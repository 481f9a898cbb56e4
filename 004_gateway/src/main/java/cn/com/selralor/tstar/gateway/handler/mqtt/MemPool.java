/*
 * Holds a shared channel listener and a static entry point for linking a client ID to a channel;
 * registerClientId returns at once if either argument is null.
 */
package cn.com.selralor.tstar.gateway.handler.mqtt;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class MemPool {
    private static final ChannelFutureListener clientRemover = new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {

        }
    };

    public static void registerClientId(String clientId, Channel channel) {
        if (clientId == null || channel == null) {
            return;
        }


    }
}
