/*
 * Runs an app's processing chain in one JVM without Storm, for testing. It reads a fixed number of
 * records from Kafka, turns each into an RPTuple and passes it through the handlers listed in
 * process.xml in order, then exits. The first argument names the app. process-common.xml supplies
 * the ZooKeeper list, topic, broker list and record count, and must be loaded into the shared
 * Configuration before readDataFromKafka runs.
 */
package cn.com.selralor.tstar.rp.driver;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.entity.TStarDataDecoder;
import cn.com.selralor.tstar.common.kafka.KafkaReader;
import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.ProcessorContainer;
import cn.com.selralor.tstar.common.process.RPTuple;

import java.util.List;
import java.util.Random;

import kafka.serializer.Decoder;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * RunLocalDriver:本地运行class
 */
public class RunLocalDriver {
    private static Logger LOG = LoggerFactory.getLogger(AppDriver.class);

    private static String ZOOKEEPER_LIST = "kafka.zookeeper.list";
    private static String Broker_LIST = "kafka.broker.list";
    private static String TOPIC = "kafka.topic";
    private static String TEST_COUNT = "test.record.count";

    private KafkaReader<TStarData> reader;
    private String processName;

    static Configuration conf = Configuration.getInstance();

    public RunLocalDriver(String processName) {
        this.processName = processName;
    }

    /**
     * 本地process流程的执行方法
     */
    public static void main(String[] args) {
        try {
            conf.load("process-common.xml");
        } catch (ConfigurationException e) {
            LOG.error("load conf error!", e);
            return;
        }
        LOG.info("begin parse TstarData!");
        // A random five-character group id gives every run its own consumer group, so runs never
        // share stored offsets.
        new RunLocalDriver(args[0]).readDataFromKafka(conf.get(ZOOKEEPER_LIST), conf.get(TOPIC), getRandomString(5));
    }

    /**
     * 从kafka中读取数据
     */
    public void readDataFromKafka(String zklist, String topic, String groupId) {

        // The reader is created once per instance and reused by later calls.
        if (reader == null) {
            Decoder<TStarData> decoder = new TStarDataDecoder();
            LOG.info("[kafkaDataReader]: create KafkaReader for TSTARData.");
            reader = new KafkaReader<TStarData>(zklist, topic, groupId, decoder);
        }
        //从kafka中获取指定条数数据
        int sum = 0;
        // Throws NumberFormatException if test.record.count is missing or not an integer.
        int records_count = Integer.valueOf(conf.get(TEST_COUNT));
        // 应用的终端类型（<app>.xml 的 app），与 AppDriver 一样交给各算子
        ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(processName + ".xml");
        String terminalType = ((AppConfig) appContext.getBean("app")).getTerminalType();
        appContext.close();
        // sum is incremented before the check. With a count of 3, records 1 to 3 are processed and
        // the loop exits when sum reaches 4.
        while (true) {
            sum++;
            if (sum > records_count) {
                break;
            }
            LOG.info(" the " + sum + " parse !");

            TStarData tdata = reader.read();

            // Prints the decoded header followed by the body decoded with the platform charset.
            System.out.println(tdata.toString() + "{" + new String(tdata.getMsgBody()) + "}");

            RPTuple rpTuple = new RPTuple();
            rpTuple.setCmdID(tdata.getCmdID());
            rpTuple.setTerminalID(tdata.getTerminalID());
            rpTuple.setTime(tdata.getTime());
            rpTuple.setCmdSerialNo(tdata.getCmdSerialNo());
            rpTuple.setMsgBody(tdata.getMsgBody());

            // 读取process流程
            ClassPathXmlApplicationContext processContext = new ClassPathXmlApplicationContext("process.xml");
            ProcessorContainer container = (ProcessorContainer) processContext.getBean("processors");
            List<BaseHandle> processorLst = container.getProcessorList();

            //local模式下加载算子流程
            for (BaseHandle handle : processorLst) {
                String userConfName = processName + "-" + handle.getName() + ".xml";
                handle.setTerminalType(terminalType);
                try {
                    // Unlike AppDriver, this map holds only the per-processor file plus
                    // broker.list; rp.xml keys and appName are not added.
                    handle.setProcessorConf(Configuration.load2Map(userConfName));
                    handle.getProcessorConf().put("broker.list", conf.get(Broker_LIST));
                    handle.init();
                } catch (Exception e) {
                    // An init failure is only logged, and the handler still receives the tuple.
                    LOG.error("init error! {}", e.getMessage());
                }
                rpTuple = handle.handle(rpTuple);
                // A null result ends the chain for this record, as a null result in the Storm bolt
                // emits nothing.
                if (rpTuple == null) {
                    break;
                }
            }
            processContext.close();
        }
        // Undoes the final increment, so the printed number equals the record count.
        System.out.println("run local process " + --sum +" records seccessful!");
        reader.close();
        System.exit(0);
    }

    /**
     * 产生随机字符串
     *
     * @param length
     * @return
     */
    public static String getRandomString(int length) {
        // The 62 characters match the bound passed to nextInt, so every index from 0 to 61 is
        // valid.
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }
}
