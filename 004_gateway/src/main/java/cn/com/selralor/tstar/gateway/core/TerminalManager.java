/*
 * Keeps the in-memory set of connected terminals, keyed by terminal ID. For each incoming message
 * it decides whether the terminal is registered in the database and runs the login sequence when
 * needed. terminalHandle is the per-message entry point. Login stamps the gateway address into
 * t_terminal, writes message counters to the Redis hash TI:<type>-<id>, then reads and deletes the
 * Redis list TC:<type>-<id> and writes each queued command to the terminal's channel. A
 * single-thread scheduler evicts terminals whose last data is older than the idle limit; for
 * registered ones it saves their counters and calls the user handler's logout. userHandler is
 * dereferenced without a null check whenever a registered terminal logs in or is logged out, so it
 * must be set before that happens.
 */
package cn.com.selralor.tstar.gateway.core;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.common.utils.JedisUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.common.GatewayConstants;
import cn.com.selralor.tstar.gateway.entity.Terminal;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * 终端连接、注册、状态变迁等管理功能，主要为控制每个连接处理流程。
 */
public class TerminalManager {
    private static Logger logger = LoggerFactory.getLogger(TerminalManager.class);

    // 保存当前连接的终端对象
    private static ConcurrentMap<String, Terminal> terminals = new ConcurrentHashMap<String, Terminal>();

    /**
     * 获取存储当前连接终端的集合
     *
     * @return
     */
    public static ConcurrentMap<String, Terminal> getTerminals() {
        // Returns the live shared map itself, so callers see and can change the same entries that
        // terminalHandle and the maintainer use.
        return terminals;
    }

