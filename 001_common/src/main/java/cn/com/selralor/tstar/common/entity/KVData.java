/*
 * Mutable pair of a raw byte key and a raw byte value. Both start null, and the setters keep the
 * given arrays without copying them.
 */
package cn.com.selralor.tstar.common.entity;

/**
 * 键值数据
 */
public class KVData {

    private byte[] key;
    private byte[] value;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
