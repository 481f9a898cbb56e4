/*
 * Result of listing terminals: success flag, error code and a list of Terminal objects, built
 * through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.List;

public class QueryTerminalsResult extends Result {
    public static class Builder extends Result.Builder {
        private List<Terminal> terminals;
        
        public Builder setTerminals(List<Terminal> terminals) {
            this.terminals = terminals;
            return this;
        }
        
        public QueryTerminalsResult build() {
            return new QueryTerminalsResult(success, errorCode, terminals);
        }
        
    }
    
    private final List<Terminal> terminals;
    
    private QueryTerminalsResult(boolean isSuccess, int errorCode, List<Terminal> terminals) {
        super(isSuccess, errorCode);
        // The builder's list is kept by reference and returned as is by getTerminals; it is null
        // if setTerminals was never called.
        this.terminals = terminals;
    }

    public List<Terminal> getTerminals() {
        return terminals;
    }
}
