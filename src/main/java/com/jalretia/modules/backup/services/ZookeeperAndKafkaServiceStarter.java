/*
 * Starts and stops the coordination and messaging services used for clustering. start builds a
 * ZookeeperService, starting it only when a coordinator endpoint is configured. It then wraps that
 * service in a KafkaAccessor whose broker list and authentication come from server config each
 * time they are asked for. stop tears the two services down in reverse order and clears both
 * fields, which is the state isHAServicesNotStarted reports on.
 */
package com.jalretia.modules.backup.services;

import com.jalretia.cluster.ListenerManager;
import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.cluster.kafka.KafkaAccessor;
import com.jalretia.cluster.kafka.contracts.IBrokersProvider;
import com.jalretia.cluster.zookeeper.ZookeeperService;
import com.jalretia.lib.Container;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.openzal.zal.Provisioning;

@Singleton
public class ZookeeperAndKafkaServiceStarter {

  private final Provisioning      provisioning;
  private final ServerConfig              serverConfig;
  private final ListenerManager   listenerManager;
  /**
   * Both fields are null until start assigns them and become null again after stop.
   */
  private       ZookeeperService          zookeeperService;
  private       IClusterAccessor clusterAccessor;

  @Inject
  public ZookeeperAndKafkaServiceStarter(
      Provisioning provisioning,
      ConfigProvider configProvider,
      ListenerManager listenerManager) {

    this.provisioning = provisioning;
    this.serverConfig = configProvider.getServerConfig();
    this.listenerManager = listenerManager;
    this.zookeeperService = null;
    this.clusterAccessor = null;
  }

  public void start()
      throws Service.ServiceStartException {

    // This captured value decides both whether ZooKeeper starts and whether brokers may be fetched
    // from it later.
    String coordinatorEndpoint = serverConfig.getCoordinatorEndpoint(provisioning.getLocalServer());

    // The service object is created even when the endpoint is empty, but start is called only for
    // a non-empty one.
    zookeeperService = new ZookeeperService(serverConfig.getCoordinatorEndpoint(provisioning.getLocalServer()));
    if (!StringUtils.isEmpty(coordinatorEndpoint)) {
      zookeeperService.start();
    }


    this.clusterAccessor =
        new KafkaAccessor(
            zookeeperService,
            new IBrokersProvider() {
              @Nonnull @Override
              public String getBrokers() {
                // Brokers are chosen in this order: an explicit broker setting, then brokers
                // looked up through ZooKeeper when a coordinator endpoint exists, and otherwise an
                // empty string. The choice is re-evaluated on every call.
                String brokerEndpoint = serverConfig.getBrokers(provisioning.getLocalServer());
                if (!StringUtils.isEmpty(brokerEndpoint)) {
                  return brokerEndpoint;
                } else if (!StringUtils.isEmpty(coordinatorEndpoint)) {
                  return zookeeperService.getKafkaBrokers();
                } else {
                  return "";
                }
              }

              @Nonnull @Override
              public Properties configureAuthentication(Properties properties) {
                // Every key in the configured authentication container is copied into the given
                // properties as a string, and the same object is returned.
                Container kafkaAuthentication =
                    serverConfig.getBrokerAuthentication(provisioning.getLocalServer());
                kafkaAuthentication.keySet()
                    .forEach(k -> properties.put(k, kafkaAuthentication.getString(k)));
                return properties;
              }
            },
            this.listenerManager,
            this.zookeeperService);
    try {
      // Both fields are already assigned at this point, so a failed start leaves
      // isHAServicesNotStarted returning false.
      this.clusterAccessor.start();
    } catch (com.jalretia.lib.switches.Service.ServiceStartException e) {
      // The failure is rethrown as a new exception that carries the caught one's message and
      // cause.
      throw new Service.ServiceStartException(e.getMessage(), e.getCause());
    }
  }

  public IClusterAccessor getClusterAccessor() {
    return this.clusterAccessor;
  }

  /**
   * True only when neither service was created, as before start or after stop.
   */
  public boolean isHAServicesNotStarted() {
    return Objects.isNull(this.zookeeperService) && Objects.isNull(this.clusterAccessor);
  }

  public void stop() {
    // The accessor is stopped before the ZooKeeper service it was built on. A second stop finds
    // both fields null and does nothing.
    Optional.ofNullable(this.clusterAccessor).ifPresent(
        __ -> {
          this.clusterAccessor.stop();
          this.clusterAccessor = null;
        }
    );
    Optional.ofNullable(this.zookeeperService).ifPresent(
        __ -> {
          this.zookeeperService.stop();
          this.zookeeperService = null;
        }
    );
  }
}
