/*
 * Processes each decoded TStarData message once it leaves the protocol decoder. It first hands the
 * message to a WriteDataSource built over the shared original-data queue, tagged with the gateway
 * version. It then lets the user handler detect an acknowledgement and update the command table.
 * When forwarding is on, it queues the message for forwarding and finally passes it to the next
 * handler. Each handler instance owns its own WriteDataSource.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.utils.DataConverter;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.core.WriteDataSource;
import cn.com.selralor.tstar.gateway.entity.AckData;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway消息处理器
 */
public class GatewayHandler extends ChannelInboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(GatewayHandler.class);

    private int gwVer;
    private WriteDataSource writeDS;
    private BaseUserDefinedHandler userHandler;

    public GatewayHandler(int gwVersion, BaseUserDefinedHandler userHandler) {
        this.gwVer = gwVersion;
        this.writeDS = new WriteDataSource(Gateway.originalDataQueue);
        this.userHandler = userHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The previous stage must emit TStarData, because any other type fails this cast.
        TStarData data = (TStarData) msg;
        // The data is handed to the write path before ack handling, so it is queued whether or not
        // it turns out to be an ack.
        writeDS.handle(gwVer, data);

        // 处理应答数据并更新命令下发表
        AckData ack = this.userHandler.ackHandle(ctx, data);
	    if (ack != null) {
            // The database update runs synchronously inside channelRead, and a failed update is
            // only logged.
            if (this.userHandler.ackUpdate(ack)) {
                logger.debug("Update ack table success, terminalId:{}, ackCmdId:{}, ackSerialNo:{}.", ack.getTerminalID(), ack.getAckCmdId(), ack.getAckSerialNo());
            } else {
                logger.warn("Update ack table failed, terminalId:{}, ackCmdId:{}, ackSerialNo:{}", ack.getTerminalID(), ack.getAckCmdId(), ack.getAckSerialNo());
            }
        }

        // 数据转发
        if (Gateway.isForward) {
            // offer does not block. If the forward queue refuses the data, only forwarding is
            // skipped, with an info log, and the message still goes downstream.
            if (!Gateway.forwardQueue.offer(data)) {
                logger.info("forward data error.{},{}", data.getTerminalID(), DataConverter.bytes2Hex(data.getMsgBody()));
            }
        }
        //继续将信息传递给下一个handler处理器
        ctx.fireChannelRead(data);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Connection-reset errors are not logged, but exceptions with a null message are. The
        // exception is not passed on and the channel is not closed here.
        if (cause.getMessage() == null || !cause.getMessage().contains("Connection reset by peer")) {
            logger.error(cause.getMessage(), cause);
        }
    }
}
