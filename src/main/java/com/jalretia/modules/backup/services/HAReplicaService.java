/*
 * Starts high-availability replication when this server has HA enabled and the ZooKeeper/Kafka
 * services have not yet been started, then wires a replica producer and consumer to the resulting
 * cluster accessor. One reentrant lock guards start, stop and getClusterAccessor, and its
 * condition lets getClusterAccessor callers block until the starter exposes an accessor. Every
 * start registers the replica account-servers store whether or not HA came up, and stop shuts down
 * producer, consumer, the starter, the remote legacy store and then that store.
 */
package com.jalretia.modules.backup.services;

import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.HAReplicaConsumer;
import com.jalretia.modules.ha.HAReplicaConsumerFactory;
import com.jalretia.modules.ha.HAReplicaProducer;
import com.jalretia.modules.ha.HAReplicaProducerFactory;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

@Singleton
public class HAReplicaService implements Service {

	/**
	 * Key under which the replica account-servers store is registered with the cluster service
	 * accessor in start and removed in stop.
	 */
	public static final String REPLICA_ACCOUNT_SERVERS_STORE = "replica_account_servers_store";
	private final Provisioning provisioning;
	private final LegacyBackupStoreProvider legacyBackupStoreProvider;
	private final HAReplicaProducerFactory producerFactory;
	private final HAReplicaConsumerFactory consumerFactory;
	private final ClusterServiceAccessor clusterServiceAccessor;
	private final ZookeeperAndKafkaServiceStarter zookeeperAndKafkaServiceStarter;
	private final DataStoreFactory dataStoreFactory;
	private final ServerConfig serverConfig;
	private final ReentrantLock lock;
	private final Condition condition;
	/**
	 * Null until HA starts successfully, and reset to null by stop.
	 */
	private HAReplicaProducer producer;
	private HAReplicaConsumer consumer;

	@Inject
	public HAReplicaService(
		ConfigProvider configProvider,
		Provisioning provisioning,
		LegacyBackupStoreProvider legacyBackupStoreProvider,
		HAReplicaProducerFactory producerFactory,
		HAReplicaConsumerFactory consumerFactory,
		ZookeeperAndKafkaServiceStarter zookeeperAndKafkaServiceStarter,
		ClusterServiceAccessor clusterServiceAccessor,
		DataStoreFactory dataStoreFactory
	)
	{
		this.provisioning = provisioning;
		this.legacyBackupStoreProvider = legacyBackupStoreProvider;
		this.producerFactory = producerFactory;
		this.consumerFactory = consumerFactory;
		this.clusterServiceAccessor = clusterServiceAccessor;
		this.zookeeperAndKafkaServiceStarter = zookeeperAndKafkaServiceStarter;
		this.dataStoreFactory = dataStoreFactory;
		this.producer = null;
		this.consumer = null;
		serverConfig = configProvider.getServerConfig();
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	public IClusterAccessor getClusterAccessor() {
		lock.lock();
		try{
			// The loop re-checks after every wake-up, so an early or spurious signal keeps the
			// caller waiting until the starter returns a non-null accessor.
			while(Objects.isNull(zookeeperAndKafkaServiceStarter.getClusterAccessor())) {
				try{
					condition.await();
				}catch(InterruptedException e){
					// An interrupt while waiting surfaces as an unchecked
					// UnsupportedOperationException with the InterruptedException as its cause.
					throw new UnsupportedOperationException(e);
				}
			}
			return zookeeperAndKafkaServiceStarter.getClusterAccessor();
		}finally {
			lock.unlock();
		}
	}

	@Override
	public void start()
		throws ServiceStartException
	{
		lock.lock();
		try {
			Server localServer = provisioning.getLocalServer();
			if(zookeeperAndKafkaServiceStarter.isHAServicesNotStarted() && serverConfig.isHAEnabled(localServer)){
				boolean started = startService();
				if(started) {
					// Waiters in getClusterAccessor are woken here but cannot proceed until start
					// releases the lock; the next call re-enters the same lock, which works
					// because it is reentrant.
					condition.signalAll();
					IClusterAccessor kafkaAccessor = getClusterAccessor();
					legacyBackupStoreProvider.registerRemoteStore(kafkaAccessor);
					producer = producerFactory.create(kafkaAccessor);
					consumer = consumerFactory.create(kafkaAccessor);
					producer.start();
					consumer.start();
				}
			}
			// Runs on every start, even when HA is disabled or the services failed to start.
			clusterServiceAccessor.registerStore(REPLICA_ACCOUNT_SERVERS_STORE, dataStoreFactory);
		} finally {
			lock.unlock();
		}
	}

	private boolean startService(){
		// Any exception from the starter is logged as a warning and turned into false, so a failed
		// start skips producer and consumer creation without failing start itself.
		return Try.of(()->{
			zookeeperAndKafkaServiceStarter.start();
			return true;
		}).getOrElse(err->{
			ZELog.ha.warn("Error starting kafka cluster "+err.getMessage());
			return false;
		});
	}

	private void stopNullableSubService(@Nullable final Service service){
		java.util.Optional.ofNullable(service).ifPresent(Service::stop);
	}

	@Override
	public void stop()
	{
		lock.lock();
		try{
			stopNullableSubService(producer);
			producer = null;
			stopNullableSubService(consumer);
			consumer = null;
			zookeeperAndKafkaServiceStarter.stop();
			legacyBackupStoreProvider.unregisterRemoteStore();
			clusterServiceAccessor.unRegisterStore(REPLICA_ACCOUNT_SERVERS_STORE);
		}finally {
			lock.unlock();
		}
	}
}
