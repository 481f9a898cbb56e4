/*
 * Client result of sending a command, adding the ID used later to check that command.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

public class ClientCmdSendResult extends ClientResult {
    private String cmdCheckId;

    public String getCmdCheckId() {
        return cmdCheckId;
    }

    public void setCmdCheckId(String cmdCheckId) {
        this.cmdCheckId = cmdCheckId;
    }
}
