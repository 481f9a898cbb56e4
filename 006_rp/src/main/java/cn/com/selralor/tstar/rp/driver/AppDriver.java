/*
 * Builds and submits a Storm topology for the application named by the first argument. A Kafka
 * spout reading the app's topic feeds a linear chain of bolts, one RPBaseProcessor per handler
 * listed in process.xml, each subscribed to the component before it. A second argument, a config
 * directory, selects cluster submission after putting that directory ahead of the classpath.
 * Without it the topology runs in an in-process LocalCluster. init must run before runLocally or
 * runRemotely, since it fills builder and stormConf and reads the static appName set by main.
 */
package cn.com.selralor.tstar.rp.driver;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.topology.BoltDeclarer;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.ProcessorContainer;
import cn.com.selralor.tstar.common.process.RPTuple;
import cn.com.selralor.tstar.rp.common.RPBaseProcessor;
import cn.com.selralor.tstar.rp.processor.KafkaSpout;
import cn.com.selralor.tstar.rp.serializer.RPTupleSerializer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * AppDriver: 任务驱动类，用于设置Topolody拓扑下的算子链和提交任务
 * <p>
 */
public class AppDriver {
	private static Logger logger = LoggerFactory.getLogger(AppDriver.class);
	private static String appName;
	private Config stormConf;
	private AppConfig appConf;
	private TopologyBuilder builder;
	private boolean isLocal = false;

	public static void main(String[] args) {
		AppDriver driver = new AppDriver();

		if (args == null || args.length <= 0) {
			logger.error("Missing input parameters");
			System.exit(1);
		}

		appName = args[0];

		if (args.length > 1) {
			try {
				// Must run before init, so the Spring contexts created there find the app's XML
				// files in this directory.
				loadResourceDir(args[1]);
			} catch (Exception e) {
				logger.error("Load config file error.", e);
				System.exit(1);
			}
			driver.init();
			try {
				driver.runRemotely();
			} catch (AlreadyAliveException e1) {
				logger.error("App Exist, Rename App.", e1);
			} catch (InvalidTopologyException e2) {
				logger.error("Invalid App.", e2);
			} catch (AuthorizationException e3) {
				logger.error("Not authorized to submit App.", e3);
			}
		} else {
			// Must be set before init, which picks the consumer group id from it.
			driver.isLocal = true;
			driver.init();
			driver.runLocally();
		}
	}


