/*
 * Handles each data-interface request by checking its parameters, checking that the calling user
 * may act on the requested terminal type, and then handing the work to singleton services:
 * AuthService, TerminalService, DataQueryService, CmdService, RealTimeStatusService and
 * HBaseOperator. Most methods take the same three steps in order. A bad parameter gives a result
 * with success false and an illegal-parameter error code. A terminal type missing from curUser's
 * terminal-type list gives success false and an invalid-type code. Only then is the backend
 * called. A rejected request returns a built result rather than throwing, while a backend
 * exception is rethrown as ServerException carrying only its message. HBase table names are
 * qualified with a namespace that is read once from configuration.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.datainterface.service.InterfaceService;
import cn.com.selralor.tstar.datainterface.service.ServerException;
import cn.com.selralor.tstar.datainterface.service.common.ErrorCode;
import cn.com.selralor.tstar.datainterface.service.entity.AuthResult;
import cn.com.selralor.tstar.datainterface.service.entity.Cel;
import cn.com.selralor.tstar.datainterface.service.entity.CmdCheckResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendType;
import cn.com.selralor.tstar.datainterface.service.entity.CreateDataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.DataQuerier;
import cn.com.selralor.tstar.datainterface.service.entity.DataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalResult;
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalsResult;
import cn.com.selralor.tstar.datainterface.service.entity.ReadFromHBaseResult;
import cn.com.selralor.tstar.datainterface.service.entity.RealtimeStatusResult;
import cn.com.selralor.tstar.datainterface.service.entity.Result;
import cn.com.selralor.tstar.datainterface.service.entity.Terminal;
import cn.com.selralor.tstar.datainterface.service.entity.TerminalsRegisterResult;
import cn.com.selralor.tstar.datainterface.service.entity.UserInfo;
import cn.com.selralor.tstar.datainterface.service.entity.Write2HBaseResult;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceServiceImpl implements InterfaceService {

    private static final Logger LOG = LoggerFactory.getLogger(InterfaceServiceImpl.class);

    /**
     * Namespace joined to table names as "namespace:table"; "tstar" is the fallback when
     * configuration supplies no value.
     */
    private static String HBASE_NAMESPACE = "tstar";

    static {
        // Runs once when the class loads, so a later change to "hbase.namespace" is not picked up;
        // the current value is passed as the default for a missing key.
        HBASE_NAMESPACE = Configuration.getInstance().get("hbase.namespace", HBASE_NAMESPACE);
    }

    /**
     * Looks the API key up in AuthService's cache. An unknown key is not an error: it yields
     * success false with no error code and no user. Any lookup exception becomes a
     * ServerException.
     */
    @Override
    public AuthResult authenticate(String apiKey) throws ServerException {
        UserInfo userInfo = null;
        try {
            userInfo = AuthService.getInstance().getUserInfoFromCache(apiKey);
        } catch (Exception exp) {
            // Only the message is kept, so the original exception and its stack trace are not
            // attached to the ServerException.
            throw new ServerException(exp.getMessage());
        }

        AuthResult.Builder builder = new AuthResult.Builder();
        if (userInfo == null) {
            builder.setSuccess(false);
        } else {
            builder.setUserInfo(userInfo).setSuccess(true);
        }
        return builder.build();
    }

    /**
     * Registers a batch of terminals of one type. The whole batch is rejected before
     * TerminalService is called if the type is empty, the list is null or empty, or any terminal
     * has an empty id.
     */
    @Override
    public TerminalsRegisterResult terminalsRegister(UserInfo curUser, String terminalType, List<Terminal> terminals) throws ServerException {

        TerminalsRegisterResult.Builder builder = new TerminalsRegisterResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType) || terminals == null || terminals.size() == 0) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALREGISTER_ILLEGAL_PARAM);     //参数错误
            return builder.build();
        }

        // Every id is checked before anything is registered, so one bad entry (e.g. the third of
        // five) stops the call without registering the first two.
        for (int i = 0; i < terminals.size(); i++) {

            Terminal terminal = terminals.get(i);

            if (StringUtils.isEmpty(terminal.getId())) {
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALREGISTER_ILLEGAL_PARAM);     //参数错误
                return builder.build();
            }
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        // curUser and its terminal-type list must be non-null here; the type must match an entry
        // exactly, since List.contains uses equals.
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALREGISTER_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.处理数据
        List<String> exists = null;
        try {
            exists = TerminalService.getInstance().terminalRegister(terminalType, terminals);
            // A null return means success. Any non-null list, even an empty one, is reported as
            // failure with the existed-terminal code and handed back to the caller through
            // setExists.
            if (exists == null) {
                builder.setSuccess(true);
            } else {
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALREGISTER_EXISTED_TERMINAL);     //部分终端注册失败
                builder.setExists(exists);
            }
        } catch (Exception exp) {
            throw new ServerException(exp.getMessage());
        }
        return builder.build();
    }

    /**
     * Success depends only on TerminalService not throwing; this method checks no not-found case
     * of its own.
     */
    @Override
    public Result terminalUnregister(UserInfo curUser, String terminalType, String terminalID) throws ServerException {
        Result.Builder builder = new Result.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType) || StringUtils.isEmpty(terminalID)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALUNREGISTER_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_TERMINALUNREGISTER_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.处理数据
        try {
            TerminalService.getInstance().terminalUnRegister(terminalType, terminalID);
            builder.setSuccess(true);
        } catch (Exception exp) {
            throw new ServerException(exp.getMessage());
        }

        return builder.build();
    }

    /**
     * pageNo must be at least 1 and pageSize at least 1, so pageNo 0 or pageSize 0 returns the
     * illegal-parameter code. The terminal list from TerminalService is passed through unchanged.
     */
    @Override
    public QueryTerminalsResult queryTerminals(UserInfo curUser, String terminalType, int pageNo, int pageSize) throws ServerException {

        QueryTerminalsResult.Builder builder = new QueryTerminalsResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType) || pageNo <= 0 || pageSize < 1) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_QUERYTERMINALS_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_QUERYTERMINALS_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.获取数据
        List<Terminal> terminals = null;
        try {
            terminals = TerminalService.getInstance().queryTerminals(terminalType, pageNo, pageSize);
        } catch (Exception exp) {
            throw new ServerException(exp.getMessage());
        }

        builder.setSuccess(true);
        builder.setTerminals(terminals);
        return builder.build();
    }

    /**
     * Besides the usual parameter and permission checks, a null terminal from TerminalService is
     * turned into the not-existed-terminal error rather than a success with no data.
     */
    @Override
    public QueryTerminalResult queryTerminal(UserInfo curUser, String terminalType, String terminalID) throws ServerException {

        QueryTerminalResult.Builder builder = new QueryTerminalResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType) || StringUtils.isEmpty(terminalID)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_QUERYTERMINAL_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_QUERYTERMINAL_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.获取数据

        Terminal terminal = null;
        try {
            terminal = TerminalService.getInstance().queryTerminal(terminalType, terminalID);
        } catch (Exception exp) {
            throw new ServerException(exp.getMessage());
        }

        // Checked outside the try, so a missing terminal returns an error code instead of raising
        // ServerException.
        if (terminal == null) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_QUERYTERMINAL_NOTEXISTED_TERMINAL);     //无该终端的注册信息
            return builder.build();
        }

        builder.setSuccess(true);
        builder.setTerminal(terminal);
        return builder.build();
    }

    /**
     * 创建历史数据查询
     *
     * @param tableName   HBase表名，前面会加上命名空间
     * @param terminalID  终端ID
     * @param cmdID       命令ID
     * @param startTime   开始时间
     * @param endTime     结束时间
     */
    @Override
    public CreateDataQueryResult createDataQuery(UserInfo curUser, String tableName, String terminalID, Integer
            cmdID, long startTime, long endTime) throws ServerException {
        // The namespace is added only to a non-empty name, so the emptiness check below still
        // catches a blank table name. For example, "gps" becomes "tstar:gps" under the default
        // namespace. Unlike the terminal methods, this one performs no terminal-type permission
        // check, and cmdID is passed on as is, even when null.
        tableName = StringUtils.isEmpty(tableName) ? tableName : HBASE_NAMESPACE + ":" + tableName;
        CreateDataQueryResult.Builder builder = new CreateDataQueryResult.Builder();
        if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(terminalID)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CREATEDATAQUERY_ILLEGAL_PARAM);     //参数错误
            return builder.build();
        }

        try {
            // The local builder is replaced by the one DataQueryService returns, so success, error
            // code and query id all come from that service. Only IOException is wrapped; other
            // exceptions pass through unchanged.
            builder = DataQueryService.getInstance().createDataQuery(tableName, terminalID, cmdID, startTime,
                    endTime);
        } catch (IOException e) {
            throw new ServerException(e.getMessage());
        }

        return builder.build();
    }

    /**
     * Fetches the next batch of at most rows entries for an open query. rows must be at least 1;
     * queryId is not checked here and is left to DataQueryService.
     */
    @Override
    public DataQueryResult dataQuery(UserInfo curUser, long queryId, int rows) throws ServerException {
        DataQueryResult.Builder builder = new DataQueryResult.Builder();

        if (rows < 1) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_DATAQUERY_ILLEGAL_PARAM);     //错误的请求参数
            return builder.build();
        }

        try {
            builder = DataQueryService.getInstance().dataQuery(queryId, rows);
        } catch (IOException e) {
            throw new ServerException(e.getMessage());        //获取数据失败
        }
        return builder.build();
    }

    /**
     * queryId must be positive. DataQueryService's closeDataQuery returns the querier it closed,
     * and a null return is reported as the not-existed-querier error. No exception wrapping is
     * done here, so any exception from closeDataQuery reaches the caller as is.
     */
    @Override
    public Result closeDataQuery(UserInfo curUser, long queryId) throws ServerException {
        Result.Builder builder = new Result.Builder();

        if (queryId <= 0) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CLOSEDATAQUERY_ILLEGAL_PARAM);     //错误的请求参数
            return builder.build();
        }

        DataQuerier querier = DataQueryService.getInstance().closeDataQuery(queryId);
        if (querier == null) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CLOSEDATAQUERY_NOTEXISTED_QUERIER);     //查询队列不存在
        } else {
            builder.setSuccess(true);
        }
        return builder.build();
    }

    /**
     * cmdID and cmdSerial may be zero but not negative, and cmdBody needs at least one byte. The
     * order is parameter check, permission check, send-type mapping, then send.
     */
    @Override
    public CmdSendResult cmdSend(UserInfo curUser, String terminalType, String terminalID, int cmdID, int
            cmdSerial, byte[] cmdBody, int cmdType) throws ServerException {

        CmdSendResult.Builder builder = new CmdSendResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType)
                || StringUtils.isEmpty(terminalID)
                || cmdID < 0
                || cmdSerial < 0
                || cmdBody == null
                || cmdBody.length == 0) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.处理数据
        CmdSendType cmdSendType = CmdSendType.findByValue(cmdType);
        if (cmdSendType == null) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDSEND_INVALID_CMDTYPE);     //错误的命令发送方式
            return builder.build();
        }

        try {
            // CmdService builds the returned result, including any check id. Its SQLException or
            // IOException is wrapped; other exceptions propagate.
            builder = CmdService.getInstance().cmdSend(terminalType, terminalID, cmdID, cmdSerial, cmdBody,
                    cmdSendType);
        } catch (SQLException | IOException e) {
            throw new ServerException(e.getMessage());
        }

        return builder.build();
    }

    @Override
    public CmdCheckResult cmdCheck(UserInfo curUser, String cmdCheckId) throws ServerException {

        // A cmdCheckId needs at least two fields split by CmdService.CMDCHECKID_SEPARATOR. The
        // second field is the terminal type used for the permission check. Note that String.split
        // reads the separator as a regular expression.
        CmdCheckResult.Builder builder = new CmdCheckResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(cmdCheckId) || cmdCheckId.split(CmdService.CMDCHECKID_SEPARATOR).length < 2) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDCHECK_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }
        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();

        // Index 1 is the terminal type. For fields [x, T1, y] the user must hold T1. The length
        // check above guarantees this index exists.
        if (!terminalTypeList.contains(cmdCheckId.split(CmdService.CMDCHECKID_SEPARATOR)[1])) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_CMDCHECK_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }

        //3.处理数据
        try {
            // Only SQLException is wrapped; CmdService builds the rest of the result.
            builder = CmdService.getInstance().cmdCheck(cmdCheckId);
        } catch (SQLException e) {
            throw new ServerException(e.getMessage());
        }

        return builder.build();
    }

    /**
     * Reads the latest status map of one terminal after the usual parameter and permission checks.
     */
    @Override
    public RealtimeStatusResult realTimeStatus(UserInfo curUser, String terminalType, String terminalID) throws
            ServerException {

        RealtimeStatusResult.Builder builder = new RealtimeStatusResult.Builder();

        //1.判断请求是否合法
        if (StringUtils.isEmpty(terminalType) || StringUtils.isEmpty(terminalID)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_REALTIMESTATUS_ILLEGAL_PARAM);      //参数错误
            return builder.build();
        }

        //2.判断当前用户对于终端类型的操作权限
        List<String> terminalTypeList = curUser.getTerminalTypeList();
        if (!terminalTypeList.contains(terminalType)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_REALTIMESTATUS_INVALID_TERMINALTYPE);     //没有对该类型的操作权限
            return builder.build();
        }


        //3.处理数据
        Map<String, String> statusData = null;
        try {
            statusData = RealTimeStatusService.getInstance().realTimeStatus(terminalType, terminalID);
            // A null map and an empty map are both reported as no real-time status, so a success
            // always carries at least one entry.
            if (statusData == null || statusData.size() == 0) {
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_REALTIMESTATUS_NOTEXISTED_REALTIMESTATUS); //没有实时状态数据
            } else {
                builder.setSuccess(true);
                builder.setStatusData(statusData);
            }
        } catch (Exception e) {
            // Logged here before wrapping because the ServerException keeps only the message.
            LOG.error(e.getMessage());
            throw new ServerException(e.getMessage());
        }
        return builder.build();
    }

    /**
     * Writes one value under rowKey and qualifier into a namespaced HBase table. The value must
     * have at least one byte.
     */
    @Override
    public Write2HBaseResult write2HBase(UserInfo curUser, String tableName, String rowKey, String qualifier, byte[]
            value) throws ServerException {
        // Applied to every name. For example, "t1" becomes "tstar:t1" under the default namespace.
        tableName = HBASE_NAMESPACE + ":" + tableName;
        Write2HBaseResult.Builder builder = new Write2HBaseResult.Builder();

        if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(rowKey)
                || StringUtils.isEmpty(qualifier) || value == null || value.length == 0) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_WRITE2HBASE_ILLEGAL_PARAM);
            return builder.build();
        }

        try {
            // The table's existence is checked first, so a missing table yields the
            // not-existed-table code instead of an exception from put.
            if (!HBaseOperator.getInstance().isExistHBaseTable(tableName)) {
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_WRITE2HBASE_NOTEXISTED_TABLE);
                return builder.build();
            }
            // A write failure is logged and rethrown as ServerException; success is set only after
            // put returns.
            HBaseOperator.getInstance().put(tableName, rowKey, qualifier, value);
            builder.setSuccess(true);
        } catch (Exception exp) {
            LOG.error(exp.getMessage());
            throw new ServerException(exp.getMessage());
        }
        return builder.build();
    }

    /**
     * Reads the cell stored under rowKey from a namespaced table and returns its qualifier and
     * value.
     */
    @Override
    public ReadFromHBaseResult readFromHBase(UserInfo curUser, String tableName, String rowKey) throws ServerException {
        // The namespace is joined the same way as in write2HBase, so a name written through one
        // method reads back through the other.
        tableName = HBASE_NAMESPACE + ":" + tableName;
        ReadFromHBaseResult.Builder builder = new ReadFromHBaseResult.Builder();

        if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(rowKey)) {
            builder.setSuccess(false);
            builder.setErrorCode(ErrorCode.ERRORCODE_READFROMHBASE_ILLEGAL_PARAM);
            return builder.build();
        }

        try {
            // The existence check mirrors write2HBase and returns the not-existed-table code for
            // an unknown table.
            if (!HBaseOperator.getInstance().isExistHBaseTable(tableName)) {
                builder.setSuccess(false);
                builder.setErrorCode(ErrorCode.ERRORCODE_READFROMHBASE_NOTEXISTED_TABLE);
                return builder.build();
            }
            // Both the qualifier and the value come from the single Cel that HBaseOperator's get
            // returns.
            Cel cell = HBaseOperator.getInstance().get(tableName, rowKey);
            builder.setSuccess(true);
            builder.setQualifier(cell.getQualifier());
            builder.setValue(cell.getValue());
        } catch (Exception exp) {
            LOG.error(exp.getMessage());
            throw new ServerException(exp.getMessage());
        }
        return builder.build();
    }
}
