/*
 * Client result of looking up one terminal, adding the Terminal found.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

import cn.com.selralor.tstar.datainterface.service.entity.Terminal;

public class ClientQueryTerminalResult extends ClientResult {
    private Terminal terminal;

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }
}
