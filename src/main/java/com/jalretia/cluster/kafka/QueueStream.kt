/*
 * Runs the StreamConsumer poll loop under the QUEUE type: each polled container goes to the
 * message handler, and batches that fail are rewound.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.contracts.AbstractMessageHandler
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import org.apache.kafka.clients.consumer.Consumer

class QueueStream(
    consumer: Consumer<String, IContainer>,
    messageHandler: AbstractMessageHandler,
    timeout: Duration? = Duration.ofSeconds(1)
) : StreamConsumer(consumer, messageHandler, IClusterContext.Type.QUEUE, timeout)