	/**
	 * 初始化Topology，主要包括：
	 * 1、处理算子配置
	 * 2、构造Spout，这里是kafka发布系统Kafka
	 * 3、分组，相关算子初始化，加入算子链
	 * 4、设置StormConf
	 */
	private void init() {

		ApplicationContext context = new ClassPathXmlApplicationContext(appName + ".xml");
		ApplicationContext processContext = new ClassPathXmlApplicationContext("process.xml");

		appConf = (AppConfig) context.getBean("app");
		ProcessorContainer container = (ProcessorContainer) processContext.getBean("processors");

		List<BaseHandle> processorLst = container.getProcessorList();

		Configuration globalConf = Configuration.getInstance();
		try {
			globalConf.load("rp.xml");
		} catch (Exception e) {
			logger.error("Load rp.xml failed.", e);
			System.exit(1);
		}
		builder = new TopologyBuilder();
		String name = "kafkaspout";
		String topicForSpout = appConf.getTopic();

		Properties kafkaProperties = new Properties();
		kafkaProperties.put("zookeeper.connect", globalConf.get("zookeeper.list"));

		// Local and cluster runs get different group ids. For example, topic "gps" and app "car"
		// give "gps_car" or "gps_RP_car_LOCAL", so a local test keeps its own offsets and does not
		// take messages from the deployed topology.
		if (!isLocal) {
			kafkaProperties.put("group.id", topicForSpout + "_" + appName);
		} else {
			kafkaProperties.put("group.id", topicForSpout + "_RP_" + appName + "_LOCAL");
		}

		kafkaProperties.put("zookeeper.connection.timeout.ms", "2000");
		kafkaProperties.put("consumer.timeout.ms", "500");
		// A group with no stored offset starts at the earliest message in the topic.
		kafkaProperties.put("auto.offset.reset", "smallest");
		kafkaProperties.put("auto.commit.interval.ms", "30000");

		builder.setSpout(name, new KafkaSpout(kafkaProperties, topicForSpout), appConf.getInputNum());

		for (int i = 0; i < processorLst.size(); i++) {
			BaseHandle handler = processorLst.get(i);
			RPBaseProcessor processor = new RPBaseProcessor();
			String pname = handler.getName();
			String userConfName = appName + "-" + pname + ".xml";

			try {
				// The map starts from rp.xml, the per-processor file such as "car-parser.xml"
				// overrides any keys it repeats, and appName is added last for
				// RPBaseProcessor.prepare.
				handler.setProcessorConf(Configuration.load2Map("rp.xml"));
				handler.getProcessorConf().putAll(Configuration.load2Map(userConfName));
				handler.getProcessorConf().put("appName", appName);
				handler.setTerminalType(appConf.getTerminalType());

				if (handler.processorConf.size() == 0) {
					logger.error("Invalid Config File: " + userConfName);
					System.exit(-1);
				}
			} catch (ConfigurationException e) {
				logger.error("Load config error:  {}{}", e.getMessage(), e);
				System.exit(-1);
			}

			processor.setHandle(handler);
			// Any nonzero reliable value turns on anchoring and acking in the bolt.
			processor.setAck(appConf.getReliable() != 0);

			BoltDeclarer boltDeclarer = builder.setBolt(pname, processor, handler.getTasknum());

			// 分组方式：0 shuffle，1 fields，2 localOrShuffle
			switch (handler.getGrouping()) {
				case 0:
					boltDeclarer.shuffleGrouping(name);
					break;
				case 1:
					boltDeclarer.fieldsGrouping(name, new Fields("data"));
					break;
				case 2:
					boltDeclarer.localOrShuffleGrouping(name);
					break;
				default:
					break;
			}

			// The next handler subscribes to this bolt, which makes the process.xml order the
			// processing order.
			name = pname;
		}

		stormConf = new Config();
		stormConf.setDebug(false);
		// With Java fallback off, every type sent between workers must be registered with Kryo;
		// RPTuple is registered below with its own serializer.
		stormConf.setFallBackOnJavaSerialization(false);

		if (appConf.getReliable() == 0) {
			// With zero ackers Storm treats each emitted tuple as acked at once, matching bolts
			// that never ack.
			stormConf.setNumAckers(0);
		}

		stormConf.registerSerialization(RPTuple.class, RPTupleSerializer.class);
		stormConf.setNumWorkers(appConf.getWorkNum());
		// Caps un-acked tuples in flight per spout task and only matters when ackers run.
		stormConf.setMaxSpoutPending(5000);
	}

	public void runLocally() {
		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology(appName, stormConf, builder.createTopology());
	}

	public void runRemotely() throws AlreadyAliveException, InvalidTopologyException, AuthorizationException {
		// Throws AlreadyAliveException when a topology with this appName is already running.
		StormSubmitter.submitTopologyWithProgressBar(appName, stormConf, builder.createTopology());
	}

	private static void loadResourceDir(String filepath) throws Exception {
		File file = new File(filepath);
		// Java 9+ 的系统类加载器不是 URLClassLoader：配置目录加入线程上下文类加载器（Spring 与配置加载都用它），
		// 目录中的配置先于类路径（storm jar 的拓扑 jar）中的同名文件
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { file.toURI().toURL() },
				Thread.currentThread().getContextClassLoader()) {
			@Override
			public URL getResource(String name) {
				// Looks in the config directory first, so a file there wins over a same-named file
				// in the jar; the parent is asked only when the file is absent.
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		});
	}
}
