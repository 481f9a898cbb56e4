/*
 * Checks the day change in StatisticTask. With its private currDate forced to a past day that
 * already has a statistic row, one run must write the day's message counter into that row and
 * reset the counter to 0. The test row is deleted afterwards.
 */
package cn.com.selralor.tstar.gateway.statistics;

import static org.junit.Assert.assertEquals;

import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.GatewayProcess;

import java.lang.reflect.Field;

import org.junit.Test;

public class StatisticTaskTest {

    @Test
    public void dayChangeStoresThePreviousDaysLastCount() throws Exception {
        String gw = "stat-" + System.currentTimeMillis();
        Gateway.todayTotalMsgCnt.set(0);
        StatisticTask task = new StatisticTask(gw);
        GatewayProcess.sql("INSERT INTO statistic (gw_address, stat_date) VALUES ('" + gw + "', '2000-01-01')");
        // currDate is private, so reflection sets it to the row's date, and run then sees today as
        // a new day.
        Field currDate = StatisticTask.class.getDeclaredField("currDate");
        currDate.setAccessible(true);
        currDate.set(task, "2000-01-01");

        Gateway.todayTotalMsgCnt.set(42);
        task.run();

        assertEquals("42", GatewayProcess.query("SELECT total_messages FROM statistic WHERE gw_address='" + gw + "' AND stat_date='2000-01-01'"));
        assertEquals(0, Gateway.todayTotalMsgCnt.get());
        GatewayProcess.sql("DELETE FROM statistic WHERE gw_address='" + gw + "'");
    }
}
