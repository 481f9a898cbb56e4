/*
 * Keeps this gateway's traffic statistics in its t_gateway row. The constructor loads the stored
 * peak session count, the received totals from earlier runs and the send totals. Each run() raises
 * the peak if needed and computes received messages per second since the previous run. It then
 * writes all values back with an UPDATE. Received totals are saved as the in-memory counters plus
 * the loaded baseline, so the stored totals keep growing across restarts.
 */
package cn.com.selralor.tstar.gateway.statistics;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.common.ArithUtil;
import cn.com.selralor.tstar.gateway.core.TerminalManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayStatistician implements Runnable{
    private static Logger logger = LoggerFactory.getLogger(GatewayStatistician.class);

    /**
     * Peak concurrent channel count; starts from the stored max_session and only ever increases.
     */
    private int maxConnections;

    /**
     * Loaded once and written back unchanged, since nothing here increments them.
     */
    private long totalSendMsgs;
    private long totalSendFlows;

    /**
     * Received messages per second over the last interval, to 4 decimal places; keeps its previous
     * value when the interval is under one second.
     */
    private double throughput_messages;

    /**
     * Baseline totals from the database, added to the live counters on every save.
     */
    private long lastTotalRecvMsgs;
    private long lastTotalRecvFlows;
    /**
     * Counter reading at the previous run; starting at 0 makes the first run count everything
     * since the counter began.
     */
    private long lastRecvMsgs = 0;

    public GatewayStatistician(){
        loadData();
    }

    private void loadData(){
        StringBuilder sql = new StringBuilder(256);
        sql.append(" SELECT max_session,total_messages,total_flow,total_send_message,total_send_flow ")
                .append(" FROM t_gateway WHERE gw_address='").append(Gateway.gwAddress).append("'");

        Connection conn = null;
        Statement stat=  null;
        ResultSet rs = null;
        try {
            conn =  TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            rs = stat.executeQuery(sql.toString());
            // Only the first row is read; with no row, all fields stay 0 and the saved totals hold
            // only this process's counts.
            if(rs.next()){
                maxConnections = rs.getInt("max_session");

                lastTotalRecvMsgs = rs.getLong("total_messages");
                lastTotalRecvFlows = rs.getLong("total_flow");

                totalSendMsgs = rs.getLong("total_send_message");
                totalSendFlows = rs.getLong("total_send_flow");

                logger.info("load GatewayStatistician Data success. maxConnections:{}, lastTotalRecvMsgs:{}, lastTotalRecvFlows:{}, totalSendMsgs:{}, totalSendFlows:{}",
                        maxConnections,lastTotalRecvMsgs,lastTotalRecvFlows,totalSendMsgs,totalSendFlows);

            }else {
                logger.info("loadData finish.There's no result.");
            }
        } catch (Exception e) {
            logger.error("loadData error.[sql:"+sql+"]",e);
        }finally {
            DBUtil.close(rs,stat,conn);
        }
    }

    @Override
    public void run() {

        if(Gateway.allChannels.size()>maxConnections){
            maxConnections = Gateway.allChannels.size();
        }

        long now = System.currentTimeMillis();
        // Whole seconds since the shared Gateway.lastStatisticDateTime, truncated; 2500 ms gives
        // 2.
        int times = (int)((now-Gateway.lastStatisticDateTime)/1000);
        Gateway.lastStatisticDateTime = now;

        long nowRecvMsgs = Gateway.gwTotalMsgCnt.get();
        long addedRecvMsgs = nowRecvMsgs-lastRecvMsgs;
        lastRecvMsgs = nowRecvMsgs;
        // A counter reading below the last one would give a negative delta, so it is clamped to 0.
        if(addedRecvMsgs<0){
            addedRecvMsgs = 0;
        }
        // For example, 300 new messages over 60 s gives 5.0; when times is 0 the division is
        // skipped.
        if(times!=0){
            throughput_messages = ArithUtil.div(addedRecvMsgs,times,4);
        }

        saveGWStatistician();

    }

    private void saveGWStatistician(){
        long time = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder(512);
        // The UPDATE also matches type_name, while loadData matches gw_address only.
        sql.append(" UPDATE ").append("t_gateway").append(" SET end_time= ").append(time).append(" , current_session= ")
                .append(Gateway.allChannels.size()).append(" , current_terminal= ").append(TerminalManager.getTerminals().size())
                .append(" , max_session= ").append(maxConnections).append(" , total_messages= ").append(Gateway.gwTotalMsgCnt.get()+lastTotalRecvMsgs)
                .append(" , total_flow= ").append(Gateway.gwTotalFlowCnt.get()+lastTotalRecvFlows).append(" , total_send_message= ")
                .append(totalSendMsgs).append(" , total_send_flow= ").append(totalSendFlows).append(" , throughput_messages= ")
                .append(throughput_messages).append(" WHERE gw_address='").append(Gateway.gwAddress).append("' AND type_name='")
                .append(Gateway.terminalType).append("'");

        Connection conn = null;
        Statement stat = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.createStatement();
            int updateRst = stat.executeUpdate(sql.toString());
            logger.debug(sql.toString());
            // Exactly one matched row counts as success; zero or several rows are only logged,
            // with no exception.
            if (updateRst == 1) {
                logger.info("update statistician data success.");
            } else {
                logger.info("update statistician data failed.[sql:"+sql+"]");
            }
        } catch (Exception e) {
            logger.error("update Statistician error.[sql:"+sql+"]", e);
            // Besides logging, the exception goes to WatchDog; it is not rethrown, so run()
            // returns normally.
            WatchDog.reportException(e);
        } finally {
            DBUtil.close(stat, conn);
        }
    }
}
