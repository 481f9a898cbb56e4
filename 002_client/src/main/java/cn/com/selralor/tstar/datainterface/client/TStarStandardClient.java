/*
 * Provides the same login-once wrapper over the data interface service, extended with history data
 * queries. Construction runs in order: load the common and client config, check the database pool,
 * initialise the HBase operator, initialise alarming, start the watchdog, create the service and
 * validate the user. The first failure throws ServerException. Each method then passes the stored
 * UserInfo to the service and maps the service result to a client result, copying the payload on
 * success and the error code on failure. A history read uses the query id from createDataQuery in
 * dataQuery and then in closeHistoryDataQuerier.
 */
package cn.com.selralor.tstar.datainterface.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.alarm.TStarAlarmer;
import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdCheckResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdSendResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCreateDataQueryResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientDataQueryResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientQueryTerminalResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientQueryTerminalsResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientRealtimeStatusResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientTerminalsRegisterResult;
import cn.com.selralor.tstar.datainterface.service.InterfaceService;
import cn.com.selralor.tstar.datainterface.service.ServerException;
import cn.com.selralor.tstar.datainterface.service.common.ErrorCode;
import cn.com.selralor.tstar.datainterface.service.entity.CmdCheckResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendResult;
import cn.com.selralor.tstar.datainterface.service.entity.CreateDataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.DataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalResult;
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalsResult;
import cn.com.selralor.tstar.datainterface.service.entity.RealtimeStatusResult;
import cn.com.selralor.tstar.datainterface.service.entity.Result;
import cn.com.selralor.tstar.datainterface.service.entity.Terminal;
import cn.com.selralor.tstar.datainterface.service.entity.TerminalsRegisterResult;
import cn.com.selralor.tstar.datainterface.service.entity.UserInfo;
import cn.com.selralor.tstar.datainterface.service.impl.HBaseOperator;
import cn.com.selralor.tstar.datainterface.service.impl.InterfaceServiceImpl;
import cn.com.selralor.tstar.datainterface.service.impl.LoginService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TStarStandardClient {

    private static final Logger LOG = LoggerFactory.getLogger(TStarStandardClient.class);
    private static final String TSTAR_COMMON_CONFIG_PATH = "common.xml";
    private static final String TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH = "datainterface-client.xml";
    private static final String TSTAR_DATAINTERFACE_CLIENT_WATCHDOG_INTERVAL_KEY = "tstar.datainterface.client.watchdog.interval";

    /**
     * Created after the database, HBase and alarm setup, and each public method delegates to it.
     */
    private InterfaceService interfaceService;
    /**
     * Non-null once construction returns, because a failed login throws. It is passed as the
     * caller's identity on every service call.
     */
    private UserInfo userInfo;
    /**
     * Used only in the login log lines.
     */
    private String userName;

    /**
     * 用户验证登录
     *
     * @param userName
     * @param password
     */
    public TStarStandardClient(String userName, String password) throws ServerException {
        this.userName = userName;

        // 载入配置文件
        try {
            // The common file loads before the client file. The watchdog interval is read from
            // this loaded configuration further down, so loading must come first.
            Configuration.getInstance().load(TSTAR_COMMON_CONFIG_PATH);
            Configuration.getInstance().load(TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH);
        } catch (ConfigurationException e) {
            LOG.error(e.getMessage());
            throw new ServerException("Load configuration has failed!", e);
        }
        LOG.info("load "+TSTAR_COMMON_CONFIG_PATH+","+TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH+" is successful.");
        
        //DB Init
        if(!TStarDBManager.getInstance().isAvailable()){
            // An unavailable pool stops construction before HBase init. Login below needs the
            // database, as its SQLException path shows.
            LOG.error("Init Database connection pool has failed!");
            throw new ServerException("Init Database connection pool has failed!");
        }
        LOG.info("Init Database connection pool has completed.");
        
        // HBase Init
        try {
            // HBase init runs after the database check and before login. An IOException here ends
            // construction before the watchdog thread exists, so there is nothing to shut down on
            // this path.
            HBaseOperator.getInstance().init();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerException("HBaseOperator init has failed!",e);
        }
        LOG.info("HBaseOperator init completed.");
        
        //拨测初始化
        TStarAlarmer.init("datainterface-clientstandard");
        
        //开启看门狗服务
        ScheduledExecutorService watchDogService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "WatchDog");
                // The daemon flag means this single watchdog thread cannot keep the JVM running by
                // itself.
                thread.setDaemon(true);
                return thread;
            }
        });
        // The initial delay is 1 second, then the watchdog runs at a fixed period in seconds read
        // from the config key, with 60 as the default. With a period of 60, the runs fall at 1, 61
        // and 121 seconds.
        watchDogService.scheduleAtFixedRate(new WatchDog(), 1,
                Configuration.getInstance().getInt(TSTAR_DATAINTERFACE_CLIENT_WATCHDOG_INTERVAL_KEY,60), TimeUnit.SECONDS);

        interfaceService = new InterfaceServiceImpl();
        LOG.info("Interface service init success, impl={}.",interfaceService.getClass().getName());

        // 验证用户
        try {
            // validateUser signals bad credentials by returning null, which is handled after the
            // catch. A SQLException means the check could not be made.
            userInfo = LoginService.getInstance().validateUser(userName, password);
        } catch (SQLException e) {
            LOG.error(e.getMessage(),e);
            // The watchdog is already running, so both login failure paths stop it before
            // throwing.
            watchDogService.shutdown();
            throw new ServerException("Valid username and password has failed!",e);
        }

        if (userInfo != null) {
            LOG.info("The user:"+this.userName+" has login!");
        } else {
            LOG.error("The username:"+this.userName+" has failed to login!");
            watchDogService.shutdown();
            throw new ServerException("Username or password is not valid!");
        }
    }

    /**
     * 终端注册
     *
     * @param terminalType
     * @param terminals
     * @return
     */
    public ClientTerminalsRegisterResult terminalsRegister(String terminalType, List<Terminal> terminals)
            throws ServerException {
        // On success only the flag is set. On failure the error code is copied, plus the existing
        // terminals for one specific code.
        TerminalsRegisterResult result = null;

        try {
            // The surrounding catch rethrows as it is, so service exceptions reach the caller. The
            // mapping below needs the service to return a result.
            result = interfaceService.terminalsRegister(userInfo, terminalType, terminals);
        }catch (ServerException e) {
            throw e;
        }

        ClientTerminalsRegisterResult clientResult = new ClientTerminalsRegisterResult();

        boolean isSuccess = result.isSuccess();

        clientResult.setIsSuccess(isSuccess);

        if (!isSuccess) {
            int errorCode = result.getErrorCode();
            clientResult.setErrorCode(errorCode);
            // 终端已存在时返回已存在的终端
            if (errorCode == ErrorCode.ERRORCODE_TERMINALREGISTER_EXISTED_TERMINAL){
                // Existing terminals are copied only for the already-existed error code, so
                // callers can see which terminals were already registered.
                clientResult.setExists(result.getExists());
            }
        }

        return clientResult;
    }

    /**
     * 终端反注册
     *
     * @param terminalID
     * @return
     */
    public ClientResult terminalUnregister(String terminalType, String terminalID)
            throws ServerException {
        // Returns the success flag, with the error code added only when the service reports
        // failure.
        Result result = null;

        try {
            result = interfaceService.terminalUnregister(userInfo, terminalType, terminalID);
        } catch(ServerException e) {
            throw e;
        }

        ClientResult clientResult = new ClientResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (!isSuccess) {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 终端列表查询
     *
     * 分页查询终端列表
     *
     * @param pageNo
     * @param pageSize
     * @return
     */
    public ClientQueryTerminalsResult queryTerminals(String terminalType, int pageNo, int pageSize)
            throws ServerException {
        // pageNo and pageSize pass to the service with no check here. The terminal list is set
        // only on success, and the error code only on failure.
        QueryTerminalsResult result = null;

        try {
            result = interfaceService.queryTerminals(userInfo, terminalType, pageNo, pageSize);
        } catch(ServerException e) {
            throw e;
        }

        ClientQueryTerminalsResult clientResult = new ClientQueryTerminalsResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setTerminals(result.getTerminals());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 终端信息查询
     *
     * 查询指定终端基本信息
     *
     * @param terminalID
     * @return
     */
    public ClientQueryTerminalResult queryTerminal(String terminalType, String terminalID)
            throws ServerException {
        // Exactly one of terminal or error code is set, chosen by the success flag.
        QueryTerminalResult result = null;

        try {
            result = interfaceService.queryTerminal(userInfo, terminalType, terminalID);
        } catch(ServerException e) {
            throw e;
        }

        ClientQueryTerminalResult clientResult = new ClientQueryTerminalResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setTerminal(result.getTerminal());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }
	
    /**
     * 创建历史数据查询器
     *
     * 根据给定参数创建一个数据查询器
     *
     * @param tableName
     * @param terminalID
     * @param cmdID
     * @param startTime
     * @param endTime
     * @return
     */
    public ClientCreateDataQueryResult createDataQuery(String tableName, String terminalID, int cmdID,
                                                       long startTime, long endTime) throws ServerException {
        // Returns the query id that dataQuery and closeHistoryDataQuerier take. Unlike the other
        // methods, this one logs a ServerException before rethrowing it.
        CreateDataQueryResult result = null;

        try {
            result = interfaceService.createDataQuery(userInfo, tableName, terminalID, cmdID, startTime, endTime);
        } catch(ServerException e) {
            LOG.error(e.getMessage(),e);
            throw e;
        }

        ClientCreateDataQueryResult clientResult = new ClientCreateDataQueryResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setQueryId(result.getQueryId());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        // The id is copied again after the branch, so the client result carries the service's
        // query id on failure as well as on success.
        clientResult.setQueryId(result.getQueryId());

        return clientResult;
    }

    /**
     * 执行历史数据查询
     *
     * 根据已打开的数据查询器，获取历史数据
     *
     * @param dataQueryId
     * @param rows
     * @return
     */
    public ClientDataQueryResult dataQuery(long dataQueryId, int rows)
            throws ServerException {
        // dataQueryId comes from createDataQuery, and rows goes to the service unchanged. On
        // success the end flag and the records are copied together from the same service result.
        DataQueryResult result = null;

        try {
            result = interfaceService.dataQuery(userInfo, dataQueryId, rows);
        } catch(ServerException e) {
            throw e;
        }

        ClientDataQueryResult clientResult = new ClientDataQueryResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setIsEnd(result.isEnd());
            clientResult.setRecords(result.getRecords());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 关闭历史数据查询器
     *
     * @param dataQueryId
     * @return
     */
    public ClientResult closeHistoryDataQuerier(long dataQueryId)
            throws ServerException {
        // Takes the id from createDataQuery. Only a failure adds an error code to the flag.
        Result result = null;

        try {
            result = interfaceService.closeDataQuery(userInfo, dataQueryId);
        } catch(ServerException e) {
            throw e;
        }

        ClientResult clientResult = new ClientResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (!isSuccess) {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 获取终端实时状态
     *
     * 获取指定终端的实时状态信息
     *
     * @param terminalID
     * @return
     */
    public ClientRealtimeStatusResult realTimeStatus(String terminalType, String terminalID)
            throws ServerException {
        // Status data is returned as the service gives it, and only when the call succeeds.
        RealtimeStatusResult result = null;

        try {
            result = interfaceService.realTimeStatus(userInfo, terminalType, terminalID);
        } catch(ServerException e) {
            throw e;
        }

        ClientRealtimeStatusResult clientResult = new ClientRealtimeStatusResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setStatusData(result.getStatusData());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 下发指令
     *
     * 向指定终端下发指令
     *
     * @param terminalID
     * @param cmdID
     * @param cmdBody
     * @return
     */
    public ClientCmdSendResult cmdSend(String terminalType, String terminalID, int cmdID, int cmdSerial, byte[] cmdBody, int cmdType)
            throws ServerException {

        // cmdBody goes to the service as raw bytes along with the serial and type. A successful
        // send yields the check id that cmdCheck accepts.
        CmdSendResult result = null;

        try {
            result = interfaceService.cmdSend(userInfo, terminalType, terminalID, cmdID, cmdSerial, cmdBody, cmdType);
        } catch(ServerException e) {
            throw e;
        }

        ClientCmdSendResult clientResult = new ClientCmdSendResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setCmdCheckId(result.getCmdCheckId());
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }

    /**
     * 指令结果查询
     *
     * 查询指定下发指令的结果状态和应答信息
     *
     * @param cmdCheckId
     * @return
     */
    public ClientCmdCheckResult cmdCheck(String cmdCheckId)
            throws ServerException {
        // cmdCheckId is the value that cmdSend returned.
        CmdCheckResult result = null;

        try {
            result = interfaceService.cmdCheck(userInfo, cmdCheckId);
        } catch(ServerException e) {
            throw e;
        }

        ClientCmdCheckResult clientResult = new ClientCmdCheckResult();

        boolean isSuccess = result.isSuccess();
        clientResult.setIsSuccess(isSuccess);

        if (isSuccess) {
            clientResult.setCmdStatus(result.getCmdStatus());
            clientResult.setCmdReplyTime(result.getCmdReplyTime());
            // The reply bytes are Base64-encoded so that the client result holds text. For
            // example, bytes 0x01 0x02 0x03 encode to "AQID".
            clientResult.setCmdReplyBody( Base64.encodeBase64String(result.getCmdReplyBody()));
        } else {
            clientResult.setErrorCode(result.getErrorCode());
        }

        return clientResult;
    }
}
