/*
 * Implements the cluster accessor on Kafka, handing locking and service discovery to the ZooKeeper
 * service. Each scope passed to registerStore gets one KafkaStreams instance with a global
 * key-value store fed from the topic named after the scope. get and query read that local store,
 * while set and delete go through a StoreProducer instead of writing to the store. subscribe
 * starts one consumer thread per handler, and the send methods go through a MessageProducer. start
 * must run before any write or send, because both producers are lateinit and set only there; mLock
 * serialises creating and removing streams and consumers.
 */
package com.jalretia.cluster.kafka

import com.google.common.annotations.VisibleForTesting
import com.google.inject.Inject
import com.google.inject.Singleton
import com.jalretia.cluster.ListenerManager
import com.jalretia.cluster.contracts.AbstractClusterListener
import com.jalretia.cluster.contracts.AbstractClusterMember
import com.jalretia.cluster.contracts.AbstractMessageHandler
import com.jalretia.cluster.contracts.IClusterAccessor
import com.jalretia.cluster.contracts.IClusterContext
import com.jalretia.cluster.contracts.ILockService
import com.jalretia.cluster.exceptions.ScopeNotRegisteredError
import com.jalretia.cluster.kafka.contracts.IBrokersProvider
import com.jalretia.cluster.utils.ClusterService
import com.jalretia.cluster.zookeeper.ZookeeperService
import com.tordara.jalretia.lib.container.contracts.IContainer
import com.tordara.jalretia.lib.container.contracts.IContainer.Value

import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Predicate
import kotlin.concurrent.withLock

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.Serdes
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.streams.KafkaStreams
import org.apache.kafka.streams.StoreQueryParameters
import org.apache.kafka.streams.StreamsConfig
import org.apache.kafka.streams.Topology
import org.apache.kafka.streams.processor.ProcessorSupplier
import org.apache.kafka.streams.state.QueryableStoreTypes
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore
import org.apache.kafka.streams.state.Stores

