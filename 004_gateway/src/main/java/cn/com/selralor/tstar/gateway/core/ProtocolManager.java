/*
 * Holds one protocol's gateway settings as a mutable bean: the listening port, the TCP or UDP
 * transport name, the virtual IP, and whether traffic is MQTT. It also holds the optional
 * forwarding target with its reconnect interval, and the set of command IDs that need an
 * acknowledgement. Fields are written through the setters and read back through the getters with
 * no validation, so unset ints stay 0 and unset references stay null.
 */
package cn.com.selralor.tstar.gateway.core;

import java.util.Set;

/**
 * 封装协议管理数据，包括是否MQTT协议、数据转发等管理数据，采用set/get方法设计
 */
public class ProtocolManager {
	/**
	 * 监听客户端数据端口号
	 */
	private int port;

	/**
	 * 协议通信协议类型，TCP/UDP
	 */
	private String commType;

	/**
	 * 虚拟IP服务器
	 */
	private String vip;

	/**
	 * 是否MQTT协议
	 */
	private boolean isMqtt;

	/**
	 * 数据转发
	 */
	private boolean forward;

	/**
	 * 数据转发IP地址
	 */
	private String forwardIp;

	/**
	 * 数据转发端口号
	 */
	private int forwardPort;

	/**
	 * 数据转发断开重连时间间隔
	 */
	private int forwardReconnInterval;

	/**
	 * 需要应答的命令ID集合
	 */
	private Set<Integer> ackCmds;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	/**
	 * The getter is named getIsMqtt rather than isMqtt, so bean tools see a property called
	 * isMqtt.
	 */
	public boolean getIsMqtt() {
		return isMqtt;
	}

	public void setIsMqtt(boolean isMqtt) {
		this.isMqtt = isMqtt;
	}

	public boolean getForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public String getForwardIp() {
		return forwardIp;
	}

	public void setForwardIp(String forwardIp) {
		this.forwardIp = forwardIp;
	}

	public int getForwardPort() {
		return forwardPort;
	}

	public void setForwardPort(int forwardPort) {
		this.forwardPort = forwardPort;
	}

	public Set<Integer> getAckCmds() {
		return ackCmds;
	}

	/**
	 * Keeps the caller's set by reference, so later changes to that set show through getAckCmds.
	 */
	public void setAckCmds(Set<Integer> ackCmds) {
		this.ackCmds = ackCmds;
	}

	public int getForwardReconnInterval() {
		return forwardReconnInterval;
	}

	public void setForwardReconnInterval(int forwardReconnInterval) {
		this.forwardReconnInterval = forwardReconnInterval;
	}

	@Override
	public String toString() {
		return "ProtocolManager [port=" + port + ", commType=" + commType + ", vip=" + vip + ", isMqtt=" + isMqtt
				+ ", forward=" + forward + ", forwardIp=" + forwardIp + ", forwardPort=" + forwardPort
				+ ", forwardReconnInterval=" + forwardReconnInterval + ", ackCmds=" + ackCmds + "]";
	}
}
