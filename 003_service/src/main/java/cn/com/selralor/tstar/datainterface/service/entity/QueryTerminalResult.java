/*
 * Result of looking up one terminal: success flag, error code and the Terminal found, built
 * through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class QueryTerminalResult extends Result {
    public static class Builder extends Result.Builder {
        /**
         * Null unless setTerminal is called, so a result built without it returns null from
         * getTerminal.
         */
        private Terminal terminal;
        
        public Builder setTerminal(Terminal terminal) {
            this.terminal = terminal;
            return this;
        }
        
        public QueryTerminalResult build() {
            return new QueryTerminalResult(this.success, this.errorCode, this.terminal);
        }
    }
    
    private final Terminal terminal;
    
    private QueryTerminalResult(boolean isSuccess, int errorCode, Terminal terminal) {
        super(isSuccess, errorCode);
        this.terminal = terminal;
    }

    public Terminal getTerminal() {
        return terminal;
    }
}
