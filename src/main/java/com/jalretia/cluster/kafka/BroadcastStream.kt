/*
 * A StreamConsumer fixed to the TOPIC type. It passes its consumer, message handler and one-second
 * default timeout on unchanged.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.contracts.AbstractMessageHandler
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import org.apache.kafka.clients.consumer.Consumer

class BroadcastStream(
    consumer: Consumer<String, IContainer>,
    messageHandler: AbstractMessageHandler,
    timeout: Duration? = Duration.ofSeconds(1.toLong())
) : StreamConsumer(
    consumer,
    messageHandler,
    IClusterContext.Type.TOPIC,
    timeout
)
