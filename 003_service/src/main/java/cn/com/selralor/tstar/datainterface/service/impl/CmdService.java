/*
 * Sends control commands to terminals through their gateway and lets callers poll the outcome
 * later. cmdSend checks the terminal in t_terminal and reads its gateway address. It then records
 * the command in a send table whose name is derived from the send time, frames the command bytes
 * and writes them over a new socket. The check id it returns packs the row id, terminal type and
 * send time, which cmdCheck splits to find the same table and row. Table lookup, creation and
 * insertion branch on MySQL or Oracle, and Oracle row ids come from a sequence tied to each table.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.DynamicTableNames;
import cn.com.selralor.tstar.common.GlobalConstants;
import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.datainterface.service.common.DatabaseProductNames;
import cn.com.selralor.tstar.datainterface.service.common.ErrorCode;
import cn.com.selralor.tstar.datainterface.service.entity.CmdCheckResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdService extends BaseService{
    private static final Logger LOG = LoggerFactory.getLogger(CmdService.class);
    /**
     * Joins the three parts of the check id built in cmdSend; cmdCheck splits on the same string
     * to take them apart again.
     */
    public static final String CMDCHECKID_SEPARATOR = "@";
    /**
     * First byte of every frame built by packCmd; CMD_TAIL is always its last byte.
     */
    public static final byte CMD_HEAD = 0x63;// cmd command head
    public static final byte CMD_TAIL = 0x64;// cmd command tail
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static CmdService instance = new CmdService();
    private CmdService(){}
    public static CmdService getInstance(){
        return instance;
    }
    
    /**
     * Expected failures (unknown terminal, no gateway address, no row id) come back as a builder
     * with success=false, while database and socket errors propagate. The row is written before
     * the socket opens, so it exists even when the send itself fails.
     */
    public CmdSendResult.Builder cmdSend(String terminalType, String terminalID, int cmdID, int cmdSerial, byte[] cmdBody, CmdSendType cmdSendType) throws SQLException, IOException {
        CmdSendResult.Builder builder = new CmdSendResult.Builder();
        // Step 1: 终端是否存在
        boolean isTerminalExist = isExistTerminal(terminalID, terminalType);
        if(!isTerminalExist){//非法终端ID
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_NOTEXISTED_TERMINAL);
            return builder;
        }
        // Step 2: 查询网关地址
        String address = getGWAddressFromDB(terminalID, terminalType);
        if (address == null){//GW地址未找到
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_TERMINAL_OFFLINE);
            return builder;
        }
        // The stored address must look like ip:port, e.g. gw:9000 gives ip "gw" and port 9000; a
        // value with no colon throws ArrayIndexOutOfBoundsException and a non-numeric port throws
        // NumberFormatException.
        String[] strs = address.split(":");
        String ip = strs[0];
        int port = Integer.parseInt(strs[1]);
        Socket socket = null;
        OutputStream out = null;
        try {
            // The recorded ip:port carries the stored gateway port, not the port + 1 that the
            // socket below connects to.
            String gwIpPort = ip + ":" + port;
            // Step 3: 记录信令发送表：可以拿到id号，用于识别当前信令
            long sendTime = System.currentTimeMillis();
            int seqId = insertCommandSend(terminalID, terminalType, cmdID, cmdSerial, cmdBody, gwIpPort,
                    cmdSendType.getValue(), sendTime);
            // -1 means the insert affected no row or no id could be read back; no socket has been
            // opened yet at this point.
            if(seqId == -1){//数据库写入错误
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_ILLEGAL_PARAM);
                return builder;
            }
            // Connects one port above the stored one, e.g. a stored port of 9000 means a
            // connection to 9001.
            socket = new Socket(ip, port+1);
            out = socket.getOutputStream();
            // Step 4: 打包信令
            byte[] dataBytes = packCmd(terminalID, cmdID, cmdSerial, cmdBody, cmdSendType.getValue()) ;
            // Step 5: 向网关发送控制信令
            out.write(dataBytes);
            out.flush();
            // Step 6: 响应
            builder.setSuccess(true);
            // 检查ID带上发送时间，查询时找到发送当期的分表
            builder.setCmdCheckId(seqId + CMDCHECKID_SEPARATOR + terminalType + CMDCHECKID_SEPARATOR + sendTime);
        } catch (IOException e) {
            LOG.error(e.getMessage(),e);
            // The exception is logged and reported, then rethrown, so the caller gets the failure
            // instead of a builder.
            WatchDog.reportException(e);
            throw e;
        } finally {
            // The stream is closed before the socket; close failures are only logged, so they
            // never replace the result or an exception from the try block.
            try {
                if(out != null)
                {out.close();}
            } catch (IOException e) {
                LOG.warn("close outputstream error!",e);
            }
            try {
                if(socket != null){socket.close();}
            } catch (IOException e){
                LOG.warn("close connection error!",e);
            }
        }
        return builder;
    }
    /**
     * Takes the check id built by cmdSend. An id with only two parts falls back to the current
     * time, which finds the row only if that time maps to the same table as the send time. A
     * missing row gives success=false with the not-existed code; a malformed id throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public CmdCheckResult.Builder cmdCheck(String cmdCheckId) throws SQLException {
        CmdCheckResult.Builder builder = new CmdCheckResult.Builder();
        String[] idParts = cmdCheckId.split(CMDCHECKID_SEPARATOR);
        int seqId = Integer.parseInt(idParts[0]);
        String terminalType = idParts[1];
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long currentTime = idParts.length > 2 ? Long.parseLong(idParts[2]) : System.currentTimeMillis();
        String tableName = DynamicTableNames.getCommandSendTableName(currentTime);
        // The table name is concatenated into the SQL because identifiers cannot be bound; id and
        // terminal type are bound as parameters.
        String sql = "select cmd_status,reply_content,reply_time from " +
                tableName + " where id=? and terminal_type=?";
        try {
            conn = TStarDBManager.getInstance().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, seqId);
            pstmt.setString(2, terminalType);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                builder.setSuccess(true);
                // cmd_status starts at 1 from the column default on insert; nothing in this class
                // changes it or fills the reply columns.
                byte cmdStatus = rs.getByte("cmd_status");
                // reply_content holds Base64 text, the same encoding used for cmd_content; the
                // reply body is set only when decoding gives a non-null array.
                byte[] cmdReplyBody = Base64.decodeBase64(rs.getString("reply_content"));
                // A NULL reply_time reads as 0 through getLong, so a command with no reply reports
                // a reply time of 0.
                long cmdReplyTime = rs.getLong("reply_time");
                if(cmdReplyBody != null){
                    builder.setCmdReplyBody(cmdReplyBody);
                }
                builder.setCmdStatus(cmdStatus);
                builder.setCmdReplyTime(cmdReplyTime);
            } else {//无此id记录
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_CMDCHECK_NOTEXISTED);
            }
        } finally {
            DBUtil.close(rs, pstmt, conn);
        }
        return builder;
    }
    // 判断是否是合法的终端ID
    private boolean isExistTerminal(String terminalID, String terminalType) throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Any count above zero, duplicates included, means the terminal exists; an empty result
        // leaves count at 0 and gives false.
        String sql = "select count(1) as CNT from t_terminal where terminal_id=?";
        int count = 0;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, terminalID);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt("CNT");
            }
        } finally {
            DBUtil.close(rs, pstmt, conn);
        }
        if (count > 0){
            return true;
        } else {
            return false;
        }
    }
    // 根据终端ID获取网关地址
    private String getGWAddressFromDB(String terminalID, String terminalType) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String address = null;
        // The first matching row's gw_address is used; null comes back both when no row matches
        // and when the column is NULL, and cmdSend treats either case as offline.
        String sql = "select gw_address from t_terminal where terminal_id=?";
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, terminalID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                address = rs.getString("gw_address");
            }
        } finally {
            DBUtil.close(rs, stmt, conn);
        }
        return address;
    }
    // 数据库操作：写入指令
    public int insertCommandSend(String terminalID, String terminalType, int cmdID, int cmdSerial,
            byte[] cmdContent, String gwIpPort, int cmdType, long currentTime) throws SQLException {
        Connection conn = null;
        ResultSet rs = null;
        boolean isTableExist = false;
        int seqId = -1;
        String tableName = DynamicTableNames.getCommandSendTableName(currentTime);
        try {
            conn = TStarDBManager.getInstance().getConnection();
            String databaseProduct = conn.getMetaData().getDatabaseProductName();
            if(DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)){
                DatabaseMetaData metaData = conn.getMetaData();
                // Looks the table up by exact name through JDBC metadata, limited to type TABLE;
                // any returned row means it exists.
                rs = metaData.getTables(null, null, tableName, new String[]{"TABLE"});
                if(rs.next()){
                    isTableExist = true;
                }
                DBUtil.close(rs); 
            } else if(DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)){
                // Oracle stores unquoted names in upper case, so the name is upper-cased before
                // matching user_tables, which lists only the current user's tables.
                String tempSql = "select ut.TABLE_NAME from user_tables ut where ut.TABLE_NAME='"
                        +tableName.toUpperCase()+"'";
                Statement statement = conn.createStatement();
                rs = statement.executeQuery(tempSql);
                if(rs.next()){
                    isTableExist = true;
                }
                DBUtil.close(rs);
                DBUtil.close(statement);
            } else{
                throw new SQLException("Not supported database product -> " + databaseProduct);
            }
            // A missing table triggers creation, which for Oracle also creates the sequence the
            // insert draws its id from.
            if(!isTableExist){
                createCmdSendTable(tableName, conn);
            }
            if(DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)){
                seqId = cmdInsert4MySQL(tableName, conn, terminalID, terminalType,
                        cmdID, cmdSerial, cmdContent, gwIpPort, cmdType, currentTime);
            } else if(DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)){
                seqId = cmdInsert4Oracle(tableName, conn, terminalID, terminalType,
                        cmdID, cmdSerial, cmdContent, gwIpPort, cmdType, currentTime);
            } else{
                throw new SQLException("Not supported database product -> " + databaseProduct);
            }
        } finally {
            // Only the connection is closed here; the statements used above are closed in their
            // branches or in the helpers.
            DBUtil.close(conn);
        }
        return seqId;
    }
    //创建表
    private void createCmdSendTable(String tableName, Connection conn) throws SQLException{
        // Dispatches on the product name read from the connection, the same check
        // insertCommandSend makes.
        String databaseProduct = conn.getMetaData().getDatabaseProductName();
        if(DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)){
            createCmdSendTable4MySQL(tableName, conn);
        } else if(DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)){
            createCmdSendTable4Oracle(tableName, conn);
        } else{
            throw new SQLException("Not supported database product -> " + databaseProduct);
        }
    }
    //MySQL创建表
    public void createCmdSendTable4MySQL(String tableName, Connection conn) throws SQLException {
        StringBuilder builder = new StringBuilder();
        // create table
        builder.append(" CREATE TABLE IF NOT EXISTS " + tableName + " (");
        builder.append("    id INT NOT NULL auto_increment,          ");
        builder.append("    terminal_id VARCHAR (60) NOT NULL,       ");
        builder.append("    terminal_type VARCHAR (60) NOT NULL,     ");
        builder.append("    cmd_id INT NOT NULL,                     ");
        builder.append("    cmd_serial INT NOT NULL,                 ");
        // Both content columns hold Base64 text, about four thirds of the raw size, so 3000
        // characters hold at most 2250 raw bytes.
        builder.append("    cmd_content VARCHAR (3000) NOT NULL,     ");
        builder.append("    gw_ip_port  VARCHAR (30),                ");
        builder.append("    send_time BIGINT NOT NULL,               ");
        builder.append("    cmd_type TINYINT NOT NULL,               ");
        // New rows start at status 1 through this default, since neither insert sets cmd_status.
        builder.append("    cmd_status TINYINT DEFAULT '1' NOT NULL, ");
        builder.append("    reply_content VARCHAR (3000),            ");
        builder.append("    reply_time BIGINT,                       ");
        builder.append("    PRIMARY KEY (id)                         ");
        builder.append(" ) ENGINE = INNODB DEFAULT CHARSET = utf8    ");
        Statement statement = null;
        try{
            statement = conn.createStatement();
            statement.executeUpdate(builder.toString());
        } catch (SQLException e) {
            throw e;
        } finally{
            DBUtil.close(statement);
        }
    }
    //Oracle创建表
    public void createCmdSendTable4Oracle(String tableName, Connection conn) throws SQLException{
        StringBuilder tableBuilder = new StringBuilder();
        // create table
        tableBuilder.append(" CREATE TABLE " + tableName + " (         ");
        tableBuilder.append("    id INT NOT NULL,                      ");
        tableBuilder.append("    terminal_id VARCHAR2 (60) NOT NULL,   ");
        tableBuilder.append("    terminal_type VARCHAR2 (60) NOT NULL, ");
        tableBuilder.append("    cmd_id INT NOT NULL,                  ");
        tableBuilder.append("    cmd_serial INT NOT NULL,              ");
        tableBuilder.append("    cmd_content VARCHAR2 (3000) NOT NULL, ");
        tableBuilder.append("    gw_ip_port  VARCHAR2 (30),            ");
        tableBuilder.append("    send_time number NOT NULL,            ");
        tableBuilder.append("    cmd_type INT NOT NULL,                ");
        tableBuilder.append("    cmd_status INT DEFAULT '1' NOT NULL,  ");
        tableBuilder.append("    reply_content VARCHAR2 (3000),        ");
        tableBuilder.append("    reply_time number,                    ");
        tableBuilder.append("    PRIMARY KEY (id)                      ");
        tableBuilder.append(" )                                        ");
        // The sequence is named seq_ plus the table name, e.g. table X gets seq_X;
        // cmdInsert4Oracle builds the same name, so the two must stay in step.
        String sequenceSql = "create sequence seq_" + tableName + " start with 1 increment by 1" ;
        Statement statement = null;
        try{
            statement = conn.createStatement();
            statement.executeUpdate(tableBuilder.toString());
            statement.executeUpdate(sequenceSql);
        } catch (SQLException e) {
            throw e;
        } finally{
            DBUtil.close(statement);
        }
    }
    // MySQL插入数据
    private int cmdInsert4MySQL(String tableName, Connection conn, String terminalID, String terminalType,
            int cmdID, int cmdSerial, byte[] cmdContent, String gwIpPort, int cmdType, long currentTime) throws SQLException{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder builder = new StringBuilder();
        builder.append(" INSERT INTO " + tableName + " (       ");
        builder.append("    terminal_id,                       ");
        builder.append("    terminal_type,                     ");
        builder.append("    cmd_id,                            ");
        builder.append("    cmd_serial,                        ");
        builder.append("    cmd_content,                       ");
        builder.append("    gw_ip_port,                        ");
        builder.append("    send_time,                         ");
        builder.append("    cmd_type                           ");
        builder.append(" )                                     ");
        builder.append(" VALUES                                ");
        builder.append("    (?,?,?,?,?,?,?,?)                  ");
        try {
            // RETURN_GENERATED_KEYS asks the driver for the auto_increment value, which is read
            // back below as the row id.
            pstmt = conn.prepareStatement(builder.toString(),Statement.RETURN_GENERATED_KEYS);
            pstmt.setString(1, terminalID);
            pstmt.setString(2, terminalType);
            pstmt.setInt(3, cmdID);
            pstmt.setInt(4, cmdSerial);
            // The raw command bytes are stored as Base64 text so they fit a VARCHAR column.
            pstmt.setString(5, Base64.encodeBase64String(cmdContent));
            pstmt.setString(6, gwIpPort);
            pstmt.setLong(7, currentTime);
            pstmt.setInt(8, cmdType);
            int count = pstmt.executeUpdate();
            // No affected row or no generated key both give -1, which cmdSend reports as an error.
            if (count <= 0) {
                return -1;
            }
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                return rs.getInt(1);
            } else{
                return -1;
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(pstmt);
        }
    }
    // Oracle插入数据
    @SuppressWarnings("resource")
    private int cmdInsert4Oracle(String tableName, Connection conn, String terminalID, String terminalType,
            int cmdID, int cmdSerial, byte[] cmdContent, String gwIpPort, int cmdType, long currentTime) throws SQLException{
        PreparedStatement pstmt = null;
        Statement stat = null;
        ResultSet rs = null;
        int id = 0;
        // The id is drawn from the table's sequence in a separate query before the insert and
        // bound as parameter 1.
        String seqSql = "select seq_" + tableName + ".nextval from dual";
        StringBuilder builder = new StringBuilder();
        builder.append("    INSERT INTO          ");
        builder.append(tableName);builder.append("(                        ");
        builder.append("        id,              ");
        builder.append("        terminal_id,     ");
        builder.append("        terminal_type,   ");
        builder.append("        cmd_id,          ");
        builder.append("        cmd_serial,      ");
        builder.append("        cmd_content,     ");
        builder.append("        gw_ip_port,      ");
        builder.append("        send_time,       ");
        builder.append("        cmd_type         ");
        builder.append("    )                    ");
        builder.append(" VALUES                  ");
        builder.append("    (?, ?, ?, ?, ?,        ");
        builder.append("      ?, ?, ?, ? )       ");
        try {
            stat = conn.createStatement();
            rs = stat.executeQuery(seqSql);
            if(rs.next()){
                id = rs.getInt("nextval");
            } else{
                return -1;
            }
            pstmt = conn.prepareStatement(builder.toString() );
            pstmt.setInt(1, id);
            pstmt.setString(2, terminalID);
            pstmt.setString(3, terminalType);
            pstmt.setInt(4, cmdID);
            pstmt.setInt(5, cmdSerial);
            pstmt.setString(6, Base64.encodeBase64String(cmdContent));
            pstmt.setString(7, gwIpPort);
            pstmt.setLong(8, currentTime);
            pstmt.setInt(9, cmdType);
            int count = pstmt.executeUpdate();
            // Returns the sequence value itself as the row id, since Oracle here has no
            // generated-key lookup.
            if (count <= 0) {
                return -1;
            } else {
                return id;
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(stat);
            DBUtil.close(pstmt);
        }
    }
    /**
     * Frame layout, big-endian as ByteBuffer writes it: head byte, 2-byte total length, 1-byte
     * terminal id length, id bytes, 4-byte cmdID, 4-byte cmdSerial, 1-byte cmdType, body, tail
     * byte.
     */
    private byte[] packCmd(String terminalID, int cmdID, int cmdSerial, byte[] cmdBody,
            int cmdType) {
        byte[] terminalIDBytes = terminalID.getBytes(GlobalConstants.GLOBAL_CHARSET);
        // 14 fixed bytes (head 1, length 2, id length 1, cmdID 4, serial 4, type 1, tail 1) plus
        // the id and body; e.g. a 2-byte id with a 3-byte body gives 19, which is both the buffer
        // size and the length field.
        short dataLength = (short) (5 + terminalIDBytes.length + 9 + cmdBody.length);
        ByteBuffer byteBuffer = ByteBuffer.allocate(dataLength);
        byteBuffer.put(CMD_HEAD);
        byteBuffer.putShort(dataLength);
        // The id length goes out as one byte, so it carries values up to 255.
        byteBuffer.put((byte)terminalIDBytes.length);
        byteBuffer.put(terminalIDBytes, 0, terminalIDBytes.length);
        byteBuffer.putInt(cmdID);
        byteBuffer.putInt(cmdSerial);
        // Only the low 8 bits of cmdType are sent.
        byteBuffer.put((byte)cmdType);
        byteBuffer.put(cmdBody,0,cmdBody.length);
        byteBuffer.put(CMD_TAIL);
        // The buffer is filled exactly to its allocated size, so the whole backing array is the
        // frame.
        return byteBuffer.array();
    }
}
