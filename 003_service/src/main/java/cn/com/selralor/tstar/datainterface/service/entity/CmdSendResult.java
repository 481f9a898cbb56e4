/*
 * Result of sending a command: success flag, error code and a check id string, built through the
 * nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class CmdSendResult extends Result {
    public static class Builder extends Result.Builder {
        private String cmdCheckId;
        
        public Builder setCmdCheckId(String cmdCheckId) {
            this.cmdCheckId = cmdCheckId;
            return this;
        }
        
        public CmdSendResult build() {
            return new CmdSendResult(this.success, this.errorCode, 
                    this.cmdCheckId);
        }
    }
    
    /**
     * Null unless setCmdCheckId was called on the builder before build.
     */
    private final String cmdCheckId;
    
    private CmdSendResult(boolean isSuccess, int errorCode, String cmdCheckId) {
        super(isSuccess, errorCode);
        this.cmdCheckId = cmdCheckId;
    }
    
    public String getCmdCheckId() {
        return this.cmdCheckId;
    }
}
