package com.jalretia.cluster.kafka.contracts

import java.util.Properties
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

/**
 * Kafka producer with string keys, whose values are written by the serializer class named by
 * [serializerClassName] (of type S). Each send waits for the broker's acknowledgement.
 */
abstract class AbstractProducer<V, S>(
    brokersProvider: IBrokersProvider,
    clientId: String,
    serializerClassName: String
) {
    private val mProducer: KafkaProducer<String, V>

    init {
        val properties = Properties().apply {
            put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, brokersProvider.brokers)
            put(ProducerConfig.CLIENT_ID_CONFIG, clientId)
            put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer::class.java.name)
            put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, serializerClassName)
            brokersProvider.configureAuthentication(this)
        }
        mProducer = KafkaProducer(properties)
    }

    /**
     * Sends [message] to [topic] under [key]; a null message is a tombstone that deletes the key
     * from a store.
     */
    fun send(topic: String, key: String? = null, message: V?) {
        mProducer.send(ProducerRecord<String, V>(topic, key, message)).get()
    }

    fun close() {
        mProducer.close()
    }
}
