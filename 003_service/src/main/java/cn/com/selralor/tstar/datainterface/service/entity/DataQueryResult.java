/*
 * One page of a data query: success flag, error code, a list of DataRecord entries and an end
 * flag, built through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import java.util.List;

public class DataQueryResult extends Result {
    public static class Builder extends Result.Builder {
        /**
         * isEnd is false unless setIsEnd is called; records stays null unless setRecords is
         * called.
         */
        private boolean isEnd;
        private List<DataRecord> records;
        
        public Builder setIsEnd(boolean isEnd) {
            this.isEnd = isEnd;
            return this;
        }
        
        public Builder setRecords(List<DataRecord> records) {
            this.records = records;
            return this;
        }
        
        public DataQueryResult build() {
            return new DataQueryResult(success, errorCode, isEnd, records);
        }
    }
    
    private final boolean isEnd;
    private final List<DataRecord> records;
    
    private DataQueryResult(boolean isSuccess, int errorCode, boolean isEnd,
            List<DataRecord> records) {
        super(isSuccess, errorCode);
        this.isEnd = isEnd;
        // The list is stored by reference, so later changes to the caller's list show here.
        this.records = records;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public List<DataRecord> getRecords() {
        return records;
    }
}
