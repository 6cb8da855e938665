/*
 * A Runnable that polls a Kafka consumer in a loop. It passes each record's topic and value,
 * tagged with this consumer's fixed type, to the listener manager. The stop flag is checked only
 * once per pass of the loop. A stop therefore takes effect only after the current poll (one second
 * by default) and its batch finish. The consumer is closed when run ends.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.ListenerManager
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords

abstract class AbstractMessageConsumer(
    private val mConsumer: Consumer<String, IContainer>,
    private val mListenerManager: ListenerManager,
    val mType: IClusterContext.Type,
    private val mTimeout: Duration? = Duration.ofSeconds(1.toLong())
) : Runnable {
    private val mStop = AtomicBoolean(false)
    override fun run() {
        try {
            while (mStop.get() == false) {
                val records: ConsumerRecords<String, IContainer> = mConsumer.poll(mTimeout)

                for (record in records) {
                    mListenerManager.handleMessage(record.topic(), mType, record.value())
                }
            }
        } finally {
            // Runs once the loop ends or throws, on the thread that ran the loop.
            mConsumer.close()
        }
    }

    fun stop() {
        mStop.set(true)
    }

}
