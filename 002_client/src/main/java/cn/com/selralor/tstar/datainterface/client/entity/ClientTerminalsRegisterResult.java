/*
 * Client result of registering terminals, adding a list of strings named exists.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

import java.util.List;

public class ClientTerminalsRegisterResult extends ClientResult {
    private List<String> exists;

    public List<String> getExists() {
        return exists;
    }

    public void setExists(List<String> exists) {
        this.exists = exists;
    }
}
