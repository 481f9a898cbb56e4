/*
 * Inbound handler for the outgoing forward connection. Once the channel becomes active it starts a
 * background thread that takes TStarData items from a blocking queue and writes each one to that
 * channel. When the channel goes inactive, a reconnect through Gateway is scheduled on the
 * channel's event loop after the configured interval in seconds, and the channel is closed. The
 * queue, given by the constructor or setter, is the only link between the code that fills it and
 * the sender thread.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.gateway.Gateway;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据转发处理器
 */
public class ForwardHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger = LoggerFactory.getLogger(ForwardHandler.class);

    private SendForwardThread forwardThread;

    private BlockingQueue<TStarData> forwardQueue;

    /**
     * Set in channelActive and read by the sender thread for each item it takes.
     */
    private ChannelHandlerContext channelContext;

    /**
     * @return Returns the forwardQueue.
     */
    public BlockingQueue<TStarData> getForwardQueue() {
        return forwardQueue;
    }

    /**
     * @param forwardQueue The forwardQueue to set.
     */
    public void setForwardQueue(BlockingQueue<TStarData> forwardQueue) {
        this.forwardQueue = forwardQueue;
    }

    public ForwardHandler(BlockingQueue<TStarData> queue) {
        this.forwardQueue = queue;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Forward channel active.{}", ctx.channel().remoteAddress());
        channelContext = ctx;

        // At most one sender thread is started per handler instance; a later activation only
        // replaces channelContext.
        if (forwardThread == null) {
            forwardThread = new ForwardHandler.SendForwardThread();
            Thread thread = new Thread(forwardThread, "ForwardThread");
            thread.start();
        }
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        logger.info("Forward channel inactive.{}", ctx.channel().remoteAddress());

        // 设置延时，多少时间后重新发起连接请求
        ctx.channel().eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                Gateway.connectForwardServer();
            }
        }, Gateway.protocolManager.getForwardReconnInterval(), TimeUnit.SECONDS);

        ctx.close();
    }

    /**
     * 处理数据转发线程
     */
    class SendForwardThread implements Runnable {

        @Override
        public void run() {

            while (true) {
                try {
                    TStarData tStarData = forwardQueue.take();
                    if (tStarData == null) continue;

                    // If the channel is closed when an item arrives, the loop ends and the thread
                    // stops; the item taken at that point is not written.
                    if (channelContext.channel() != null && channelContext.channel().isOpen()) {
                        channelContext.channel().writeAndFlush(tStarData);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    logger.error("SendForwardThread error.", e);
                }
            }
        }
    }

}
