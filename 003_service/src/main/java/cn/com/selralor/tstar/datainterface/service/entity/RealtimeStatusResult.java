/*
 * Result of a real-time status request: success flag, error code and a map of status entries keyed
 * by String, built through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.Map;

public class RealtimeStatusResult extends Result {
    public static class Builder extends Result.Builder {
        private Map<String, String> statusData;
        
        public Builder setStatusData(Map<String, String> statusData) {
            this.statusData = statusData;
            return this;
        }
        
        public RealtimeStatusResult build() {
            return new RealtimeStatusResult(this.success, this.errorCode, this.statusData);
        }
    }
    
    private final Map<String, String> statusData;
    
    private RealtimeStatusResult(boolean isSuccess, int errorCode, Map<String, String> statusData) {
        super(isSuccess, errorCode);
        // The map is kept by reference and is null when setStatusData was not called.
        this.statusData = statusData;
    }
    
    public Map<String, String> getStatusData() {
        return this.statusData;
    }
}
