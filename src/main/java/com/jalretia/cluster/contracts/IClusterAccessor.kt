/*
 * Declares one service interface for cluster access. It covers scoped key-value storage and
 * deletion, named locks, filtered queries, and registration of listeners and handlers. It also
 * covers point-to-point, topic, queue and broadcast messaging, node reachability checks and
 * service discovery. The lock, reachability and discovery methods declare InterruptedException, so
 * callers must handle thread interruption.
 */
package com.jalretia.cluster.contracts

import com.jalretia.cluster.utils.ClusterService
import com.tordara.jalretia.lib.container.contracts.IContainer
import com.jalretia.lib.switches.Service
import java.util.function.Predicate

interface IClusterAccessor : Service {
    operator fun set(scope: String, key: String, value: IContainer.Value)
    operator fun <T> get(scope: String, key: String): T?
    @Throws(InterruptedException::class)
    fun tryLock(key: String, timeout: Long = 500): Boolean
    @Throws(InterruptedException::class)
    fun lock(key: String)
    @Throws(InterruptedException::class)
    fun unlock(key: String)

    /**
     * The default predicate accepts every pair, so a call given only a scope filters nothing out.
     */
    fun <E> query(
        scope: String,
        predicate: Predicate<Pair<String, E?>> = Predicate { true },
        afterTime: Long = 0
    ): Iterator<Pair<String, E?>>

    @Throws(InterruptedException::class)
    fun isNodeReachable(node: String, serviceName: String = "zimbra"): Boolean
    fun delete(map: String, key: String)
    fun registerStore(listener: AbstractClusterListener)
    fun unregisterStore(listener: AbstractClusterListener)
    fun subscribe(messageHandler: AbstractMessageHandler)
    fun unsubscribe(messageHandler: AbstractMessageHandler)
    fun send(member: AbstractClusterMember, message: IContainer)
    /**
     * key comes before message and has a default, so callers who skip key must pass message by
     * name, for example sendTopic(t, message = m).
     */
    fun sendTopic(topic: String, key: String? = null, message: IContainer)
    fun sendQueue(queue: String, key: String? = null, message: IContainer)
    fun broadcast(message: IContainer)

    @Throws(InterruptedException::class)
    fun registerService(service: ClusterService)
    @Throws(InterruptedException::class)
    fun unregisterService(service: ClusterService)
    @Throws(InterruptedException::class)
    fun discoverServices(serviceName: String): Collection<ClusterService>
}
