/*
 * Client result of one data-query fetch, adding the returned DataRecord list and a flag telling
 * whether the query has ended.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

import cn.com.selralor.tstar.datainterface.service.entity.DataRecord;

import java.util.List;

public class ClientDataQueryResult extends ClientResult {
    private boolean isEnd;
    private List<DataRecord> records;

    public boolean getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    public List<DataRecord> getRecords() {
        return records;
    }

    public void setRecords(List<DataRecord> records) {
        this.records = records;
    }
}
