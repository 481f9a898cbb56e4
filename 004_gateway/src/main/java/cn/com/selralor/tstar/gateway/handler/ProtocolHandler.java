/*
 * Entry point for raw terminal bytes: each ByteBuf is decoded by a pluggable
 * BaseUserDefinedHandler into TStarData, checked through TerminalManager, counted in Gateway's
 * global counters and passed down the pipeline. Idle-state events go to the same user handler's
 * read, write or combined idle callbacks. Being Sharable, one instance and its single
 * userDefineHandler serve all channels, so setHandler has to be called before traffic arrives.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.core.TerminalManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 协议处理类，调用用户自定义处理类解析数据
 */
@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelInboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(ProtocolHandler.class);
    private BaseUserDefinedHandler userDefineHandler;

    public void setHandler(BaseUserDefinedHandler handler) {
        this.userDefineHandler = handler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 加入所有通道
        Gateway.allChannels.add(ctx.channel());

    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            //终端上传数据
            ByteBuf buf = (ByteBuf) msg;
            // Counts every received buffer, including ones that decode to null or come from
            // unregistered terminals; the message and flow counters below grow only for accepted
            // data.
            Gateway.todayTotalMsgCnt.getAndIncrement();

            //调用用户自定义解码函数处理上传数据并返回终端数据类，需要实现此方法
            TStarData data = this.userDefineHandler.handleRecvMessage(ctx, buf);
            if (data != null) {
                if (TerminalManager.terminalHandle(ctx, data)) {
                    Gateway.gwTotalMsgCnt.getAndIncrement(); // 接收消息累加
                    Gateway.gwTotalFlowCnt.getAndAdd(data.getMsgBody().length);

                    // 继续将信息传递给下一个handler处理器
                    ctx.fireChannelRead(data);
                } else {
                    logger.warn("Terminal {} from {} unregistered.",
                            data.getTerminalID(), ctx.channel().remoteAddress());
                }
            }
        } finally {
            // Releasing in finally frees the buffer whether decoding succeeds, throws or is
            // rejected, so the user decoder must not keep the ByteBuf after handleRecvMessage
            // returns unless it retains it.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // 读超时
            if (e.state() == IdleState.READER_IDLE) {
                this.userDefineHandler.readIdleHandle(ctx);
                //写超时
            } else if (e.state() == IdleState.WRITER_IDLE) {
                this.userDefineHandler.writeIdleHandle(ctx);
                //读写超时
            } else if (e.state() == IdleState.ALL_IDLE) {
                this.userDefineHandler.allIdleHandle(ctx);
            }
        }
    }
}
