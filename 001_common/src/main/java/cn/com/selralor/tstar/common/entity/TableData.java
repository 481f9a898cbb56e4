/*
 * Azure Table Storage entity carrying a command ID, serial number and message body under the
 * inherited partition and row keys. equals and hashCode compare only those two keys, so two rows
 * with the same keys but different bodies count as equal. toTStarData rebuilds a TStarData by
 * splitting the row key on a space into terminal ID and an inverted timestamp.
 */
package cn.com.selralor.tstar.common.entity;

import cn.com.selralor.tstar.common.Configuration;

import com.microsoft.azure.storage.table.TableServiceEntity;

public class TableData extends TableServiceEntity {
    public static int module_value=500;

    private int cmdID;
    private int cmdSerialNo;
    private byte[] msgBody;

    static {
        // Runs once when the class loads, so configuration read later does not change it; 500 is
        // used when the key is absent.
        module_value = Configuration.getInstance().getInt("microsoft.azure.table.partition.modulevalue", 500);
    }

    public TableData(String partitionKey, String rowKey) {
        this.partitionKey = partitionKey;
        this.rowKey = rowKey;
    }

    /**
     * The table client needs a no-argument constructor to build entities when reading rows.
     */
    public TableData() {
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

    @Override
    public String toString() {
        return "TableData [partitionKey=" + partitionKey + ",rowKey=" + rowKey +",cmdID=" +
               cmdID + ", cmdSerialNo=" +cmdSerialNo + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TableData other = (TableData) obj;
        if (partitionKey == null) {
            if (other.partitionKey != null)
                return false;
        } else if (!partitionKey.equals(other.partitionKey))
            return false;
        if (rowKey == null) {
            if (other.rowKey != null)
                return false;
        } else if (!rowKey.equals(other.rowKey))
            return false;
        return true;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((partitionKey == null) ? 0 : partitionKey.hashCode());
        result = prime * result + ((rowKey == null) ? 0 : rowKey.hashCode());
        return result;
    }

    public static final String seperator=" ";
    public TStarData toTStarData() {
        TStarData tstarData = new TStarData();

        // The row key must look like "terminalID time"; without a second part, s[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part makes parseLong throw.
        String[] s = rowKey.split(seperator);
        tstarData.setTerminalID(s[0]);

        // The key stores Long.MAX_VALUE minus the time, and subtracting again restores it: a
        // stored 9223372036854775707 gives time 100.
        tstarData.setTime(Long.MAX_VALUE - Long.parseLong(s[1]));

        tstarData.setCmdID(cmdID);
        tstarData.setCmdSerialNo(cmdSerialNo);
        tstarData.setMsgBody(msgBody);

        return tstarData;
    }

}
