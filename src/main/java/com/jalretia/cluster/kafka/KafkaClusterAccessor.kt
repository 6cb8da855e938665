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
import com.jalretia.cluster.kafka.contracts.AbstractProducer
import com.jalretia.cluster.kafka.contracts.IBrokersProvider
import com.jalretia.cluster.utils.ClusterService
import com.jalretia.cluster.zookeeper.ZookeeperService
import com.tordara.jalretia.lib.container.contracts.IContainer

import java.util.HashMap
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Predicate

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.Serdes
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.streams.KafkaStreams
import org.apache.kafka.streams.StoreQueryParameters
import org.apache.kafka.streams.StreamsConfig
import org.apache.kafka.streams.Topology
import org.apache.kafka.streams.processor.ProcessorSupplier
import org.apache.kafka.streams.state.KeyValueStore
import org.apache.kafka.streams.state.QueryableStoreTypes
import org.apache.kafka.streams.state.StoreBuilder
import org.apache.kafka.streams.state.Stores

/**
 * Accessor through which is possible to interact with the cluster
 */
@Singleton
class KafkaClusterAccessor @Inject constructor(
   private val mZooKeeper: ZookeeperService,
   private val mBrokersProvider: IBrokersProvider,
   private val mListenerManager: ListenerManager,
   private val mLockService: ILockService = mZooKeeper,
) : IClusterAccessor {
   private var mStarted: AtomicBoolean = AtomicBoolean(false)
   private val mRegisteredStreams: MutableMap<String, KafkaStreams> = ConcurrentHashMap()
   private val mConsumers: MutableMap<String, AbstractMessageConsumer> = HashMap()
   private val mLock: ReentrantLock = ReentrantLock()
   private lateinit var mStoreProducer: StoreProducer
   private lateinit var mMessageProducer: MessageProducer

   /**
    * Raise an exception if a scope is not registered
    * @param scope Scope to check
    * @throws ScopeNotRegisteredError is raised if the scope is not registered
    */
   private fun throwExceptionIfScopeNotRegistered(scope: String) {
      // A scope counts as registered only once a store stream exists for it, so it must go through
      // registerStore first.
      if (scope !in mRegisteredStreams) {
         throw ScopeNotRegisteredError("Scope $scope is not registered")
      }
   }

   /**
    * Nullable set value to a key-value store
    * @param scope Scope used to identify the correct structure
    * @param key Key which identify the value in the correct structure
    * @param value Value to set, if null the key is deleted
    */
   private fun nullableSet(scope: String, key: String, value: IContainer.Value?) {
      throwExceptionIfScopeNotRegistered(scope)
      // Null is passed through unchanged so that delete can reuse this path to remove a key.
      mStoreProducer.send(scope, key, value)
   }

   /**
    * Get a value from a key in a structure
    * @param T Type of the value stored in the structure
    * @param scope Scope used to identify the correct structure
    * @param key Key which identify the value in the correct structure
    * @return value identified by the key, null if the key cannot be found
    */
   @Suppress("UNCHECKED_CAST")
   override fun <T> get(scope: String, key: String): T? {
      throwExceptionIfScopeNotRegistered(scope)
      // The state store is looked up under the scope name, which createGlobalStoreStream also uses
      // as the store name and topic.
      val value = mRegisteredStreams[scope]!!.store(StoreQueryParameters.fromNameAndType(scope, QueryableStoreTypes.keyValueStore<String, IContainer.Value>())).get(key)
      // Null when the key is absent. The cast to T is unchecked, so a stored value of another type
      // fails only where the caller uses it.
      return value?.get() as? T?
   }

   /**
    * Set a value to a key-value store
    * @param scope Scope used to identify the correct structure
    * @param key Key which identify the value in the correct structure
    * @param value Value to set
    */
   override fun set(scope: String, key: String, value: IContainer.Value) {
      nullableSet(scope, key, value)
   }

   /**
    * Try to lock a resource for a specified amount of time
    * @param key Name of the lock
    * @param timeout Milliseconds to wait for the lock
    * @return true if it was possible to lock the node, else false
    */
   override fun tryLock(key: String, timeout: Long): Boolean = mLockService.tryLock(key, timeout)

   /**
    * Lock a resource until it is possible
    * @param key Name of the lock
    */
   override fun lock(key: String) = mLockService.lock(key)

   /**
    * Unlock a resource if it is possible
    * @param key Name of the lock
    */
   override fun unlock(key: String) = mLockService.unlock(key)

   /**
    * Query the cluster
    * @param scope Scope used to identify the correct structure
    * @param predicate Predicate that manage the query
    * @param afterTime Time after which the values are queried
    * @return All the values from the cluster
    */
   override fun <E> query(scope: String, predicate: Predicate<Pair<String, E?>>, afterTime: Long): Iterator<Pair<String, E?>> {
      TODO("not implemented")
   }

   /**
    * Check if a node is reachable in a specific service
    * @param node Node to find
    * @param serviceName Service name where find the node
    * @return true if the node is reachable else false
    */
   override fun isNodeReachable(node: String, serviceName: String): Boolean {
      // Each call runs a fresh discovery and matches the node against the service id exactly.
      return discoverServices(serviceName).stream().filter { x: ClusterService -> x.mServiceId == node }.findFirst().isPresent
   }

   /**
    * Remove a single key-value pair on the cluster
    *
    * @param map Name of the map that contain the key
    * @param key Key to identify the value in the map
    */
   override fun delete(map: String, key: String) = nullableSet(map, key, null)

   /**
    * Register the [AbstractClusterListener] function to receive all the store changes
    *
    * @param listener Listener to register
    */
   override fun registerStore(listener: AbstractClusterListener) {
      // The stream is created and started at most once per scope, before the listener is
      // registered.
      initStream(listener) {
         createGlobalStoreStream(listener.scope)
      }
      mListenerManager.register(listener)
   }

   /**
    * Create the stream which instantiate a global store
    * @param scope Scope which identify the global store name
    * @return Global store stream
    */
   private fun createGlobalStoreStream(scope: String): KafkaStreams {
      // Create a persistent store for the messages
      val countStoreSupplier: StoreBuilder<KeyValueStore<String, IContainer.Value>> = Stores.keyValueStoreBuilder(
         Stores.persistentKeyValueStore(scope),
         Serdes.String(),
         ValueSerDes()
      ).withLoggingDisabled()

      // Create properties of the stream
      val streamsConfiguration = Properties().also {
         // Every global store shares this application id, and keeps its local state in a
         // directory named by its scope.
         it[StreamsConfig.APPLICATION_ID_CONFIG] = "JalreTia cluster"
         it[StreamsConfig.BOOTSTRAP_SERVERS_CONFIG] = mZooKeeper.kafkaBrokers
         it[StreamsConfig.STATE_DIR_CONFIG] = "/tmp/jalretia/state/$scope"
         // These default serdes apply to any stream operation that does not name its own serdes.
         it["default.key.serde"] = Serdes.StringSerde::class.java.name
         it["default.value.serde"] = ValueSerDes::class.java.name
      }

      val builder = Topology()
      // A global store is filled from every partition of the topic named by the scope on each
      // instance. Source and processor names are derived from the scope, so they must be unique
      // per scope.
      builder.addGlobalStore(
         countStoreSupplier,
         scope,
         StringDeserializer(),
         ValueSerDes(),
         scope,
         "$scope-processor",
         ProcessorSupplier { GlobalStoreProcessor(scope, mListenerManager) })

      return KafkaStreams(builder, streamsConfiguration)
   }

   /**
    * Create a consumer for consuming messages
    * @param context Scope is used as topic name, if group id is not specified will be used also as consumer group name
    * for queue, for topic a new uuid is generated
    * @return Consumer for consuming messages
    */
   private fun createConsumer(context: IClusterContext, brokers: String, groupId: String): AbstractMessageConsumer =
      Properties().also {
         it["bootstrap.servers"] = brokers
         it["group.id"] = groupId
         it["key.deserializer"] = StringDeserializer::class.java.name
         it["value.deserializer"] = ContainerSerDes::class.java.name
         // Each poll returns at most one record.
         it["max.poll.records"] = 1
         // A new consumer group starts at the end of the topic, so messages sent before it joined
         // are not delivered.
         it["auto.offset.reset"] = "latest"
         it["enable.auto.commit"] = "true"
      }.let { KafkaConsumer<String, IContainer>(it) }
         .apply { subscribe(listOf(context.scope)) }
         .let {
            // Queue contexts get a queue consumer and all others a broadcast consumer, both
            // feeding the same listener manager.
            if (context.isQueue) QueueConsumerAbstract(it, mListenerManager)
            else BroadcastConsumerAbstract(it, mListenerManager)
         }


   /**
    * Unregister the [AbstractClusterListener] function to receive all the store changes
    *
    * @param listener Listener to unregister
    */
   override fun unregisterStore(listener: AbstractClusterListener) {
      unregister(listener) {
         mListenerManager.unregister(listener)
      }
   }

   private fun unregister(listener: IClusterContext, function: () -> Unit) {
      val scope = listener.scope
      throwExceptionIfScopeNotRegistered(scope)
      mLock.lock()
      try {
         function()
         // The stream is closed only once the last listener on the scope has gone.
         if (!mListenerManager.hasListenersOnScope(scope)) {
            mRegisteredStreams.remove(scope)?.close()
         }
      } finally {
         mLock.unlock()
      }
   }

   /**
    * Init consumer if necessary
    * @param context Context whose scope identifies the consumer
    * @param groupId Consumer group id
    */
   private fun initConsumer(context: IClusterContext, groupId: String) {
      val scope: String = context.scope
      mLock.lock()
      try {
         // A scope holds one consumer of a single type. Mixing queue and topic handlers on the
         // same scope is rejected.
         if (mConsumers[scope] != null && mConsumers[scope]?.mType != context.type) {
            throw UnsupportedOperationException("Cannot add ${context.type} message handler, scope has already a ${mConsumers[scope]?.mType} handler")
         }

         if (mConsumers[scope] == null) {
            val thread: Thread = Thread.currentThread()
            val oldContextClassLoader: ClassLoader? = thread.contextClassLoader
            try {
               // Kafka resolves class names given as strings through the context class loader when
               // one is set. Clearing it makes the Kafka client use its own loader, and finally
               // puts the caller's loader back.
               Thread.currentThread().contextClassLoader = null
               val consumer: AbstractMessageConsumer = createConsumer(context, mZooKeeper.kafkaBrokers, groupId)
               mConsumers[scope] = consumer
               // The consumer polls on its own thread; this lock only guards creating it.
               Thread(consumer).start()
            } finally {
               Thread.currentThread().contextClassLoader = oldContextClassLoader
            }
         }
      } finally {
         mLock.unlock()
      }
   }

   /**
    * Init stream if necessary
    * @param context Context whose scope identifies the stream
    * @param execute Executed if stream has been not yet initialized
    */
   private fun initStream(context: IClusterContext, execute: () -> KafkaStreams) {
      val scope: String = context.scope
      mLock.lock()
      try {
         if (!mRegisteredStreams.containsKey(scope)) {
            val stream: KafkaStreams = execute()
            mRegisteredStreams[scope] = stream
            // cleanUp wipes this application's local state before start, so the global store is
            // rebuilt from its topic. Kafka Streams only allows cleanUp before start or after
            // close.
            stream.cleanUp()
            stream.start()
         }
      } finally {
         mLock.unlock()
      }
   }

   /**
    * Register for queue message on a specific scope
    * @param messageHandler Message handler to register on the manager
    */
   override fun subscribe(messageHandler: AbstractMessageHandler) {
      // Queue handlers share the scope as group id, so each message reaches one member of the
      // group. Other handlers get a random group id, so every instance receives every message.
      val scope = if (messageHandler.isQueue) messageHandler.scope else UUID.randomUUID().toString()
      initConsumer(messageHandler, scope)
      mListenerManager.register(messageHandler)
   }

   /**
    * Unregister from queue message
    * @param messageHandler Message handler to unregister from the manager
    */
   override fun unsubscribe(messageHandler: AbstractMessageHandler) {
      mLock.lock()
      try {
         mListenerManager.unregister(messageHandler)
         if (!mListenerManager.hasListenersOnScope(messageHandler.scope)) {
            mConsumers.remove(messageHandler.scope)?.stop()
            mRegisteredStreams.remove(messageHandler.scope)?.close()
         }
      } finally {
         mLock.unlock()
      }
   }

   /**
    * Send a message synchronously to a particular cluster member
    * @param member Cluster member target of the message
    * @param message Message to send
    */
   override fun send(member: AbstractClusterMember, message: IContainer) =
      mMessageProducer.send(member.mHostname, message = message)

   override fun sendTopic(topic: String, key: String?, message: IContainer) =
      mMessageProducer.send(topic, key, message)

   override fun sendQueue(queue: String, key: String?, message: IContainer) =
      mMessageProducer.send(queue, key, message)

   override fun broadcast(message: IContainer) =
      mMessageProducer.send(BROADCAST_TOPIC, message = message)


   /**
    * Start the connection to the cluster
    */
   override fun start() {
      if (!mStarted.get()) {
         // the context class loader is cleared while the producers are created and restored afterwards
         val thread: Thread = Thread.currentThread()
         val oldContextClassLoader: ClassLoader? = thread.contextClassLoader
         try {
            Thread.currentThread().contextClassLoader = null
            mZooKeeper.kafkaBrokers
            // Each start creates producers with new random client ids, so the ids differ across
            // restarts.
            mStoreProducer = StoreProducer(mBrokersProvider, UUID.randomUUID().toString())
            mMessageProducer = MessageProducer(mBrokersProvider, UUID.randomUUID().toString())
            mStarted.set(true)
         } finally {
            Thread.currentThread().contextClassLoader = oldContextClassLoader
         }
      }
   }

   /**
    * Stop the connection to the cluster
    */
   override fun stop() {
      // Listeners are reset before streams and consumers shut down. Streams are closed before
      // cleanUp, because cleanUp is not allowed on a running stream.
      mStarted.set(false)
      mListenerManager.reset()
      mLock.lock()
      try {
         mRegisteredStreams.values.forEach {
            it.close()
            it.cleanUp()
         }
         mRegisteredStreams.clear()
         for ((_, value) in mConsumers) value.stop()
         mConsumers.clear()
      } finally {
         mLock.unlock()
      }
   }

   /**
    * Register a service
    * @param service Service to register
    */
   override fun registerService(service: ClusterService) = mZooKeeper.registerService(service)

   /**
    * Unregister a service form zookeeper
    * @param service Service to unregister
    */
   override fun unregisterService(service: ClusterService) = mZooKeeper.unregisterService(service)

   /**
    * Discover all the available services by a service name
    * @param serviceName Name of the service to discover
    * @return All the services registered with the name serviceName
    */
   override fun discoverServices(serviceName: String): Collection<ClusterService> =
      mZooKeeper.discoverServices(serviceName)

   @VisibleForTesting
   fun getRegisteredStores(): Collection<String> = mRegisteredStreams.keys

   companion object {
      /**
       * The topic that broadcast sends to.
       */
      const val BROADCAST_TOPIC = "broadcast"
   }
}
