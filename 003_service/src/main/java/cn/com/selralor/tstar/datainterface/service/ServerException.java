/*
 * Checked exception the data-interface service raises, carrying a message and an optional cause.
 */
package cn.com.selralor.tstar.datainterface.service;

/**
 * 数据接口服务端异常
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
