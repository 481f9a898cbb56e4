/*
 * Wraps a Kafka 0.8 producer that sends values of type T to any topic, encoding them with the
 * encoder class the caller names.
 */
package cn.com.selralor.tstar.common.kafka;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

/**
 * Kafka 0.8 同步生产者
 */
public class KafkaWriter<T> {

    /**
     * Every message carries this same key.
     */
    private static final Byte KEY = 0;

    private final Producer<Byte, T> producer;

    public KafkaWriter(String brokerList, String encoderClassName) {
        Properties props = new Properties();
        props.put("metadata.broker.list", brokerList);
        props.put("serializer.class", encoderClassName);
        props.put("key.serializer.class", KeyEncoder.class.getName());
        props.put("request.required.acks", "1");
        // With the sync type and acks of 1, write blocks until the partition leader acknowledges,
        // or it throws.
        props.put("producer.type", "sync");
        producer = new Producer<>(new ProducerConfig(props));
    }

    public void write(String topic, T data) {
        producer.send(new KeyedMessage<Byte, T>(topic, KEY, data));
    }
}
