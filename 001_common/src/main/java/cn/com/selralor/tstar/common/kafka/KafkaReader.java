/*
 * Wraps a Kafka 0.8 high-level consumer, found through ZooKeeper, so that callers can pull the
 * decoded messages of one topic one at a time. The constructor connects and asks for exactly one
 * stream of the topic, then keeps that stream's iterator. read() takes the next message from the
 * iterator. close() shuts the connector down, and no read should follow it.
 */
package cn.com.selralor.tstar.common.kafka;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.serializer.Decoder;

/**
 * Kafka 0.8 高级消费者，逐条读取一个 topic
 */
public class KafkaReader<T> {

    private final ConsumerConnector consumer;
    private final ConsumerIterator<byte[], T> iterator;

    public KafkaReader(String zkList, String topic, String groupId, Decoder<T> decoder) {
        Properties props = new Properties();
        props.put("zookeeper.connect", zkList);
        props.put("group.id", groupId);
        // With "smallest", a group that has no committed offset starts at the earliest retained
        // message instead of only at new ones. This lets a new group read a message that was
        // produced before it subscribed.
        props.put("auto.offset.reset", "smallest");
        props.put("zookeeper.connection.timeout.ms", "10000");

        consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
        // The key decoder is passed as null and the value decoder is the caller's.
        Map<String, List<KafkaStream<byte[], T>>> streams =
                consumer.createMessageStreams(Collections.singletonMap(topic, 1), null, decoder);
        // Exactly one stream was requested for the topic, so index 0 of its list exists.
        iterator = streams.get(topic).get(0).iterator();
    }

    /**
     * 读取下一条数据，没有数据时等待
     */
    public T read() {
        // Blocks until a message arrives. With no messages it waits indefinitely.
        return iterator.next().message();
    }

    /**
     * 关闭消费者，释放连接和拉取线程
     */
    public void close() {
        consumer.shutdown();
    }
}
