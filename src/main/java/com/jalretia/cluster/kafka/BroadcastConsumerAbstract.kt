/*
 * A message consumer fixed to the TOPIC type. It passes its consumer, listener manager and
 * one-second default timeout unchanged to AbstractMessageConsumer.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.ListenerManager
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import org.apache.kafka.clients.consumer.Consumer

class BroadcastConsumerAbstract(
    consumer: Consumer<String, IContainer>,
    listenerManager: ListenerManager,
    timeout: Duration? = Duration.ofSeconds(1.toLong())
) : AbstractMessageConsumer(
    consumer,
    listenerManager,
    IClusterContext.Type.TOPIC,
    timeout
)
