/*
 * Passes each inbound message through one BaseHandle and sends the RPTuple it returns to the next
 * handler in the pipeline.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.RPTuple;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 数据链处理器，管理handler链，并转发消息
 */
public class ProcessChain extends ChannelInboundHandlerAdapter {
    /**
     * 处理链中所有的处理器
     */
    private BaseHandle handle;

    /**
     * @return Returns the handle.
     */
    public BaseHandle getHandle() {
        return handle;
    }

    /**
     * @param handle The handle to set.
     */
    public void setHandle(BaseHandle handle) {
        this.handle = handle;
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Every message must be an RPTuple and handle must be set beforehand; otherwise the cast
        // or the call throws.
        RPTuple data = (RPTuple) msg;
        RPTuple result = handle.handle(data);
        ctx.fireChannelRead(result);
    }
}
