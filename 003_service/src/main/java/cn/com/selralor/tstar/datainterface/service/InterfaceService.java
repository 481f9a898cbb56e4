package cn.com.selralor.tstar.datainterface.service;

import cn.com.selralor.tstar.datainterface.service.entity.AuthResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdCheckResult;
import cn.com.selralor.tstar.datainterface.service.entity.CmdSendResult;
import cn.com.selralor.tstar.datainterface.service.entity.CreateDataQueryResult;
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

import java.util.List;

public interface InterfaceService {
    /**
     * 接口层用户认证
     * @param apiKey APIKEY
     * @return 认证结果
     */
    public AuthResult authenticate(final String apiKey) throws ServerException;

    /**
     * 终端注册
     * @param terminalType 终端类型
     * @param terminals 终端列表
     * @return 终端注册请求结果
     */
    public TerminalsRegisterResult terminalsRegister(UserInfo userInfo, String terminalType,
                                                     List<Terminal> terminals) throws ServerException;

    /**
     * 终端注销
     * @param terminalType 终端类型
     * @param terminalId 终端号
     * @return 终端注销请求结果
     */
    public Result terminalUnregister(UserInfo userInfo, String terminalType,
                                     String terminalId) throws ServerException;

    /**
     * 查询终端列表
     * @param terminalType 终端类型
     * @param offset 查询起始偏移量
     * @param limit 查询返回的终端数量限制
     * @return 终端列表
     */
    public QueryTerminalsResult queryTerminals(UserInfo userInfo, String terminalType,
                                               int offset, int limit) throws ServerException;

    /**
     * 查询终端
     * @param terminalType 终端类型
     * @param terminalId 终端号
     * @return 终端
     */
    public QueryTerminalResult queryTerminal(UserInfo userInfo, String terminalType,
                                        String terminalId) throws ServerException;

    /**
     * 创建数据查询对象Querier
     * @param terminalType 终端类型
     * @param terminalId 终端号
     * @param cmdId 指令id
     * @param startTime 载入时间范围起
     * @param endTime 载入时间范围止
     */
    public CreateDataQueryResult createDataQuery(UserInfo userInfo,
                                                 String terminalType, String terminalId, Integer cmdId,
                                                 long startTime, long endTime) throws ServerException;

    /**
     * 数据查询
     * @param queryId 查询ID
     * @param fetchCount 取记录个数
     */
    public DataQueryResult dataQuery(UserInfo userInfo,
                                     long queryId,
                                     int fetchCount) throws ServerException;

    /**
     * 关闭数据查询对象Querier
     * @param queryId 查询ID
     */
    public Result closeDataQuery(UserInfo userInfo, long queryId) throws ServerException;

    /**
     * 实时状态
     * @param terminalType 终端类型
     * @param terminalId 终端号
     * @return 实时状态接口请求结果
     */
    public RealtimeStatusResult realTimeStatus(UserInfo userInfo, String terminalType,
                                               String terminalId) throws ServerException;

    /**
     * 发送指令
     * @param terminalType 终端类型
     * @param terminalId 终端号
     * @param sendType 指令发送方式： 0：实时在线发送，1：离线发送
     * @param cmdId 指令ID
     * @param cmdBody 指令参数内容
     * @param timeout  超时时间
     * @return 指令发送请求结果
     */
    public CmdSendResult cmdSend(UserInfo userInfo, String terminalType,
                                 String terminalId, int sendType,
                                 int cmdId, byte[] cmdBody, int timeout) throws ServerException;

    /**
     * 检查指令状态
     * @param cmdCheckId 查询批次Id
     * @return 查询指令状态结果
     */
    public CmdCheckResult cmdCheck(UserInfo userInfo, String cmdCheckId) throws ServerException;

    /**
     * 接口服务器端写数据到HBase
     * @param tableName 表名
     * @param rowKey 行键
     * @param qualifier 限定符
     * @param value 数据值
     * @return 写数据到HBase结果
     */
    Write2HBaseResult write2HBase(UserInfo userInfo, 
            String tableName, String rowKey, String qualifier, 
            byte[] value) throws ServerException;
    
    /**
     * 接口服务器从HBase读数据
     * @param tableName 表名
     * @param rowKey 行键
     * @return 从HBase读数据结果
     */
    ReadFromHBaseResult readFromHBase(UserInfo userInfo,
            String tableName, String rowKey) throws ServerException;
}
