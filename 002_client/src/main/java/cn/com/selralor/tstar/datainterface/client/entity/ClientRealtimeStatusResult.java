/*
 * Client result of a realtime status request, adding the status values as a string map.
 */
package cn.com.selralor.tstar.datainterface.client.entity;

import java.util.Map;

public class ClientRealtimeStatusResult extends ClientResult {
    private Map<String, String> statusData;

    public Map<String, String> getStatusData() {
        return statusData;
    }

    public void setStatusData(Map<String, String> statusData) {
        this.statusData = statusData;
    }
}
