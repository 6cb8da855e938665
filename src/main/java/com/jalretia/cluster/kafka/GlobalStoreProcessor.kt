/*
 * A Kafka Streams processor that keeps a scope's key-value store in step with incoming records and
 * reports each change to the listener manager. init looks up the store by the scope name, so the
 * store must exist under that name. process compares the new value with the stored one to decide
 * between delete, insert and update.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.ListenerManager
import com.tordara.jalretia.lib.container.contracts.IContainer
import org.apache.kafka.streams.processor.AbstractProcessor
import org.apache.kafka.streams.processor.ProcessorContext
import org.apache.kafka.streams.state.KeyValueStore

class GlobalStoreProcessor(private val mScope: String, private val mListenerManager: ListenerManager) :
    AbstractProcessor<String, IContainer.Value>() {
    private lateinit var kvStore: KeyValueStore<String, IContainer.Value>

    override fun init(context: ProcessorContext) {
        super.init(context)

        kvStore = context.getStateStore(mScope) as KeyValueStore<String, IContainer.Value>
    }
    override fun process(key: String, value: IContainer.Value?) {
        println("############ $key $value")

        val oldValue = kvStore.get(key)

        // A null value is a tombstone: remove the existing entry
        if( value == null && oldValue != null ) {
            kvStore.delete(key)
            mListenerManager.notifyDelete(mScope, key, oldValue)
        }

        // For example, if key a holds 1 and the value 2 arrives, the store puts 2 and calls
        // notifyUpdate(a, 2, 1). A null value for a key with nothing stored changes nothing.
        if( value != null ) {
            kvStore.put(key, value)
            if( oldValue == null ) {
                mListenerManager.notifyInsert(mScope, key, value)
            } else {
                mListenerManager.notifyUpdate(mScope, key, value, oldValue)
            }
        }
    }
}
