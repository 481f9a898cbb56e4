/*
 * Holds the state the gateway keeps for one terminal: its channel and, for UDP, the sender address
 * taken from that channel, plus message and byte counters, login and latest-data timestamps, a
 * registration flag and values carried between statistics periods. The four counters are atomic,
 * so concurrent increments are not lost. Every other field is a plain field read and written
 * through its getter and setter. setChannel must be called after the inbound handler has stored
 * the datagram sender, because it copies that address at the moment of the call.
 */
package cn.com.selralor.tstar.gateway.entity;

import cn.com.selralor.tstar.gateway.common.GatewayConstants;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据解析terminal信息类
 */
public class Terminal {

    private Channel channel; // 连接通道
    private InetSocketAddress udpAddress; // UDP时终端的地址（各终端共用一个通道，设置通道时取其当前数据报的发送方）
    private String terminalID; // 终端ID

    /**
     * Each increment method returns a result; the message counters return the value before the
     * increment, and the byte counters return the new total.
     */
    private AtomicInteger recvMsgsCount = new AtomicInteger(0); // 接收消息数
    private AtomicInteger sendMsgsCount = new AtomicInteger(0); // 上报消息数
    private AtomicLong recvFlowsCount = new AtomicLong(0); // 接收字节数
    private AtomicLong sendFlowsCount = new AtomicLong(0); // 上报字节数

    private long startTime; // 登录请求时间
    private long dataTime; // 数据包最近的报文时间
    private boolean registered; //注册状态标识，true已经注册，false未注册

    private long lastStatRecvMsgs; // 上一统计周期 收到的消息数
    private long lastStatRecvTimes; // 上一统计周期总时间

    private long registerStateSelectTime;

    private long beforeRecvMsgsCount;

    /**
     * @return Returns the beforeRecvMsgsCount.
     */
    public long getBeforeRecvMsgsCount() {
        return beforeRecvMsgsCount;
    }

    /**
     * @param beforeRecvMsgsCount The beforeRecvMsgsCount to set.
     */
    public void setBeforeRecvMsgsCount(long beforeRecvMsgsCount) {
        this.beforeRecvMsgsCount = beforeRecvMsgsCount;
    }

    public Terminal(String terminalID) {
        this.terminalID = terminalID;
    }

    /**
     * @return Returns the registered.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * @param registered The registered to set.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Needs a non-null channel. The UDP address is a snapshot of the channel attribute at this
     * moment, so calling it again after a newer datagram replaces it. On channels where the
     * attribute was never set, Netty's attribute get returns null, so udpAddress becomes null.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        this.udpAddress = channel.attr(GatewayConstants.UDP_CLIENT_ADDRESS).get();
    }

    public InetSocketAddress getUdpAddress() {
        return udpAddress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDataTime() {
        return dataTime;
    }

    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    /**
     * getAndIncrement returns the count before adding one, so the first call returns 0 and leaves
     * the count at 1.
     */
    public int recvMsgsIncrement() {
        return recvMsgsCount.getAndIncrement();
    }

    public int getRecvMsgsCount() {
        return recvMsgsCount.get();
    }

    public int sendMsgsIncrement() {
        return sendMsgsCount.getAndIncrement();
    }

    public int getSendMsgsCount() {
        return sendMsgsCount.get();
    }

    /**
     * The int argument is widened and added to a long total, and the new total is returned. For
     * example, a total of 100 plus 20 returns 120.
     */
    public long recvFlowsIncrement(int i) {
        return recvFlowsCount.addAndGet(i);
    }

    public long getRecvFlowsCount() {
        return recvFlowsCount.get();
    }

    /**
     * Same as the receive side, but it takes a long so large outgoing sizes add without narrowing.
     */
    public long sendFlowsIncrement(long i) {
        return sendFlowsCount.addAndGet(i);
    }

    public long getSendFlowsCount() {
        return sendFlowsCount.get();
    }

    /**
     * @return Returns the registerStateSelectTime.
     */
    public long getRegisterStateSelectTime() {
        return registerStateSelectTime;
    }

    /**
     * @param registerStateSelectTime The registerStateSelectTime to set.
     */
    public void setRegisterStateSelectTime(long registerStateSelectTime) {
        this.registerStateSelectTime = registerStateSelectTime;
    }

    public String getTerminalID() {
        return terminalID;
    }

    /**
     * The ID set in the constructor can be replaced later, and nothing here checks it against the
     * channel.
     */
    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    /**
     * @return Returns the lastStatRecvMsgs.
     */
    public long getLastStatRecvMsgs() {
        return lastStatRecvMsgs;
    }

    /**
     * @param lastStatRecvMsgs The lastStatRecvMsgs to set.
     */
    public void setLastStatRecvMsgs(long lastStatRecvMsgs) {
        this.lastStatRecvMsgs = lastStatRecvMsgs;
    }

    /**
     * @return Returns the lastStatRecvTimes.
     */
    public long getLastStatRecvTimes() {
        return lastStatRecvTimes;
    }

    /**
     * @param lastStatRecvTimes The lastStatRecvTimes to set.
     */
    public void setLastStatRecvTimes(long lastStatRecvTimes) {
        this.lastStatRecvTimes = lastStatRecvTimes;
    }
}
