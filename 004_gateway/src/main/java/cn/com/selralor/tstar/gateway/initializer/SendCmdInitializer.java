package cn.com.selralor.tstar.gateway.initializer;

import cn.com.selralor.tstar.gateway.codec.CmdDecoder;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;
import cn.com.selralor.tstar.gateway.handler.SendCmdHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class SendCmdInitializer extends ChannelInitializer<SocketChannel>{

    private BaseUserDefinedHandler userDefineHandler;

    public SendCmdInitializer(BaseUserDefinedHandler userDefineHandler){
        this.userDefineHandler = userDefineHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(new CmdDecoder());
        ch.pipeline().addLast(new SendCmdHandler(userDefineHandler));
    }
}
