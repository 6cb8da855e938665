package com.jalretia.cluster.kafka

import com.jalretia.cluster.contracts.AbstractMessageHandler
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.consumer.Consumer

abstract class StreamConsumer(
  private val mConsumer: Consumer<String, IContainer>,
  private val messageHandler: AbstractMessageHandler,
  val mType: IClusterContext.Type,
  private val mTimeout: Duration? = Duration.ofSeconds(1),
  val mStopped: AtomicBoolean = AtomicBoolean(false)
) : Runnable {

  override fun run() {
    // A handler stopped through unsubscribe ends its consumer too.
    try {
    while (!this.mStopped.get() && !messageHandler.isStopped()) {
      val records = mConsumer.poll(this.mTimeout)
      try {
        for (record in records) {
          messageHandler.handle(record.value())
        }
        // Reached only if every record in the batch was handled, so a batch is committed whole or
        // not at all.
        this.mConsumer.commitSync()
      } catch (ignored: Exception) {
        // The batch is not committed; its partitions are rewound so the next poll returns it again
        for (partition in records.partitions()) {
          if (partition in mConsumer.assignment()) {
            mConsumer.seek(partition, records.records(partition)[0].offset())
          }
        }
      }
    }
    } finally {
    // Runs once the loop ends or throws, on the thread that ran the loop.
    this.mConsumer.close()
    }
  }

  fun stop() {
    // Takes effect once the current poll returns, which can be up to mTimeout later.
    this.mStopped.set(true)
  }
}
