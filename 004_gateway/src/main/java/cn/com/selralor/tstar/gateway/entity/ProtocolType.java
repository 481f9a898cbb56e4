package cn.com.selralor.tstar.gateway.entity;

/**
 * 协议类型TCP/UDP/HTTP/WS
 */
public enum ProtocolType {
	/**
	 * TCP
	 */
    TCP,
    /**
     * UDP
     */
    UDP,
    /**
     * HTTP
     */
    HTTP,
    /**
     * WS
     */
    WEBSOCKET;
}
