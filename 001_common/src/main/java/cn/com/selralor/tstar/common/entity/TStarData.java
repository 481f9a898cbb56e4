/*
 * Carries one terminal message and writes it into a fixed binary layout through toBytes. The same
 * layout is what the gateway forwards and what DemoCarDecoder frames.
 */
package cn.com.selralor.tstar.common.entity;

import cn.com.selralor.tstar.common.GlobalConstants;

import java.nio.ByteBuffer;

/**
 * TStar标准数据：终端ID、时间、命令ID、命令序号、消息体
 */
public class TStarData {

    private String terminalID;
    private long time;
    private int cmdID;
    private int cmdSerialNo;
    private byte[] msgBody;

    public TStarData() {
    }

    public TStarData(String terminalID, long time, int cmdID, int cmdSerialNo, byte[] msgBody) {
        this.terminalID = terminalID;
        this.time = time;
        this.cmdID = cmdID;
        this.cmdSerialNo = cmdSerialNo;
        this.msgBody = msgBody;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCmdID() {
        return cmdID;
    }

    public void setCmdID(int cmdID) {
        this.cmdID = cmdID;
    }

    public int getCmdSerialNo() {
        return cmdSerialNo;
    }

    public void setCmdSerialNo(int cmdSerialNo) {
        this.cmdSerialNo = cmdSerialNo;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    /**
     * 序列化：终端ID长度(1)+终端ID+时间(8)+命令ID(4)+命令序号(4)+消息长度(4)+消息体
     */
    public byte[] toBytes() {
        // A null terminal ID or body is written as zero length, so toBytes never fails on missing
        // fields.
        byte[] terminalBytes = terminalID == null ? new byte[0] : terminalID.getBytes(GlobalConstants.GLOBAL_CHARSET);
        byte[] body = msgBody == null ? new byte[0] : msgBody;

        // The fixed part is 21 bytes. For example, a 2-byte ID and a 3-byte body give
        // 1+2+8+4+4+4+3 = 26 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + terminalBytes.length + 8 + 4 + 4 + 4 + body.length);
        // The ID length occupies a single byte.
        buffer.put((byte) terminalBytes.length);
        buffer.put(terminalBytes);
        buffer.putLong(time);
        buffer.putInt(cmdID);
        buffer.putInt(cmdSerialNo);
        buffer.putInt(body.length);
        buffer.put(body);
        // The buffer is filled exactly, so the whole backing array is the frame. The multi-byte
        // fields are big-endian, which is ByteBuffer's default.
        return buffer.array();
    }

    @Override
    public String toString() {
        return "TStarData [terminalID=" + terminalID + ", time=" + time + ", cmdID=" + cmdID
                + ", cmdSerialNo=" + cmdSerialNo + ", msgBodyLength=" + (msgBody == null ? 0 : msgBody.length) + "]";
    }
}
