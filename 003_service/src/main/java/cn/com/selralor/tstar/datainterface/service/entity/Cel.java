/*
 * Immutable pairing of an HBase column qualifier, as a string, with its cell value. The value
 * array is kept as given, so it is shared with the caller.
 */
package cn.com.selralor.tstar.datainterface.service.entity;

/**
 * HBase 单元格：列名和值
 */
public class Cel {
    private final String qualifier;
    private final byte[] value;

    public Cel(String qualifier, byte[] value) {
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
