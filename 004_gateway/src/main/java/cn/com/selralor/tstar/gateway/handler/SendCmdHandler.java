/*
 * Delivers a command arriving on this pipeline to the terminal named by its terminal ID, and
 * records each step as a numeric status in the command table for the current time. The terminal is
 * looked up in the shared TerminalManager map. Status 1 is written first, and status 2 follows
 * once the command is handed to an active channel. When the terminal is absent, its channel is
 * inactive or the handoff throws, the command is either appended to a per-terminal Redis list and
 * marked 4 (if it asks to be kept for offline delivery) or marked 3. After a successful handoff
 * the user-defined handler is told.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.DynamicTableNames;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.common.utils.DataConverter;
import cn.com.selralor.tstar.common.utils.JedisUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.common.GatewayConstants;
import cn.com.selralor.tstar.gateway.core.TerminalManager;
import cn.com.selralor.tstar.gateway.entity.CommandData;
import cn.com.selralor.tstar.gateway.entity.Terminal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class SendCmdHandler extends ChannelInboundHandlerAdapter {
    private static Logger logger = LoggerFactory.getLogger(SendCmdHandler.class);
    /**
     * Callback given each command after it has been handed to an online terminal's channel; it
     * receives this pipeline's context, not the terminal's.
     */
    private BaseUserDefinedHandler userDefineHandler;

    public SendCmdHandler(BaseUserDefinedHandler userDefinedHandler) {
        this.userDefineHandler = userDefinedHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        CommandData cmdData = (CommandData) msg;

        if (logger.isDebugEnabled()) {
            logger.debug("Receive cmd:{}", msg);
        }

        ConcurrentMap<String, Terminal> terminals = TerminalManager.getTerminals();
        // A missing entry is treated the same as an offline terminal below.
        Terminal terminal = terminals.get(cmdData.getTerminalID());

        // Status 1 is written before any delivery attempt, so every command read here gets at
        // least this update, whatever happens next.
        updateCmdState(cmdData, 1);

        if (terminal != null) {
            try {
                Channel channel = terminal.getChannel();

                if (channel != null && channel.isActive()) {
                    if (terminal.getUdpAddress() != null) {
                        // UDP各终端共用一个通道：在通道线程里先指向该终端的地址再写
                        channel.eventLoop().execute(() -> {
                            channel.attr(GatewayConstants.UDP_CLIENT_ADDRESS).set(terminal.getUdpAddress());
                            channel.writeAndFlush(cmdData);
                        });
                    } else {
                        channel.writeAndFlush(cmdData);
                    }
                    logger.debug("Terminal:{} is online, send cmd.", terminal.getTerminalID());

                    // Status 2 is set once the write is queued; the write future is not awaited,
                    // so a later write failure does not change this status.
                    updateCmdState(cmdData, 2);
                    try {
                        userDefineHandler.commandReceived(ctx, cmdData);
                    } catch (Exception e) {
                        // 命令已下发，回调出错不再按未发送处理
                        logger.warn("Terminal:{} commandReceived error.", terminal.getTerminalID(), e);
                    }
                } else {
                    logger.warn("Terminal:{} channel not active.", terminal.getTerminalID());

                    if (cmdData.getNeedSendOffline()) {
                        saveCmd2Redis(cmdData);
                        updateCmdState(cmdData, 4);
                    } else {
                        updateCmdState(cmdData, 3);
                    }
                }
            } catch (Exception e) {
                // Any exception from the channel handoff falls back to the same choice used for an
                // absent terminal: keep the command in Redis with status 4, or mark it 3.
                logger.warn("Send cmd to Terminal:{} error, {}", terminal.getTerminalID(), e);

                if (cmdData.getNeedSendOffline()) {
                    saveCmd2Redis(cmdData);
                    logger.debug("Send cmd error, save cmd to redis.", cmdData.getTerminalID());
                    updateCmdState(cmdData, 4);
                } else {
                    updateCmdState(cmdData, 3);
                }
            }

        } else {
            if (cmdData.getNeedSendOffline()) {
                saveCmd2Redis(cmdData);
                logger.debug("Terminal:{} is offline, save cmd to redis.", cmdData.getTerminalID());
                updateCmdState(cmdData, 4);
            } else {
                updateCmdState(cmdData, 3);
            }
        }
    }

    private void updateCmdState(CommandData cmdData, int state) {
        // The table name is derived from the current clock, not from the command itself; if no
        // matching row is in that table, the update changes zero rows and only a debug line is
        // written.
        String table = DynamicTableNames.getCommandSendTableName(System.currentTimeMillis());

        StringBuilder sql = new StringBuilder(256);

        sql.append("UPDATE ").append(table).append(" SET cmd_status=? ")
                .append("WHERE terminal_id=? AND cmd_id=? and cmd_serial=?");

        Connection conn = null;
        PreparedStatement pstat = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            pstat = conn.prepareStatement(sql.toString());
            pstat.setInt(1, state);
            pstat.setString(2, cmdData.getTerminalID());
            pstat.setInt(3, cmdData.getCmdID());
            pstat.setInt(4, cmdData.getCmdSerialNo());

            int result = pstat.executeUpdate();

            if (result == 1) {
                logger.debug("Update cmd table:{} success, terminal:{}, state:{}, cmd:{}, serial:{}",
                        table, cmdData.getTerminalID(),
                        state, cmdData.getCmdID(), cmdData.getCmdSerialNo());
            } else {
                logger.debug("Update cmd table:{} failed, terminal:{}, state:{}, cmd:{}, serial:{}",
                        table, cmdData.getTerminalID(),
                        state, cmdData.getCmdID(), cmdData.getCmdSerialNo());
            }

        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so a failed status write never interrupts
            // delivery.
            logger.warn("Update cmd table error", e);
        } finally {
            DBUtil.close(pstat, conn);
        }
    }

    private void saveCmd2Redis(CommandData data) {
        // Commands are queued per terminal type and ID; for terminal type "A" and ID "1001" the
        // key is "TC:A-1001", and rpush appends the raw message body, so queued commands keep
        // their arrival order.
        String key = "TC:" + Gateway.terminalType + "-" + data.getTerminalID();

        int reconnectCount = 0;
        Exception e = null;
        TStarRedisManager redisManager = TStarRedisManager.getInstance();

        boolean isFailed = true;

        // Makes up to Gateway.redisReconnCnt attempts; if that count is zero or less, no attempt
        // is made and the failure is logged below. Exceptions other than the two Jedis types
        // caught here leave the method.
        while (isFailed && reconnectCount < Gateway.redisReconnCnt) {
            reconnectCount += 1;
            Jedis jedis = null;

            try {
                jedis = redisManager.getJedis();
                jedis.rpush(key.getBytes(), data.getMsgBody());
                isFailed = false;
            } catch (JedisDataException jde) {
                // 获取的jedis是从节点时,将抛出此异常
                e = jde;
                logger.warn("Master/Slave switch has not been finished." +
                        "Try {}times reconnection.", reconnectCount, jde.getMessage());
            } catch (JedisConnectionException jce) {
                // 当主从转换时,如果使用主节点的连接将抛出此异常
                // 此时,需要重新连接Sentinel.
                e = jce;
                logger.warn("jedis socket disconnect." +
                        "Try {}times reconnection.", reconnectCount, jce.getMessage());
            } finally {
                // The connection is released on success and failure alike, so each retry takes a
                // fresh one from the manager.
                JedisUtil.close(jedis);
            }

            if (e != null) {
                // 等待主从切换完成才进行重连
                try {
                    // Every failed attempt sleeps 10 seconds on the calling thread, including the
                    // last one; with a count of 3 and Redis down, the caller waits about 30
                    // seconds before giving up.
                    TimeUnit.SECONDS.sleep(10);
                    e = null;
                } catch (Exception ex) {
                    logger.error("sleep error.", ex);
                }
            }
        }

        if (isFailed) {
            // Once all attempts fail, the command is dropped; only its terminal ID and hex body
            // are logged.
            logger.info("saveCmd2Redis failed.{},{}", data.getTerminalID(), DataConverter.bytes2Hex(data.getMsgBody()));
        }
    }
}
