/*
 * Sets up the pipeline for each accepted socket channel: CmdDecoder decodes the incoming bytes,
 * then a new SendCmdHandler handles the result. One instance serves all channels, so every channel
 * shares its four-thread executor group and the same user-defined handler.
 */
package cn.com.selralor.tstar.gateway.initializer;

import cn.com.selralor.tstar.gateway.codec.CmdDecoder;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;
import cn.com.selralor.tstar.gateway.handler.SendCmdHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class SendCmdInitializer extends ChannelInitializer<SocketChannel>{

    private BaseUserDefinedHandler userDefineHandler;
    // 命令处理会读写数据库、Redis（失败时等待重试），不放在 I/O 线程上执行
    private final EventExecutorGroup cmdHandlerGroup = new DefaultEventExecutorGroup(4);

    public SendCmdInitializer(BaseUserDefinedHandler userDefineHandler){
        this.userDefineHandler = userDefineHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(new CmdDecoder());
        // Adding the handler with an executor group runs its callbacks on a thread from that group
        // instead of the channel's event loop. The decoder is added first so the handler receives
        // decoded messages.
        ch.pipeline().addLast(cmdHandlerGroup, new SendCmdHandler(userDefineHandler));
    }
}
