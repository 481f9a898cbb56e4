/*
 * Client result of a command check, adding to ClientResult the command's status, its reply time
 * and its reply body.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

public class ClientCmdCheckResult extends ClientResult {
    private int cmdStatus;
    private long cmdReplyTime;
    private String cmdReplyBody;

    public int getCmdStatus() {
        return cmdStatus;
    }

    public void setCmdStatus(int cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    public long getCmdReplyTime() {
        return cmdReplyTime;
    }

    public void setCmdReplyTime(long cmdReplyTime) {
        this.cmdReplyTime = cmdReplyTime;
    }

    /**
     * 应答内容，Base64编码
     */
    public String getCmdReplyBody() {
        return cmdReplyBody;
    }

    public void setCmdReplyBody(String cmdReplyBody) {
        this.cmdReplyBody = cmdReplyBody;
    }
}
