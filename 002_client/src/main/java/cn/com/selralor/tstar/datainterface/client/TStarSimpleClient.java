/*
 * Wraps the data interface service for a caller who logs in once with a user name and password.
 * The constructor runs its steps in order: load two configuration files, check the database pool,
 * initialise alarming, start a periodic watchdog on a daemon thread, create the service and
 * validate the user. The first step that fails throws ServerException. After that, each public
 * method passes the stored UserInfo to the service and copies the service result into a client
 * result object, carrying the payload on success and the error code on failure. Exceptions from
 * the service reach the caller unchanged.
 */
package cn.com.selralor.tstar.datainterface.client;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.alarm.TStarAlarmer;
import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdCheckResult;
import cn.com.selralor.tstar.datainterface.client.entity.ClientCmdSendResult;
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
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalResult;
import cn.com.selralor.tstar.datainterface.service.entity.QueryTerminalsResult;
import cn.com.selralor.tstar.datainterface.service.entity.RealtimeStatusResult;
import cn.com.selralor.tstar.datainterface.service.entity.Result;
import cn.com.selralor.tstar.datainterface.service.entity.Terminal;
import cn.com.selralor.tstar.datainterface.service.entity.TerminalsRegisterResult;
import cn.com.selralor.tstar.datainterface.service.entity.UserInfo;
import cn.com.selralor.tstar.datainterface.service.impl.InterfaceServiceImpl;
import cn.com.selralor.tstar.datainterface.service.impl.LoginService;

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

/**
 *
 * 精简协议
 *
 */
public class TStarSimpleClient {
	private static final Logger LOG = LoggerFactory.getLogger(TStarSimpleClient.class);
    private static final String TSTAR_COMMON_CONFIG_PATH = "common.xml";
    private static final String TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH = "datainterface-client.xml";
    private static final String TSTAR_DATAINTERFACE_CLIENT_WATCHDOG_INTERVAL_KEY = "tstar.datainterface.client.watchdog.interval";

	/**
	 * Created in the constructor after the database and alarm setup, and every public method
	 * delegates to it.
	 */
	private InterfaceService interfaceService;
	/**
	 * Set only when login succeeds, because the constructor throws otherwise, so every public
	 * method can pass it to the service as the caller's identity.
	 */
	private UserInfo userInfo;
	/**
	 * Kept only for the login log messages.
	 */
	private String userName;
	
	public TStarSimpleClient(String userName, String password) throws ServerException {
		this.userName = userName;
		
        // 载入配置文件
        try {
            // The common settings load before the client settings. Both must be loaded before the
            // watchdog interval is read further down. A ConfigurationException ends construction
            // before any thread is started.
            Configuration.getInstance().load(TSTAR_COMMON_CONFIG_PATH);
            Configuration.getInstance().load(TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH);
        } catch (ConfigurationException e) {
            LOG.error(e.getMessage());
            throw new ServerException("Load configuration has failed!", e);
        }
        LOG.info("Load "+TSTAR_COMMON_CONFIG_PATH+","+TSTAR_DATAINTERFACE_CLIENT_CONFIG_PATH+" is successful.");
        
        //DB Init
        if(!TStarDBManager.getInstance().isAvailable()){
            // Construction stops here if the pool reports it is unavailable. Login below can fail
            // with SQLException, so the pool is checked before that.
            LOG.error("Init Database connection pool has failed!");
            throw new ServerException("Init Database connection pool has failed!");
        }
        LOG.info("Init Database connection pool has completed.");
        
        //拨测初始化
        TStarAlarmer.init("datainterface-clientsimple");

        //开启看门狗服务
        ScheduledExecutorService watchDogService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "WatchDog");
                // As a daemon thread, the single watchdog thread cannot keep the JVM running on
                // its own.
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first run comes after 1 second, then the runs repeat at a fixed rate. The period in
        // seconds comes from the client config, with 60 passed as the default, so a configured 30
        // gives runs at 1, 31 and 61 seconds.
        watchDogService.scheduleAtFixedRate(new WatchDog(), 1,
                Configuration.getInstance().getInt(TSTAR_DATAINTERFACE_CLIENT_WATCHDOG_INTERVAL_KEY,60), TimeUnit.SECONDS);

            interfaceService = new InterfaceServiceImpl();
            LOG.info("Interface service init success, impl={}.",interfaceService.getClass().getName());

            // 验证用户
            try {
                // A null return means the user name or password was not accepted, which is handled
                // below. A SQLException means the check itself could not be made.
                userInfo = LoginService.getInstance().validateUser(userName, password);
            } catch (SQLException e) {
                LOG.error(e.getMessage(),e);
                // The watchdog is already scheduled at this point, so each login failure path
                // stops it before throwing.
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
	 * On success the client result carries only the success flag, so only the failure path copies
	 * more fields.
	 */
	public ClientTerminalsRegisterResult terminalsRegister(String terminalType, List<Terminal> terminals) throws ServerException{
        TerminalsRegisterResult result = null;

        // The catch only rethrows, so a ServerException from the service reaches the caller as it
        // is. The mapping below needs the service to return a non-null result.
        try {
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
                // The existing terminals are copied only for this one error code, which gives
                // callers the list of terminals that already exist. Other codes carry the code
                // alone.
                clientResult.setExists(result.getExists());
            }
        }

        return clientResult;
	}
	
	/**
	 * A successful call returns only the flag, and a failed one adds the service error code.
	 */
	public ClientResult terminalUnregister(String terminalType, String terminalID) throws ServerException{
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
   * pageNo and pageSize go to the service as given, with no range check here. The terminal list is
   * copied only on success.
   */
  public ClientQueryTerminalsResult queryTerminals(String terminalType, int pageNo, int pageSize) throws ServerException {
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
   * Exactly one of terminal or error code is set, chosen by the service's success flag.
   */
  public ClientQueryTerminalResult queryTerminal(String terminalType, String terminalID) throws ServerException  {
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
   * Status data is passed through as the service returns it, and only when the call succeeds.
   */
  public ClientRealtimeStatusResult realTimeStatus(String terminalType, String terminalID) throws ServerException {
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
   * cmdBody is forwarded as raw bytes together with the serial and type. The check id returned on
   * success is the value cmdCheck takes to look up this command.
   */
  public ClientCmdSendResult cmdSend(String terminalType, String terminalID, int cmdID, int cmdSerial, byte[] cmdBody, int cmdType) throws ServerException {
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
   * cmdCheckId is the id that cmdSend returned.
   */
  public ClientCmdCheckResult cmdCheck(String cmdCheckId) throws ServerException {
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
    	  // The reply bytes become a Base64 string in the client result, so bytes 0x01 0x02 0x03
    	  // become "AQID".
    	  clientResult.setCmdReplyBody(Base64.encodeBase64String(result.getCmdReplyBody()));
      } else {
    	  clientResult.setErrorCode(result.getErrorCode());
      }
      
      return clientResult;
  }
	
}
