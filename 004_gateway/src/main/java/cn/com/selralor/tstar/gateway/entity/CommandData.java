/*
 * Extends the shared TStarData record of terminal ID, time, command ID, serial number and message
 * body with one boolean, needSendOffline, set through the full constructor or the setter. The
 * no-argument constructor leaves that flag false, the Java default.
 */
package cn.com.selralor.tstar.gateway.entity;

import cn.com.selralor.tstar.common.entity.TStarData;

import java.util.Arrays;

/**
 * 下发数据
 */
public class CommandData extends TStarData {

    private boolean needSendOffline;

    /**
     * @return Returns the needSendOffline.
     */
    public boolean getNeedSendOffline() {
        return needSendOffline;
    }

    /**
     * @param needSendOffline The needSendOffline to set.
     */
    public void setNeedSendOffline(boolean needSendOffline) {
        this.needSendOffline = needSendOffline;
    }

    public CommandData() {
        super();
    }

    /**
     * Passes the five common fields to TStarData unchanged and stores the flag; nothing is checked
     * here.
     */
    public CommandData(String terminalID,
                       long time, int cmdID, int cmdSerialNo, byte[] msgBody, boolean needSendOffline) {
        super(terminalID, time, cmdID, cmdSerialNo, msgBody);
        this.needSendOffline = needSendOffline;
    }

    @Override
    public String toString() {
        return "CommandData [needSendOffline=" + needSendOffline
                + ", getTerminalID()=" + getTerminalID() + ", getTime()=" + getTime() + ", getCmdID()=" + getCmdID()
                + ", getCmdSerialNo()=" + getCmdSerialNo() + ", getMsgBody()=" + Arrays.toString(getMsgBody()) + "]";
    }
}
