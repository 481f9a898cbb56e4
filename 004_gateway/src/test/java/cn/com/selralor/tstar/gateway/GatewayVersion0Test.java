/*
 * Starts a version 0 gateway and sends 50 frames from one registered terminal, each with a JSON
 * speed equal to its index. It then waits for all 50 to be stored in today's dated table and for
 * the current status in Redis to hold the last speed.
 */
package cn.com.selralor.tstar.gateway;

import static cn.com.selralor.tstar.gateway.GatewayProcess.frame;
import static cn.com.selralor.tstar.gateway.GatewayProcess.query;
import static cn.com.selralor.tstar.gateway.GatewayProcess.register;
import static cn.com.selralor.tstar.gateway.GatewayProcess.send;
import static cn.com.selralor.tstar.gateway.GatewayProcess.waitFor;

import cn.com.selralor.tstar.common.datasource.TStarRedisManager;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Gateway version 0: frames go to OrignalData<yyyyMMdd> and through the process.xml processors. */
public class GatewayVersion0Test {

    @Test(timeout = 120000)
    public void framesAreStoredAndProcessed() throws Exception {
        String id = "v0-" + System.currentTimeMillis() % 1000000;
        register("demo_car", id);
        try (GatewayProcess gateway = new GatewayProcess("demo_car",
                Collections.singletonMap("tstar.gateway.version", "0"), Collections.<String, String>emptyMap());
             Socket terminal = new Socket("127.0.0.1", gateway.port)) {
            // SaveOriginalDataToDB writes a batch of 50
            for (int i = 0; i < 50; i++) {
                send(terminal, frame(id, 2, i, "{\"speed\":" + i + "}"));
            }
            // The table name is the fixed prefix plus today's date formatted as yyyyMMdd.
            String table = "OrignalData" + new SimpleDateFormat("yyyyMMdd").format(new Date());
            waitFor(30, () -> "50".equals(query("SELECT count(*) FROM " + table + " WHERE terminalID='" + id + "' AND type_name='demo_car'")));
            waitFor(30, () -> {
                try (Jedis jedis = TStarRedisManager.getInstance().getJedis()) {
                    // 49 is the speed carried by the last of the 50 frames, whose indices run from
                    // 0 to 49.
                    return "49".equals(jedis.hget("CUR_STATUS:demo_car:" + id, "speed"));
                }
            });
        }
    }
}
