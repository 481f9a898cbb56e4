/*
 * Converts each inbound TStarData into a new RPTuple carrying the same terminal ID, time, command
 * ID, command serial number and message body. It then passes the tuple to the next inbound
 * handler, and only logs errors raised here or upstream.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.process.RPTuple;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPTupleHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(RPTupleHandler.class);

    public RPTupleHandler() {
        super();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // A message of any other type throws ClassCastException here, which then reaches
        // exceptionCaught below.
        TStarData data = (TStarData) msg;

        RPTuple rpTuple = new RPTuple();
        rpTuple.setTerminalID(data.getTerminalID());
        rpTuple.setTime(data.getTime());
        rpTuple.setCmdID(data.getCmdID());
        rpTuple.setCmdSerialNo(data.getCmdSerialNo());
        rpTuple.setMsgBody(data.getMsgBody());

        ctx.fireChannelRead(rpTuple);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Logging without calling fireExceptionCaught stops the error here, and the channel stays
        // open.
        LOG.error("", cause);
    }
}
