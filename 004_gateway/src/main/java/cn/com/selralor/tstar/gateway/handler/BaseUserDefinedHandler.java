/*
 * Serves as the extension point for protocol-specific logic. Subclasses must implement
 * handleRecvMessage to turn a received ByteBuf into TStarData. Idle, command and logout hooks do
 * nothing by default, and login accepts everyone. ackHandle decides whether decoded data
 * acknowledges a command by looking its command ID up in the protocol manager's ack set. The final
 * ackUpdate then records that reply in the command-send table; GatewayHandler calls these two in
 * that order for every message.
 */
package cn.com.selralor.tstar.gateway.handler;

import cn.com.selralor.tstar.common.DynamicTableNames;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.entity.AckData;
import cn.com.selralor.tstar.gateway.entity.CommandData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户处理类，需要继承并实现方法
 */
public abstract class BaseUserDefinedHandler {

    private final static Logger LOG = LoggerFactory.getLogger(BaseUserDefinedHandler.class);

    /**
     * 用户需要实现根据自己的协议数据处理
     *
     * @param ctx .
     * @param buf .
     * @return .
     */
    public abstract TStarData handleRecvMessage(ChannelHandlerContext ctx, ByteBuf buf);

    /**
     * 实现终端读超时时候处理
     *
     * @param ctx .
     */
    public void readIdleHandle(ChannelHandlerContext ctx) {
    }

    /**
     * 实现终端写超时时候处理
     *
     * @param ctx .
     */
    public void writeIdleHandle(ChannelHandlerContext ctx) {
    }

    /**
     * 实现终端读写都超时时候处理
     *
     * @param ctx .
     */
    public void allIdleHandle(ChannelHandlerContext ctx) {
    }

    /**
     * 下发命令被调用时,需要自己实现如何下发
     *
     * @param ctx  .
     * @param data .
     */
    public void commandReceived(ChannelHandlerContext ctx, CommandData data) {
    }

    /**
     * 终端登录需要自己实现
     *
     * @param ctx  .
     * @param data .
     * @return .
     */
    public boolean login(ChannelHandlerContext ctx, TStarData data) {
        // The default accepts every login.
        return true;
    }

    /**
     * 终端登出需要自己实现
     *
     * @param terminalId .
     */
    public void logout(String terminalId) {
    }

    /**
     * 终端上传的数据为应答命令时生成应答数据
     *
     * @param data .
     */
    public AckData ackHandle(ChannelHandlerContext ctx, TStarData data) {
        // The ack command set is global to the protocol manager. A null set or null data makes
        // this return null, which means "not an ack".
        Set<Integer> ackCmds = Gateway.protocolManager.getAckCmds();

        if (ackCmds == null || data == null) {
            return null;
        }

        if (ackCmds.contains(data.getCmdID())) {
            // The reply's own command ID and serial are used as the IDs of the command it answers.
            // For example, data with cmdID 5 and serial 12 yields ackCmdId 5 and ackSerialNo 12,
            // so the matching row must have cmd_id 5 and cmd_serial 12. Override this method to
            // map them differently.
            return new AckData(data, data.getCmdID(), data.getCmdSerialNo());
        }
        
        return null;
    }

    /**
     * 返回的应答数据更新到命令下发表
     *
     * @param data .
     */
    public final boolean ackUpdate(AckData data) {
        // The table name is computed from the current time, not from the data's own time, so the
        // reply is matched only against the table that name resolves to now.
        String tableName = DynamicTableNames.getCommandSendTableName(System.currentTimeMillis());
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Marks the command as answered by setting cmd_status to 0 and storing the reply time
            // and content. The row is matched on terminal, command ID, serial and terminal type.
            // The table name is inserted as text, and every value is bound as a parameter.
            sb.append("UPDATE ").append(tableName).append(" SET cmd_status=0, reply_time=?, reply_content=? where ")
                    .append(" terminal_id=?")
                    .append(" AND cmd_id=?")
                    .append(" AND cmd_serial=?")
                    .append(" AND terminal_type=?");
            connection = TStarDBManager.getInstance().getConnection();
            preparedStatement = connection.prepareStatement(sb.toString());
            preparedStatement.setLong(1, System.currentTimeMillis());
            // The binary reply body is stored as Base64 text.
            preparedStatement.setString(2, Base64.encodeBase64String(data.getMsgBody()));
            preparedStatement.setString(3, data.getTerminalID());
            preparedStatement.setInt(4, data.getAckCmdId());
            preparedStatement.setInt(5, data.getAckSerialNo());
            // The terminal type is bound as a string.
            preparedStatement.setString(6, String.valueOf(Gateway.terminalType));
            int result = preparedStatement.executeUpdate();
            // Succeeds only when exactly one row matched. No match, or several matching rows,
            // returns false.
            return result == 1;
        } catch (SQLException e) {
            LOG.error("Update ack table error.", e);
            return false;
        } finally {
            // Runs on every path, so the statement and connection are closed after success and
            // after an SQL error alike.
            DBUtil.close(preparedStatement, connection);
        }
    }
}
