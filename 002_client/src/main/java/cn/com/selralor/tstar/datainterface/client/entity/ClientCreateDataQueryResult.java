/*
 * Client result of creating a data query, adding the new query's ID.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

public class ClientCreateDataQueryResult extends ClientResult {
    private long queryId;

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }
}
