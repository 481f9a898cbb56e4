/*
 * Numeric error codes grouped by operation, one block per operation. Each code has four digits:
 * the leading two name the operation and the trailing two name the reason, so 1905 reads as group
 * 19, command send, reason 05, terminal offline.
 */
package cn.com.selralor.tstar.datainterface.service.common;

/**
 * Reason 01 means an illegal parameter in every block, from 1101 through 2201. Reason 02 most
 * often means an invalid terminal type, but in blocks 15, 16, 17, 21 and 22 it means a missing
 * table, query id or querier. A new code must keep its block's leading digits and must not reuse a
 * value already taken in that block.
 */
public class ErrorCode {
    // 终端注册错误码
    public final static int ERRORCODE_TERMINALREGISTER_ILLEGAL_PARAM = 1101;
    public final static int ERRORCODE_TERMINALREGISTER_INVALID_TERMINALTYPE = 1102;
    public final static int ERRORCODE_TERMINALREGISTER_EXISTED_TERMINAL = 1103;

    // 终端去注册错误码
    public final static int ERRORCODE_TERMINALUNREGISTER_ILLEGAL_PARAM = 1201;
    public final static int ERRORCODE_TERMINALUNREGISTER_INVALID_TERMINALTYPE = 1202;

    // 查询终端列表错误码
    public final static int ERRORCODE_QUERYTERMINALS_ILLEGAL_PARAM = 1301;
    public final static int ERRORCODE_QUERYTERMINALS_INVALID_TERMINALTYPE = 1302;

    // 查询终端错误码
    public final static int ERRORCODE_QUERYTERMINAL_ILLEGAL_PARAM = 1401;
    public final static int ERRORCODE_QUERYTERMINAL_INVALID_TERMINALTYPE = 1402;
    public final static int ERRORCODE_QUERYTERMINAL_NOTEXISTED_TERMINAL = 1403;

    // 创建数据查询对象错误码
    public final static int ERRORCODE_CREATEDATAQUERY_ILLEGAL_PARAM = 1501;
    public final static int ERRORCODE_CREATEDATAQUERY_NOTEXISTED_HBASETABLE = 1502;
    public final static int ERRORCODE_CREATEDATAQUERY_TERMIAL_OR_CMDID_NOTEXISTED = 1503;

    // 数据查询错误码
    public final static int ERRORCODE_DATAQUERY_ILLEGAL_PARAM = 1601;
    public final static int ERRORCODE_DATAQUERY_NOTEXISTED_QUERYID = 1602;

    // 关闭数据查询对象错误码
    public final static int ERRORCODE_CLOSEDATAQUERY_ILLEGAL_PARAM = 1701;
    public final static int ERRORCODE_CLOSEDATAQUERY_NOTEXISTED_QUERIER = 1702;

    // 实时状态错误码
    public final static int ERRORCODE_REALTIMESTATUS_ILLEGAL_PARAM = 1801;
    public final static int ERRORCODE_REALTIMESTATUS_INVALID_TERMINALTYPE = 1802;
    public final static int ERRORCODE_REALTIMESTATUS_NOTEXISTED_REALTIMESTATUS = 1803;

    // 下发指令错误码
    public final static int ERRORCODE_CMDSEND_ILLEGAL_PARAM = 1901;
    public final static int ERRORCODE_CMDSEND_INVALID_TERMINALTYPE = 1902;
    public final static int ERRORCODE_CMDSEND_INVALID_CMDTYPE = 1903;
    public final static int ERRORCODE_CMDSEND_NOTEXISTED_TERMINAL = 1904;
    /**
     * The command send block is the only one with five reasons, and 1905 is the only code for an
     * offline terminal.
     */
    public final static int ERRORCODE_CMDSEND_TERMINAL_OFFLINE = 1905;

    // 查看指令状态错误码
    public final static int ERRORCODE_CMDCHECK_ILLEGAL_PARAM = 2001;
    public final static int ERRORCODE_CMDCHECK_INVALID_TERMINALTYPE = 2002;
    public final static int ERRORCODE_CMDCHECK_NOTEXISTED = 2003;
    
    // 接口服务器端写数据到HBase错误码
    public final static int ERRORCODE_WRITE2HBASE_ILLEGAL_PARAM = 2101;
    public final static int ERRORCODE_WRITE2HBASE_NOTEXISTED_TABLE = 2102;
    
    // 接口服务器从HBase读数据错误码
    public final static int ERRORCODE_READFROMHBASE_ILLEGAL_PARAM = 2201;
    public final static int ERRORCODE_READFROMHBASE_NOTEXISTED_TABLE = 2202;
}
