/*
 * Checks that RPBaseProcessor in ack mode acknowledges a tuple even when its JSONParser handle
 * drops it. Tuple and IOutputCollector are dynamic proxies: the tuple answers getValue with the
 * prepared RPTuple and every other method with null, and the collector records each method name
 * called on it. The final assertion therefore shows that ack was the only call, with no emit.
 */
package cn.com.selralor.tstar.rp.common;

import static org.junit.Assert.assertEquals;

import backtype.storm.task.IOutputCollector;
import backtype.storm.task.OutputCollector;
import backtype.storm.tuple.Tuple;

import cn.com.selralor.tstar.common.process.RPTuple;
import cn.com.selralor.tstar.common.process.module.JSONParser;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RPBaseProcessorTest {

    @Test
    public void reliableModeAcksATupleTheHandlerFiltersOut() {
        RPTuple rpTuple = new RPTuple();
        // "speed=60" is not JSON, so JSONParser yields nothing for it.
        rpTuple.setMsgBody("speed=60".getBytes(StandardCharsets.UTF_8));
        Tuple input = (Tuple) Proxy.newProxyInstance(Tuple.class.getClassLoader(), new Class<?>[] {Tuple.class},
                (proxy, method, args) -> "getValue".equals(method.getName()) ? rpTuple : null);
        List<String> calls = new ArrayList<>();
        IOutputCollector collector = (IOutputCollector) Proxy.newProxyInstance(IOutputCollector.class.getClassLoader(),
                new Class<?>[] {IOutputCollector.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });

        RPBaseProcessor processor = new RPBaseProcessor();
        processor.setHandle(new JSONParser());
        processor.setAck(true);
        // prepare gets an empty config map and a null context; the real OutputCollector forwards
        // to the recording proxy.
        processor.prepare(new java.util.HashMap<>(), null, new OutputCollector(collector));
        processor.execute(input);

        assertEquals("[ack]", calls.toString());
    }
}
