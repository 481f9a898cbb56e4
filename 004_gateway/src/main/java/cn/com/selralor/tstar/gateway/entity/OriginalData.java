/*
 * Wraps an existing TStarData with an int direct value by copying its five common fields through
 * their getters into a new object. toString then prints those fields, the encoded bytes from
 * toBytes and the parent's own string form.
 */
package cn.com.selralor.tstar.gateway.entity;

import cn.com.selralor.tstar.common.entity.TStarData;

import java.util.Arrays;

/**
 * 原始数据
 */
public class OriginalData extends TStarData {

    private int direct;

    /**
     * @return Returns the direct.
     */
    public int getDirect() {
        return direct;
    }

    /**
     * @param direct The direct to set.
     */
    public void setDirect(int direct) {
        this.direct = direct;
    }


    /**
     * data must not be null, since every getter is called on it; there is no no-argument
     * constructor, so direct is always supplied.
     */
    public OriginalData(TStarData data, int direct) {
        super(data.getTerminalID(), data.getTime(), data.getCmdID(), data.getCmdSerialNo(), data.getMsgBody());
        this.direct = direct;
    }

    @Override
    public String toString() {
        return "OriginalData [direct=" + direct
                + ", getTerminalID()=" + getTerminalID() + ", getTime()=" + getTime() + ", getCmdID()=" + getCmdID()
                + ", getCmdSerialNo()=" + getCmdSerialNo() + ", getMsgBody()=" + Arrays.toString(getMsgBody())
                + ", toBytes()=" + Arrays.toString(toBytes()) + ", toString()=" + super.toString() + ", getClass()="
                + getClass() + ", hashCode()=" + hashCode() + "]";
    }
}
