/*
 * Connects to a ZooKeeper ensemble through Curator and serves three needs on that one connection:
 * named cluster-wide locks, a service registry under SERVICES_PATH, and a list of Kafka broker
 * addresses. start must run before any other call. The lock and registry methods, and
 * kafkaBrokers, reach the connection through client() and discovery(), which throw
 * IllegalStateException until start succeeds and again after stop. Mutexes are cached by key in a
 * concurrent map, so repeated lock and unlock calls on one key act on the same Curator mutex.
 */
package com.jalretia.cluster.zookeeper

import com.fasterxml.jackson.databind.ObjectMapper
import com.jalretia.cluster.contracts.IClusterServiceManager
import com.jalretia.cluster.contracts.ILockService
import com.jalretia.cluster.toClusterService
import com.jalretia.cluster.toServiceInstance
import com.jalretia.cluster.utils.ClusterService
import com.jalretia.lib.switches.Service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.framework.recipes.locks.InterProcessMutex
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.curator.x.discovery.ServiceDiscovery
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder

/**
 * The coordinator at [mEndpoint] ("host:port[,host:port]"): cluster-wide locks by key, the service
 * registry, and the Kafka brokers that registered there.
 */
class ZookeeperService(private val mEndpoint: String) : ILockService, IClusterServiceManager {

    companion object {
        const val LOCKS_PATH = "/jalretia/locks"
        const val SERVICES_PATH = "/jalretia/services"
        const val BROKERS_PATH = "/brokers/ids"
        /**
         * How long start waits for the first connection before giving up.
         */
        private const val CONNECTION_TIMEOUT_SECONDS = 30L
    }

    /**
     * One mutex per key, created on first use and reused, because a Curator mutex can only be
     * released through the instance that acquired it.
     */
    private val mLocks: MutableMap<String, InterProcessMutex> = ConcurrentHashMap()
    private var mClient: CuratorFramework? = null
    private var mServiceDiscovery: ServiceDiscovery<Void>? = null

    @Throws(Service.ServiceStartException::class)
    override fun start() {
        // Retries failed operations up to 3 times, starting with a 1000 ms sleep that grows
        // exponentially.
        val client = CuratorFrameworkFactory.newClient(mEndpoint, ExponentialBackoffRetry(1000, 3))
        client.start()
        // On timeout the started client is closed before throwing, so it stops retrying the
        // connection in the background.
        if (!client.blockUntilConnected(CONNECTION_TIMEOUT_SECONDS.toInt(), TimeUnit.SECONDS)) {
            client.close()
            throw Service.ServiceStartException("Unable to connect to the coordinator at $mEndpoint")
        }
        val serviceDiscovery = ServiceDiscoveryBuilder.builder(Void::class.java)
            .client(client)
            .basePath(SERVICES_PATH)
            .build()
        serviceDiscovery.start()
        // The fields are set only after both parts have started, so a failed start leaves client()
        // and discovery() throwing.
        mClient = client
        mServiceDiscovery = serviceDiscovery
    }

    override fun stop() {
        // Discovery closes before the client it runs on; the lock cache is emptied because its
        // mutexes belong to the closed client.
        mServiceDiscovery?.close()
        mServiceDiscovery = null
        mClient?.close()
        mClient = null
        mLocks.clear()
    }

    private fun client(): CuratorFramework =
        mClient ?: throw IllegalStateException("Coordinator service not started")

    private fun discovery(): ServiceDiscovery<Void> =
        mServiceDiscovery ?: throw IllegalStateException("Coordinator service not started")

    /**
     * The brokers registered under /brokers/ids, as "host:port" separated by commas; each broker's
     * first endpoint is taken.
     */
    val kafkaBrokers: String
        get() {
            val client = client()
            // No broker has ever registered, so the result is an empty string rather than a
            // failure.
            if (client.checkExists().forPath(BROKERS_PATH) == null) {
                return ""
            }
            val mapper = ObjectMapper()
            return client.children.forPath(BROKERS_PATH).mapNotNull { id ->
                val registration = mapper.readTree(client.data.forPath("$BROKERS_PATH/$id"))
                val endpoints = registration.path("endpoints")
                if (endpoints.size() > 0) {
                    endpoints[0].asText().substringAfter("://")
                } else if (registration.hasNonNull("host")) {
                    // Registrations without an endpoints array give their address in separate host
                    // and port fields.
                    registration["host"].asText() + ":" + registration["port"].asInt()
                } else {
                    // mapNotNull drops a broker that gives neither form of address.
                    null
                }
            }.joinToString(",")
        }

    /**
     * Key "backup" maps to the node "/jalretia/locks/backup".
     */
    private fun mutex(key: String): InterProcessMutex =
        mLocks.computeIfAbsent(key) { InterProcessMutex(client(), "$LOCKS_PATH/$key") }

    override fun tryLock(key: String, timeout: Long): Boolean {
        // Returns false if the lock is not acquired within timeout milliseconds.
        return mutex(key).acquire(timeout, TimeUnit.MILLISECONDS)
    }

    override fun lock(key: String) {
        mutex(key).acquire()
    }

    override fun unlock(key: String) {
        // Curator throws if the calling thread does not hold this key's mutex.
        mutex(key).release()
    }

    override fun registerService(service: ClusterService) {
        discovery().registerService(service.toServiceInstance())
    }

    override fun unregisterService(service: ClusterService) {
        discovery().unregisterService(service.toServiceInstance())
    }

    override fun discoverServices(serviceName: String): Collection<ClusterService> {
        // Returns the instances registered under this name, converted back to ClusterService.
        return discovery().queryForInstances(serviceName).map { it.toClusterService() }
    }
}
