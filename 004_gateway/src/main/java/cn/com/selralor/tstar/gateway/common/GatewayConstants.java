/*
 * Holds the channel attribute key under which the UDP sender's address is stored.
 */
package cn.com.selralor.tstar.gateway.common;

import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

public class GatewayConstants {
    // UDP通信时，通道上保存的发送方（终端）地址
    public static final AttributeKey<InetSocketAddress> UDP_CLIENT_ADDRESS = AttributeKey.valueOf("UDP_CLIENT_ADDRESS");
}
