/*
 * Binds AbstractMessageConsumer to the QUEUE cluster context type, forwarding the consumer,
 * listener manager and poll timeout, which defaults to one second.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.ListenerManager
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import org.apache.kafka.clients.consumer.Consumer

class QueueConsumerAbstract(
  consumer: Consumer<String, IContainer>,
  listenerManager: ListenerManager,
  timeout: Duration? = Duration.ofSeconds(1)
) : AbstractMessageConsumer(consumer, listenerManager, IClusterContext.Type.QUEUE, timeout)
