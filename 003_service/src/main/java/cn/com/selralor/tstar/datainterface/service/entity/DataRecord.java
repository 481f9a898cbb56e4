/*
 * Immutable history record: a time, a command ID and the body bytes, set once in the constructor.
 * The tests show the history query reporting the HBase qualifier as cmdId. The body array is kept
 * by reference.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

/**
 * 一条历史数据：时间、命令ID、消息体
 */
public class DataRecord {
    private final long time;
    private final int cmdId;
    private final byte[] body;

    public DataRecord(long time, int cmdId, byte[] body) {
        this.time = time;
        this.cmdId = cmdId;
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public int getCmdId() {
        return cmdId;
    }

    public byte[] getBody() {
        return body;
    }
}
