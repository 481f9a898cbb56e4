/*
 * Client result of a terminal query, adding the list of Terminal objects that were returned.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

import cn.com.selralor.tstar.datainterface.service.entity.Terminal;

import java.util.List;

public class ClientQueryTerminalsResult extends ClientResult {
    private List<Terminal> terminals;

    public List<Terminal> getTerminals() {
        return terminals;
    }

    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }
}
