package cn.com.selralor.tstar.gateway.entity;

import cn.com.selralor.tstar.common.entity.TStarData;

/**
 * 应答数据
 */
public class AckData extends TStarData {

    private int ackCmdId;

    private int ackSerialNo;

    /**
     * @return Returns the ackCmdId.
     */
    public int getAckCmdId() {
        return ackCmdId;
    }

    /**
     * @param ackCmdId The ackCmdId to set.
     */
    public void setAckCmdId(int ackCmdId) {
        this.ackCmdId = ackCmdId;
    }

    /**
     * @return Returns the ackSerialNo.
     */
    public int getAckSerialNo() {
        return ackSerialNo;
    }

    /**
     * @param ackSerialNo The ackSerialNo to set.
     */
    public void setAckSerialNo(int ackSerialNo) {
        this.ackSerialNo = ackSerialNo;
    }


    public AckData() {
        super();
    }

    public AckData(TStarData data, int ackCmdId, int ackSerialNo) {
        super(data.getTerminalID(), data.getTime(), data.getCmdID(), data.getCmdSerialNo(), data.getMsgBody());
        this.ackCmdId = ackCmdId;
        this.ackSerialNo = ackSerialNo;
    }
}
