/*
 * Runs one BaseHandle as a Storm bolt. prepare stores the collector and context, initializes the
 * handle and sets up the alarmer from the handle's configuration. execute then passes each
 * incoming RPTuple through the handle and emits the result on the single "data" field. With acking
 * on, outputs are anchored to their input and each input ends in ack or fail. setHandle and setAck
 * must be called before submission, since prepare and execute use both.
 */
package cn.com.selralor.tstar.rp.common;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import cn.com.selralor.tstar.common.alarm.TStarAlarmer;
import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.RPTuple;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPBaseProcessor: 数据流处理算子行为类
 * <p>
 */
public class RPBaseProcessor implements IRichBolt {
	private static Logger logger = LoggerFactory.getLogger(RPBaseProcessor.class);

	public TopologyContext context;
	public Map topologyConf;
	/**
	 * When false, no ack or fail is ever sent.
	 */
	private boolean isAck = false;
	private OutputCollector collector;

	private RPTuple currentTuple = null;
	private BaseHandle handle;

	public void setAck(boolean isAck) {
		this.isAck = isAck;
	}

	public BaseHandle getHandle() {
		return handle;
	}

	public void setHandle(BaseHandle handle) {
		this.handle = handle;
	}

	public void cleanup() {
	}

	/**
	 * 算子的主业务逻辑，根据tuple类型进行处理，业务类对外表现为一个handle方法
	 *
	 * @param input
	 */
	public final void execute(Tuple input) {
		try {
			// Upstream components send one value per tuple, an RPTuple at position 0.
			currentTuple = (RPTuple) input.getValue(0);

			// 根据RPTuple的消息类型进入对应的数据处理逻辑
			RPTuple tuple = handle.handle(currentTuple);

			// A null result drops the record; with acking it is still acked so the spout does not
			// replay it.
			if (tuple == null) {
				if (isAck) {
					collector.ack(input);
				}
				return;
			}

			if (!isAck) {
				collector.emit(new Values(tuple));
			} else {
				// Anchoring makes a failure further down the chain replay the original spout
				// record.
				collector.emit(input, new Values(tuple));
				collector.ack(input);
			}
		} catch (Exception e) {
			logger.error("Data Process Error.", e);

			String executorInfo = "[" + context.getThisComponentId() + "-" + context.getThisTaskId() + "] ";
			String stackTrace = ExceptionUtils.getStackTrace(e);
			TStarAlarmer.getInstance().alarm(executorInfo + stackTrace);

			if (isAck) {
				// Failing lets the spout resend the record; without acking it is lost after the
				// alarm.
				collector.fail(input);
			}
		}
	}

	public final void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		this.topologyConf = stormConf;
		this.context = context;

		try {
			handle.init();
		} catch (Exception e) {
			logger.error(context.getThisComponentId() + "[prepare]: init error.", e);
			// Stops the worker JVM rather than run with an uninitialized handle.
			System.exit(-1);
		}

		// appName is put into this map by AppDriver; alarmRoot must come from rp.xml or the
		// processor's own file.
		String modelName = "RP-" + handle.processorConf.get("appName");
		String alarmRootDir = handle.processorConf.get("alarmRoot");

		TStarAlarmer.init(alarmRootDir, modelName);
	}

	public final void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("data"));
	}

	public Map<String, Object> getComponentConfiguration() {
		return null;
	}
}
