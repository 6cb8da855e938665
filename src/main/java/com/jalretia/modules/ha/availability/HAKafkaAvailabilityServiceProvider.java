/*
 * A singleton service that builds an HAKafkaAvailability on start and tears it down on stop. The
 * broker list, coordinator endpoint and broker authentication are read lazily through suppliers,
 * which are queried only when start runs. The injected constructor reads them from the local
 * server's configuration; the other constructor takes them directly. start creates an optional
 * Curator client and an optional Kafka admin client and hands both to the availability. It starts
 * Curator only afterwards. Before start or after stop, isKafkaAvailable reports false.
 */
package com.jalretia.modules.ha.availability;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.kafka.clients.admin.AdminClient;
import org.openzal.zal.Provisioning;

@Singleton
public class HAKafkaAvailabilityServiceProvider implements Service {
  private final Supplier<Optional<String>> brokersSupplier;
  private final Supplier<Optional<String>> zookeeperSupplier;
  private final Supplier<Properties> authenticationPropertiesSupplier;
  private final AtomicReference<HAKafkaAvailability> kafkaAvailability;
  private final AtomicReference<CuratorFramework> zookeeper = new AtomicReference<>(null);

  @Inject
  public HAKafkaAvailabilityServiceProvider(Provisioning provisioning, ServerConfig serverConfig) {
    this(
      () ->  Optional.ofNullable(serverConfig.getBrokers(provisioning.getLocalServer())),
      () -> Optional.ofNullable(serverConfig.getCoordinatorEndpoint(provisioning.getLocalServer())),
      () -> {
        final Properties properties = new Properties();
        // Each key of the authentication container is copied as a string property. A null
        // container gives empty properties, so the admin client gets only bootstrap.servers.
        final Container kafkaAuthentication = serverConfig.getBrokerAuthentication(provisioning.getLocalServer());
        if (kafkaAuthentication != null) {
          kafkaAuthentication.keySet().forEach(k -> properties.put(k, kafkaAuthentication.getString(k)));
        }
        return properties;
      }
    );
  }

  public HAKafkaAvailabilityServiceProvider(Supplier<Optional<String>> brokersSupplier, Supplier<Optional<String>> zookeeperSupplier, Supplier<Properties> authenticationPropertiesSupplier) {
    this.kafkaAvailability = new AtomicReference<>(null);
    this.brokersSupplier = brokersSupplier;
    this.zookeeperSupplier = zookeeperSupplier;
    this.authenticationPropertiesSupplier = authenticationPropertiesSupplier;
  }

  public boolean isKafkaAvailable() {
    // A null reference (not started, or already stopped) maps to false.
    return Optional.ofNullable(kafkaAvailability.get()).map(HAKafkaAvailability::isKafkaAvailable).orElse(false);
  }

  private Optional<AdminClient> getKafkaAdminClient() {
    // With no broker string this yields empty. An exception from AdminClient.create is absorbed by
    // Try, also giving empty.
    return brokersSupplier.get().flatMap(brokers ->
      Try.of(() -> {
        final Properties kafkaProperties = new Properties();
        kafkaProperties.put("bootstrap.servers", brokers);
        // Added after bootstrap.servers, so an authentication entry with that same key would
        // replace it.
        kafkaProperties.putAll(authenticationPropertiesSupplier.get());
        return AdminClient.create(kafkaProperties);
      }).toOptional());
  }

  private Optional<CuratorFramework> zookeeperClient() {
    // Curator retries with exponential backoff from a 1000 ms base sleep, up to 3 retries. Build
    // failures become an empty Optional.
    return zookeeperSupplier.get().flatMap(zookeeperUrl ->
      Try.of(() ->
        CuratorFrameworkFactory.builder()
        .connectString(zookeeperUrl)
        .retryPolicy(new ExponentialBackoffRetry(1000, 3))
        .build()).toOptional());
  }


  @Override
  public void start() throws Service.ServiceStartException{
    final Optional<CuratorFramework> client = zookeeperClient();
    // Constructing the availability registers its listener on the client, which has not started
    // yet.
    kafkaAvailability.set(new HAKafkaAvailability(getKafkaAdminClient(), client));
    // Started once the availability listens to it, so its first state event is not missed.
    client.ifPresent(it -> {
      zookeeper.set(it);
      it.start();
    });
  }

  @Override
  public void stop() {
    // The availability is closed first, which unregisters the listener and closes the admin
    // client, and then Curator is closed. getAndSet(null) makes a second stop a no-op.
    Optional.ofNullable(kafkaAvailability.getAndSet(null)).ifPresent(HAKafkaAvailability::close);
    Optional.ofNullable(zookeeper.getAndSet(null)).ifPresent(CuratorFramework::close);
  }
}