@Singleton
class KafkaAccessor @Inject constructor(
    private val mZooKeeper: ZookeeperService,
    private val mBrokersProvider: IBrokersProvider,
    private val mListenerManager: ListenerManager,
    private val mLockService: ILockService = mZooKeeper,

    ) : IClusterAccessor {

    /**
     * Makes repeated start calls no-ops; stop clears it so a later start builds new producers.
     */
    private val mStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Keyed by scope. It is a concurrent map because get and query read it without mLock while
     * registration changes it under mLock.
     */
    private val mRegisteredStreams: MutableMap<String, KafkaStreams> = ConcurrentHashMap()
    /**
     * A plain list, touched only inside mLock in initConsumer and stop.
     */
    private val mConsumers: MutableList<StreamConsumer> = mutableListOf()
    private val mLock = ReentrantLock()

    /**
     * Assigned only in start; touching either producer before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mStoreProducer: StoreProducer
    private lateinit var mMessageProducer: MessageProducer

    companion object {
        const val BROADCAST_TOPIC = "broadcast"
    }

    /**
     * Every store read and write calls this first, so an unknown scope fails with
     * ScopeNotRegisteredError rather than on the !! lookups below.
     */
    private fun throwExceptionIfScopeNotRegistered(scope: String) {
        if (!mRegisteredStreams.containsKey(scope)) {
            throw ScopeNotRegisteredError("Scope $scope is not registered")
        }
    }

    /**
     * delete reaches this with a null value, so writes and deletes take the same producer path to
     * the scope topic.
     */
    private fun nullableSet(scope: String, key: String, value: Value?) {
        throwExceptionIfScopeNotRegistered(scope)
        mStoreProducer.send(scope, key, value)
    }

    /**
     * Reads only this node's copy of the global store and returns null when the key is absent; the
     * stored Value is converted to T by its own get.
     */
    override fun <T> get(scope: String, key: String): T? {
        throwExceptionIfScopeNotRegistered(scope)
        val store: ReadOnlyKeyValueStore<String, Value> = mRegisteredStreams[scope]!!.store(
            StoreQueryParameters.fromNameAndType(scope,
            QueryableStoreTypes.keyValueStore()),
        )
        return store[key]?.get()
    }

    override fun set(scope: String, key: String, value: Value) {
        nullableSet(scope, key, value)
    }

    override fun tryLock(key: String, timeout: Long): Boolean {
        return mLockService.tryLock(key, timeout)
    }

    override fun lock(key: String) {
        mLockService.lock(key)
    }

    override fun unlock(key: String) {
        mLockService.unlock(key)
    }

    override fun <E> query(scope: String, predicate: Predicate<Pair<String, E?>>, afterTime: Long): Iterator<Pair<String, E?>> {
        throwExceptionIfScopeNotRegistered(scope)
        // The store keeps no write time, so afterTime cannot narrow the entries.
        val store: ReadOnlyKeyValueStore<String, Value> = mRegisteredStreams[scope]!!.store(
            StoreQueryParameters.fromNameAndType(scope, QueryableStoreTypes.keyValueStore()),
        )
        val entries = mutableListOf<Pair<String, E?>>()
        // Entries are copied inside use so the store iterator is closed before the predicate runs;
        // null values reach the predicate as null.
        store.all().use { all -> all.forEach { entries.add(Pair(it.key, it.value?.get<E>())) } }
        return entries.filter { predicate.test(it) }.iterator()
    }

    override fun isNodeReachable(node: String, serviceName: String): Boolean {
        // True when any discovered instance of serviceName has a service id equal to node.
        return this.discoverServices(serviceName).stream().filter { it.mServiceId==node }.findFirst().isPresent
    }

    override fun delete(map: String, key: String) {
        this.nullableSet(map, key, null)
    }

    /**
     * The stream is built only for the first listener on a scope, but every listener is added to
     * the manager; unregisterStore closes the stream once the last listener on that scope is gone.
     */
    override fun registerStore(listener: AbstractClusterListener) {
        initStream(listener) {
            // No changelog topic is written for this store; its contents come from the scope topic
            // it reads.
            val storeSupplier = Stores.keyValueStoreBuilder(
                Stores.persistentKeyValueStore(listener.scope),
                Serdes.String(),
                ValueSerDes(),
            ).withLoggingDisabled()

            val streamsConfiguration = Properties()
            // One application id per scope, so the streams for "users" and "orders" run as
            // "JalreTia cluster-users" and "JalreTia cluster-orders" and keep separate state under
            // the directory below.
            streamsConfiguration[StreamsConfig.APPLICATION_ID_CONFIG] = "JalreTia cluster-${listener.scope}"
            streamsConfiguration[StreamsConfig.BOOTSTRAP_SERVERS_CONFIG] = mZooKeeper.kafkaBrokers
            streamsConfiguration[StreamsConfig.STATE_DIR_CONFIG] = "/tmp/jalretia/state"

            streamsConfiguration[StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG] =
                Serdes.StringSerde::class.java.name
            streamsConfiguration[StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG] =
                ValueSerDes::class.java.name

            val builder = Topology()

            // The source topic is the scope itself, and each record read from it passes through a
            // GlobalStoreProcessor that holds the listener manager.
            builder.addGlobalStore(
                storeSupplier,
                listener.scope,
                StringDeserializer(),
                ValueSerDes(),
                listener.scope,
                "${listener.scope}-processor",
                ProcessorSupplier<String, Value> { GlobalStoreProcessor(listener.scope, mListenerManager) },
            )

            KafkaStreams(builder, streamsConfiguration)
        }
        mListenerManager.register(listener)
    }

    /**
     * Builds a consumer that reads one record per poll and commits offsets automatically. With
     * earliest reset, a new group starts at the oldest retained record, and since each broadcast
     * handler gets a random group, every new broadcast subscriber reads the topic from its start.
     */
    private fun createConsumer(handler: AbstractMessageHandler, brokers: String, groupId: String): StreamConsumer {
        val properties = Properties().apply {
            put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers)
            put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
            put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer")
            // Given as a class name, so Kafka resolves it through the context class loader that
            // initConsumer sets.
            put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "com.jalretia.cluster.kafka.ContainerSerDes")
            put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1)
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
            put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true")

            // The provider adds its authentication settings to these same properties before the
            // consumer is built.
            mBrokersProvider.configureAuthentication(this)
        }

        val consumer = KafkaConsumer<String, IContainer>(properties)

        consumer.subscribe(listOf(handler.scope))

        // The result is a Runnable that initConsumer runs on its own thread.
        return if (handler.isQueue) QueueStream(consumer, handler) else BroadcastStream(
            consumer,
            handler,
        )
    }

    override fun unregisterStore(listener: AbstractClusterListener) {
        unregister(listener) {
            mListenerManager.unregister(listener)
        }
    }

    /**
     * The scope is checked before taking the lock. function removes the listener first, so the
     * check below sees the remaining listeners and closes the stream only after the last one
     * leaves.
     */
    private fun unregister(listener: IClusterContext, function: () -> Unit) {
        with(listener) {
            val scope = listener.scope
            throwExceptionIfScopeNotRegistered(scope)
            mLock.withLock {
                function()
                if (!mListenerManager.hasListenersOnScope(scope)) {
                    // Removing the entry lets a later registerStore for this scope build a new
                    // stream.
                    mRegisteredStreams.remove(scope)!!.close()
                }
            }
        }
    }

    private fun initConsumer(handler: AbstractMessageHandler, groupId: String) {
        mLock.withLock {

            // Kafka loads classes through the context class loader, so this class's loader is
            // set while the consumer is created and the previous one is restored afterwards.
            val contextClassLoader = Thread.currentThread().contextClassLoader
            try {
                Thread.currentThread().contextClassLoader = this::class.java.classLoader
                val consumer = createConsumer(handler, mBrokersProvider.brokers, groupId)
                mConsumers.add(consumer)
                Thread(consumer).start()
            } finally {
                Thread.currentThread().contextClassLoader = contextClassLoader
            }
        }
    }

    /**
     * execute is called only when the scope has no stream, and under mLock, so concurrent
     * registrations of one scope build a single stream.
     */
    private fun initStream(context: IClusterContext, execute: () -> KafkaStreams) {
        with(context) {
            val scope = context.scope
            mLock.withLock {
                if (!mRegisteredStreams.containsKey(scope)) {
                    val streams: KafkaStreams =
                        execute()

                    mRegisteredStreams[scope] = streams
                    // cleanUp must run before start. It deletes this stream's local state
                    // directory, so the store is rebuilt from the topic each time the stream
                    // starts.
                    streams.cleanUp()
                    streams.start()
                }
            }
        }
    }

    override fun subscribe(messageHandler: AbstractMessageHandler) {
        val scope = if (messageHandler.isQueue) {
            // Queue handlers share the scope as consumer group, so each message is consumed once.
            messageHandler.scope
        } else {
            // Broadcast handlers get their own consumer group, so each one receives every message.
            UUID.randomUUID().toString()
        }

        // The consumer group is the scope for queue handlers and a random UUID for broadcast
        // handlers.
        initConsumer(messageHandler, scope)
    }

    override fun unsubscribe(messageHandler: AbstractMessageHandler) {
        // Only the handler is stopped; its consumer stays in mConsumers until stop clears the
        // list.
        messageHandler.stop()
    }

    override fun send(member: AbstractClusterMember, message: IContainer) {
        // A direct message goes to the topic named after the member's hostname, with no key.
        mMessageProducer.send(member.mHostname, null, message)
    }

    override fun sendTopic(topic: String, key: String?, message: IContainer) {
        mMessageProducer.send(topic, key, message)
    }

    override fun sendQueue(queue: String, key: String?, message: IContainer) {
        mMessageProducer.send(queue, key, message)
    }

    override fun broadcast(message: IContainer) {
        // Every broadcast goes to the shared "broadcast" topic with no key.
        mMessageProducer.send(BROADCAST_TOPIC, null, message)
    }

    override fun start() {
        if (!mStarted.get()) {
            // Kafka loads classes through the context class loader, so this class's loader is
            // set while the producers are created and the previous one is restored afterwards.
            val contextClassLoader = Thread.currentThread().contextClassLoader
            try {
                Thread.currentThread().contextClassLoader = this::class.java.classLoader
                // Each start gives both producers a new random UUID argument.
                mStoreProducer = StoreProducer(mBrokersProvider, UUID.randomUUID().toString())
                mMessageProducer = MessageProducer(mBrokersProvider, UUID.randomUUID().toString())
                mStarted.set(true)
            } finally {
                Thread.currentThread().contextClassLoader = contextClassLoader
            }
        }
    }

    /**
     * Listeners are reset before the lock is taken. Under the lock, each stream is closed before
     * cleanUp deletes its local state, as Kafka requires; consumers are stopped next and the
     * producers closed last.
     */
    override fun stop() {
        mStarted.set(false)
        mListenerManager.reset()
        mLock.withLock {
            mRegisteredStreams.values.forEach {
                it.close()
                it.cleanUp()
            }
            mRegisteredStreams.clear()

            mConsumers.forEach { it.stop() }
            mConsumers.clear()

            mStoreProducer.close()
            mMessageProducer.close()
        }
    }

    override fun registerService(service: ClusterService) {
        mZooKeeper.registerService(service)
    }

    override fun unregisterService(service: ClusterService) {
        mZooKeeper.unregisterService(service)
    }

    override fun discoverServices(serviceName: String): Collection<ClusterService> {
        return mZooKeeper.discoverServices(serviceName)
    }

    @VisibleForTesting
    fun getRegisteredStores(): Collection<String> {
        // This is the map's live key view, so it reflects later registrations and removals.
        return mRegisteredStreams.keys
    }
}
