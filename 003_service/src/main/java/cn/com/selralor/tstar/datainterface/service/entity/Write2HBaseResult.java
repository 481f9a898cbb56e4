/*
 * Result of writing to HBase, carrying only the base success flag and error code; its builder adds
 * no fields.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class Write2HBaseResult extends Result {
    public static class Builder extends Result.Builder {
        public Write2HBaseResult build() {
            return new Write2HBaseResult(success, errorCode);
        }
    }
    
    private Write2HBaseResult(boolean isSuccess, int errorCode) {
        super(isSuccess, errorCode);
    }
}
