/*
 * Storm spout that reads one Kafka topic through the high-level consumer and emits each decoded
 * RPTuple downstream. The constructor only stores the properties and topic. open builds the
 * connector and one message iterator, nextTuple pulls from that iterator, and close commits
 * offsets and shuts the connector down. Tuples carry no message id, so Storm does not track them
 * and the empty ack and fail hooks are never called for them.
 */
package cn.com.selralor.tstar.rp.processor;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichSpout;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import cn.com.selralor.tstar.common.process.RPTuple;
import cn.com.selralor.tstar.rp.serializer.RPTupleDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSpout implements IRichSpout
{
    private static Logger logger = LoggerFactory.getLogger(KafkaSpout.class);
    
    private String topic;
    
    /**
     * Set once in open and then read by each nextTuple call; it yields the key bytes plus the
     * value already decoded into an RPTuple.
     */
    private ConsumerIterator<byte[], RPTuple> it;
    
    private Properties kafkaProperties;
    
    private SpoutOutputCollector collector;
    
    private ConsumerConnector kafkaConsumer;

    /**
     * The properties must hold a valid consumer configuration, because open turns them straight
     * into a ConsumerConfig.
     */
    public KafkaSpout(Properties kafkaProperties, String topic)
    {
        this.kafkaProperties = kafkaProperties;
        this.topic = topic;
    }

    @Override
    @SuppressWarnings(
    { "unchecked", "rawtypes" })
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector)
    {
        this.collector = collector;
        try
        {
            ConsumerConfig consumerConfig = new ConsumerConfig(kafkaProperties);
            kafkaConsumer = Consumer.createJavaConsumerConnector(consumerConfig);
            
            RPTupleDecoder decoder = new RPTupleDecoder();
            Map<String, Integer> topicCountMap = new HashMap<String, Integer>();  
            // A count of 1 asks for exactly one stream for the topic, which is why element 0 is
            // taken below.
            topicCountMap.put(topic, 1); 
            Map<String, List<KafkaStream<byte[],RPTuple>>> consumerMap = kafkaConsumer.createMessageStreams(topicCountMap, null, decoder);  
            KafkaStream<byte[],RPTuple> stream = consumerMap.get(topic).get(0);  
            it = stream.iterator();
        }
        catch (Exception e)
        {
            logger.error(context.getThisTaskId() + ":open failed", e);
            throw e;
        }
    }

    @Override
    public void nextTuple()
    {
        try
        {
            // hasNext blocks until a message arrives, or throws ConsumerTimeoutException if the
            // consumer properties set a timeout.
            if (it.hasNext())
            {
                MessageAndMetadata<byte[],RPTuple> messageWithMetadata = it.next(); 
                RPTuple tuple = messageWithMetadata.message();  
                // At most one message is emitted per call, as the single value of the one declared
                // field.
                collector.emit(new Values(tuple));
            }
        }
        catch (ConsumerTimeoutException e)
        {
            logger.debug("Kafka spout consumer timeout");
        }
    }

    @Override
    public void close()
    {
        // Offsets are committed before shutdown so the consumer group resumes after the last
        // message read.
        kafkaConsumer.commitOffsets();
        kafkaConsumer.shutdown();
    }

    @Override
    public void activate()
    {
    }

    @Override
    public void deactivate()
    {
    }

    @Override
    public void ack(Object msgId)
    {    
    }

    @Override
    public void fail(Object msgId)
    {
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer)
    {
        declarer.declare(new Fields("data"));  
    }

    @Override
    public Map<String, Object> getComponentConfiguration()
    {
        // Null means the spout adds no component-specific configuration.
        return null;
    }

}
