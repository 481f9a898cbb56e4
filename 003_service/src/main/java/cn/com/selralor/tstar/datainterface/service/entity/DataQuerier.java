/*
 * Holds an HBase ResultScanner together with a flag that starts true and one cached HBase row, so
 * callers can keep scan progress between calls.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

import org.apache.hadoop.hbase.client.ResultScanner;

public class DataQuerier {
    private final ResultScanner scanner;
    private boolean firstOp = true;
    /**
     * Fully qualified because this package has its own Result class.
     */
    private org.apache.hadoop.hbase.client.Result result = null;
    
    public DataQuerier(ResultScanner resultScanner) {
        this.scanner = resultScanner;
    }

    public ResultScanner getScanner() {
        return scanner;
    }

    public boolean isFirstOp() {
        return firstOp;
    }

    public void setFirstOp(boolean firstOp) {
        this.firstOp = firstOp;
    }

    public org.apache.hadoop.hbase.client.Result getResult() {
        return result;
    }

    public void setResult(org.apache.hadoop.hbase.client.Result result) {
        this.result = result;
    }
}