    // 定时清理空闲终端的线程池
    private static ScheduledExecutorService terminalMaintainer = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "TerminalMaintainer");
        }
    });

    /**
     * 自定义验证类
     */
    private static BaseUserDefinedHandler userHandler;

    /**
     * 自定义验证类设置函数
     *
     * @param userHandler
     */
    public static void setUserDefinedHandler(BaseUserDefinedHandler userHandler) {
        TerminalManager.userHandler = userHandler;
    }

    static {
        // Runs when the class is first initialised: the first sweep comes after 1 second and later
        // sweeps every 60 seconds, all on the single TerminalMaintainer thread.
        terminalMaintainer.scheduleAtFixedRate(new TerminalMaintainer(), 1, 60, TimeUnit.SECONDS);
    }

    /**
     * 对终端数据处理
     * 查询终端注册状态，并登录或更新终端与网关连接等信息
     *
     * @param ctx
     * @param data
     * @return
     */
    public static boolean terminalHandle(ChannelHandlerContext ctx, TStarData data) {
        // Follows one of three paths: a known but unregistered terminal, a known registered
        // terminal, or a new terminal. The return value is the registration state after this
        // message.
        String terminalID = data.getTerminalID();
        long dataTime = data.getTime();

        boolean registered = false;

        Terminal terminal = terminals.get(terminalID);
        if (terminal != null) {
            // The data time is refreshed on every message, whatever the registration state, and it
            // is the value the idle sweep measures against.
            terminal.setDataTime(dataTime);

            if (!terminal.isRegistered()) {
                // An unregistered terminal is looked up in the database at most once per 300000 ms
                // of its own data time. For example, if the last check was at time T, a message at
                // T+299999 is skipped and returns false, while one at T+300000 triggers a new
                // lookup.
                if (dataTime - terminal.getRegisterStateSelectTime() >= 5 * 60 * 1000) {
                    registered = selectTerminalRegisterState(terminalID);

                    terminal.setRegistered(registered);
                    terminal.setRegisterStateSelectTime(dataTime);
                    terminal.setChannel(ctx.channel());

                    if (registered) {
                        // If the user handler rejects the login, the channel is closed but the
                        // terminal stays in the map marked as registered.
                        if (userHandler.login(ctx, data)) {
                            login(terminal, data);
                        } else {
                            logger.warn("UserDefinedHandler: terminal:{} login failed, disconnect", terminalID);
                            ctx.channel().close();
                        }
                    }
                }
            } else {
                registered = true;

                String preAddress = null;
                String currAddress = null;

                // The previous address must be read from the old channel or stored UDP address
                // before setChannel below replaces the channel. For UDP the current address comes
                // from the UDP_CLIENT_ADDRESS channel attribute instead of remoteAddress().
                if (!"UDP".equals(Gateway.protocolManager.getCommType())) {
                    SocketAddress address = terminal.getChannel().remoteAddress();
                    preAddress = (address == null ? null : address.toString());
                    currAddress = ctx.channel().remoteAddress().toString();
                } else {
                    preAddress = (terminal.getUdpAddress() == null ? null : terminal.getUdpAddress().toString());
                    currAddress = ctx.channel().attr(GatewayConstants.UDP_CLIENT_ADDRESS).get().toString();
                }

                terminal.setChannel(ctx.channel());
                // A new or changed peer address counts as a reconnect and repeats the whole login.
                // The same address only adds one message and the body length to the counters;
                // login does its own counting.
                if (currAddress != null && (preAddress == null || !currAddress.equals(preAddress))) {
                    if (userHandler.login(ctx, data)) {
                        login(terminal, data);
                    } else {
                        logger.warn("UserDefinedHandler: terminal:{} login failed, disconnect", terminalID);
                        ctx.channel().close();
                    }
                } else if (currAddress != null) {
                    terminal.recvMsgsIncrement();
                    terminal.recvFlowsIncrement(data.getMsgBody().length);
                }
            }
        } else {
            // A new terminal is put into the map even when it is not registered, so unregistered
            // terminals are also timed out by the maintainer and rechecked on the 5-minute rule.
            terminal = new Terminal(terminalID);

            registered = selectTerminalRegisterState(terminalID);
            terminal.setRegistered(registered);
            terminal.setRegisterStateSelectTime(dataTime);
            terminal.setDataTime(dataTime);
            terminal.setChannel(ctx.channel());

            terminals.put(terminalID, terminal);

            if (registered) {
                if (userHandler.login(ctx, data)) {
                    login(terminal, data);
                } else {
                    logger.warn("UserDefinedHandler: terminal:{} login failed, disconnect", terminalID);
                    ctx.channel().close();
                }
            }
        }

        return registered;
    }

    /**
     * The terminal ID is bound as a parameter, while the type name is appended from
     * Gateway.terminalType. A SQLException returns false, the same as no matching row.
     */
    private static boolean selectTerminalRegisterState(String terminalID) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 1 FROM ").append("t_terminal")
                .append(" WHERE terminal_id=?")
                .append(" AND terminal_type_id in (SELECT ttype_id FROM ")
                .append("t_terminaltype")
                .append(" WHERE ttype_name='").append(Gateway.terminalType).append("')");

        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.prepareStatement(sql.toString());
            stat.setString(1, terminalID);
            rs = stat.executeQuery();

            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            logger.error("Query Terminal Register State Error.", e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(rs, stat, conn);
        }

        return false;
    }

    /**
     * 终端与网关连接建立后，登录处理，主要包括以下几个方面
     * 1、更新终端登录网关地址、时间等信息
     * 2、向Redis写入该次终端登录网关的消息统计和时间信息
     * 3、从Redis中获取并删除该终端的离线命令，向终端下发
     *
     * @param terminal
     * @param tstarData
     */
    private static void login(Terminal terminal, TStarData tstarData) {
        // Counts the message that triggered the login and snapshots the count and current time as
        // the starting point for later throughput statistics.
        terminal.setStartTime(tstarData.getTime());
        terminal.recvMsgsIncrement();
        terminal.recvFlowsIncrement(tstarData.getMsgBody().length);
        terminal.setLastStatRecvMsgs(terminal.getRecvMsgsCount());
        terminal.setLastStatRecvTimes(System.currentTimeMillis());

        long time = terminal.getStartTime();

        // 更新终端登录网关信息
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("t_terminal")
                .append(" SET gw_address='").append(Gateway.gwAddress)
                .append("', gw_login_time='").append(time)
                .append("' where terminal_id=?")
                .append(" AND terminal_type_id in (SELECT ttype_id FROM ")
                .append("t_terminaltype")
                .append(" WHERE ttype_name='").append(Gateway.terminalType).append("')");

        Connection conn = null;
        PreparedStatement stat = null;

        String address = getTerminalRemoteAddress(terminal);
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.prepareStatement(sql.toString());
            stat.setString(1, terminal.getTerminalID());
            // Only an update of exactly one t_terminal row counts as success; zero rows means no
            // matching terminal of this type, and no Redis work is done.
            if (stat.executeUpdate() == 1) {
                // 向Redis写入该次终端与网关连接信息
                updateTerminalInfo(terminal, time + "", true);

                // Offline commands are fetched only when a remote address is known;
                // getTerminalRemoteAddress returns null when the terminal has no channel.
                if (address != null) {
                    logger.info("Terminal:{} from {} login succeed.", terminal.getTerminalID(), address);

                    // 通过Redis获取需要下发的离线命令
                    List<byte[]> cmds = getOfflineCmds(terminal);
                    sendOfflineCmds(cmds, terminal);
                } else {
                    logger.warn("Terminal:{} remoteAddress is null", terminal.getTerminalID());
                }
            } else {
                logger.info("Terminal:{} from {} login failed, cause of terminal validation failed!", terminal.getTerminalID(), address);
            }
        } catch (Exception e) {
            logger.error("", e);
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stat, conn);
        }
    }

    /**
     * 更新终端与网关连接过程中的数据信息
     * 1、如果是终端登录，则需要获取累计消息条数起始值
     * 2、保存累计消息条数及时间戳
     *
     * @param terminal
     * @param dateTime
     * @param isStart
     */
    public static void updateTerminalInfo(Terminal terminal, String dateTime, boolean isStart) {
        // When isStart is true, the starting count is parsed from the looked-up total_messages
        // value, and a null lookup becomes 0 through toString. The stored total is the starting
        // count plus the session count; for example, 100 plus 5 gives "105". The three HSETs are
        // sent in one pipeline, and any error is only logged.
        TStarRedisManager redisManager = TStarRedisManager.getInstance();
        Jedis jedis = null;

        try {
            jedis = redisManager.getJedis();

            String key = "TI:" + Gateway.terminalType + "-" + terminal.getTerminalID();
            if (isStart) {
                Long total = Long.parseLong(toString(jedis.hgetAll(key.getBytes()).get("total_messages".getBytes())));
                terminal.setBeforeRecvMsgsCount(total);
            }
            Pipeline pipeline = jedis.pipelined();
            pipeline.hset(key, "total_messages", terminal.getBeforeRecvMsgsCount() + terminal.getRecvMsgsCount() + "");
            pipeline.hset(key, "throughput_messages", "0");
            pipeline.hset(key, "end_time", dateTime);
            pipeline.sync();
        } catch (Exception e) {
            logger.error("updateTerminalInfo error.", e);
        } finally {
            JedisUtil.close(jedis);
        }
    }

    /**
     * 获取存储在Redis中的离线命令集合
     *
     * @param terminal
     * @return
     */
    private static List<byte[]> getOfflineCmds(Terminal terminal) {
        // Makes up to Gateway.redisReconnCnt attempts, and only retries after a JedisDataException
        // or JedisConnectionException. It returns null if every attempt fails, or if the count is
        // zero or less and no attempt is made.
        int reconnectCount = 0;
        Exception e = null;
        boolean isFailed = true;
        List<byte[]> result = null;

        TStarRedisManager redisManager = TStarRedisManager.getInstance();

        // todo:目前只是在异常的情况下进行重连，可以增加读取为空的情况

        while (isFailed && reconnectCount < Gateway.redisReconnCnt) {
            reconnectCount++;
            Jedis jedis = null;
            try {
                jedis = redisManager.getJedis();

                String key = "TC:" + Gateway.terminalType + "-" + terminal.getTerminalID();
                Pipeline pipeline = jedis.pipelined();
                // LRANGE 0 -1 reads the whole list, and DEL in the same pipeline removes it, so
                // queued commands are handed out once.
                Response<List<byte[]>> resCmds = pipeline.lrange(key.getBytes(), 0, -1);
                pipeline.del(key.getBytes());
                pipeline.sync();

                result = resCmds.get();

                isFailed = false;
            } catch (JedisDataException jde) {
                e = jde;
                logger.warn("Master/Slave switch has not been finished.Try {}times reconnection.", reconnectCount, jde.getMessage());
            } catch (JedisConnectionException jce) {
                e = jce;
                logger.warn("jedis socket disconnect.Try {}times reconnection.", reconnectCount, jce.getMessage());
            } finally {
                JedisUtil.close(jedis);
            }

            if (e != null) {
                try {
                    // Waits 10 seconds after each failed attempt, including the last one. Clearing
                    // e afterwards keeps a later successful attempt from sleeping again.
                    TimeUnit.SECONDS.sleep(10);
                    e = null;
                } catch (Exception ex) {
                    logger.error("sleep error.", ex);
                }
            }
        }

        if (isFailed) {
            logger.info("getOfflineCmds failed.{}", terminal.getTerminalID());
        }
        return result;
    }

    /**
     * 向终端下发缓存在Redis中的命令
     *
     * @param cmds
     * @param terminal
     */
    private static void sendOfflineCmds(List<byte[]> cmds, Terminal terminal) {
        // A null list, as returned after failed Redis reads, sends nothing; an empty list simply
        // runs the loop zero times.
        if (cmds == null) {
            return;
        }
        TStarData data = new TStarData();
        for (byte[] cmd : cmds) {
            data.setMsgBody(cmd);
            data.setTime(System.currentTimeMillis());
            terminal.getChannel().writeAndFlush(data);

            if (logger.isDebugEnabled()) {
                logger.debug("send offline cmd to terminal:{}, cmd:{}", terminal.getTerminalID(), Arrays.toString(cmd));
            }
        }
    }

    /**
     * 终端与网关断开连接后，对终端登出处理
     *
     * @param terminal
     */
    public static void logout(Terminal terminal) {
        // Does not remove the terminal from the map; the idle sweep removes it before calling
        // this.
        logger.info("Terminal:{} logout.", terminal.getTerminalID());

        userHandler.logout(terminal.getTerminalID());
    }

    /**
     * 获取终端远程地址，UDP时取通道上保存的客户端地址
     *
     * @param terminal
     * @return
     */
    private static String getTerminalRemoteAddress(Terminal terminal) {
        String address = null;
        if (terminal.getChannel() == null) {
            return null;
        }
        // Uses the same TCP/UDP split as terminalHandle, so for UDP the address is the client
        // address stored on the channel attribute.
        if (!"UDP".equals(Gateway.protocolManager.getCommType())) {
            address = terminal.getChannel().remoteAddress().toString();
        } else {
            address = terminal.getChannel().attr(GatewayConstants.UDP_CLIENT_ADDRESS).get().toString();
        }
        return address;
    }

    /**
     * 终端定时器，检查当前终端状态，如果长时间没有上发数据，则移除该终端并做登出处理
     *
     */
    private static class TerminalMaintainer implements Runnable {
        private static Logger logger = LoggerFactory.getLogger(TerminalMaintainer.class);

        @Override
        public void run() {
            // A terminal is evicted when the time since its last data exceeds Gateway.terminalIdle
            // seconds; with a setting of 300, that means more than 300000 ms.
            long currentTime = System.currentTimeMillis();

            Iterator<Map.Entry<String, Terminal>> it = terminals.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Terminal> en = it.next();
                Terminal t = en.getValue();
                if (currentTime - t.getDataTime() > Gateway.terminalIdle * 1000) {
                    // Removing through the ConcurrentHashMap iterator is allowed while other
                    // threads keep updating the map. Unregistered terminals are dropped without
                    // any Redis update or logout.
                    it.remove();
                    if (t.isRegistered()) {
                        // The last data time, not the sweep time, is recorded as the session's
                        // end_time.
                        updateTerminalInfo(t, t.getDataTime() + "", false);
                        logout(t);
                    }
                }
            }
        }
    }

    /**
     * Decodes bytes as UTF-8 for parsing the counter; null input or a decoding exception yields
     * "0" so Long.parseLong gets a number.
     */
    public static String toString(byte[] b) {
        try {
            if (b == null) return "0";
            return new String(b, 0, b.length, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "0";
    }
}
