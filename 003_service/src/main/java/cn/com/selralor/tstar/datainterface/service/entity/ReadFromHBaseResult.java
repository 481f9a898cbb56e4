/*
 * Result of reading one value from HBase: success flag, error code, the column qualifier as a
 * String and the raw value bytes, built through the nested Builder.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

public class ReadFromHBaseResult extends Result {
    public static class Builder extends Result.Builder {
        private String qualifier;
        /**
         * Both fields stay null unless set; the byte array is stored and returned by reference,
         * with no copy.
         */
        private byte[] value;
        
        public Builder setQualifier(String qualifier) {
            this.qualifier = qualifier;
            return this;
        }
        
        public Builder setValue(byte[] value) {
            this.value = value;
            return this;
        }
        
        public ReadFromHBaseResult build() {
            return new ReadFromHBaseResult(
                success, errorCode, qualifier, value);
        }
    }
    
    private final String qualifier;
    private final byte[] value;
    
    private ReadFromHBaseResult(boolean isSuccess,
            int errorCode, String qualifier, byte[] value) {
        super(isSuccess, errorCode);
        this.qualifier = qualifier;
        this.value = value;
    }
    
    public String getQualifier() {
        return qualifier;
    }

    public byte[] getValue() {
        return value;
    }
}
