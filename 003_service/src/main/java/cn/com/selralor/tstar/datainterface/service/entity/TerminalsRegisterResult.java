/*
 * Result of registering terminals: success flag, error code and a list of strings named exists,
 * built through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.List;

public class TerminalsRegisterResult extends Result {
    public static class Builder extends Result.Builder {
        private List<String> exists;
        
        public Builder setExists(List<String> exists) {
            this.exists = exists;
            return this;
        }
        
        public TerminalsRegisterResult build() {
            return new TerminalsRegisterResult(this.success, this.errorCode, this.exists);
        }
    }
    
    /**
     * Null unless setExists is called; the list is kept and returned by reference.
     */
    private final List<String> exists;
    
    private TerminalsRegisterResult(boolean isSuccess, int errorCode, List<String> exists) {
        super(isSuccess, errorCode);
        this.exists = exists;
    }
    
    public List<String> getExists() {
        return exists;
    }
}
