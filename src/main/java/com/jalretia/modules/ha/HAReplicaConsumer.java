/*
 * Consumes replication messages from a cluster queue scoped to the local server and passes each
 * one to HAOperationFactory.replicateAction. start subscribes as many handlers as the server's
 * configured consumer count and registers for changes to that setting. update then adds or removes
 * handlers by the difference, and stop unregisters, unsubscribes every handler and clears state.
 * An AtomicBoolean keeps repeated start or stop calls from running their bodies twice.
 */
package com.jalretia.modules.ha;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.cluster.contracts.AbstractMessageHandler;
import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.cluster.contracts.IClusterContext;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.actions.HAOperationFactory;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class HAReplicaConsumer implements Service, ConfigListener<Long> {

  /**
   * Handlers are kept in subscription order; removal takes them from the end, so the newest go
   * first.
   */
  private final List<ReplicaSyncScanConsumerMessageHandler> scanMessageHandler;
  private final ServerConfig                                serverConfig;
  private final Provisioning                                provisioning;
  private final HAOperationFactory                                 haOperationFactory;
  private final ConfigListenerManager                       configListenerManager;
  private final AttributeList                               attributeList;
  private final IClusterAccessor                            clusterAccessor;
  /**
   * Account set kept by updateAccountsToSync and cleared on stop.
   */
  private final Set<ReplicaAccountInfo>                     replicaAccounts;
  private final AtomicBoolean                               isRunning;

  class ReplicaSyncScanConsumerMessageHandler extends AbstractMessageHandler {

    public ReplicaSyncScanConsumerMessageHandler(
      String serverId
    ) {
      // Every handler subscribes to the same queue-type scope built from the local server id.
      super(HAConstants.encodeScope(serverId), IClusterContext.Type.QUEUE);
    }

    @Override
    public void handle(IContainer message) {
      ZELog.ha.info("received message "+ message.toJsonString()+ " instance " + this);
      // Errors from replicateAction are logged and dropped, so handle always returns normally.
      Try.of(
        () -> {
          haOperationFactory.replicateAction(message);
          return null;
        })
        .mapError(err -> {
          ZELog.ha.err(ZEUtils.exceptionToString(err));
          return null;
        });
    }
  }

  @Inject
  public HAReplicaConsumer(
    ConfigProvider configProvider,
    Provisioning provisioning,
    HAOperationFactory haOperationFactory,
    ConfigListenerManager configListenerManager,
    AttributeList attributeList,
    @Assisted IClusterAccessor clusterAccessor
  ) {
    this.serverConfig = configProvider.getServerConfig();
    this.provisioning = provisioning;
    this.haOperationFactory = haOperationFactory;
    this.configListenerManager = configListenerManager;
    this.attributeList = attributeList;
    this.clusterAccessor = clusterAccessor;
    this.replicaAccounts = new HashSet<>();
    this.scanMessageHandler = new ArrayList<>();
    this.isRunning = new AtomicBoolean(false);
  }

  @Override
  public void start() throws ServiceStartException {
    // Only the first start after construction or after stop does the work; a second start while
    // running does nothing.
    if (isRunning.compareAndSet(false, true)) {
      Server localServer = provisioning.getLocalServer();
      // Registers for changes to this server's consumer thread count, which arrive at the
      // three-argument update taking an Attribute.
      configListenerManager.registerOnAttributeInstanceId(
        this,
        Collections.singletonList(
          new AttributeInstanceId(
            ConfigType.server,
            localServer.getId(),
            attributeList.consumerReplicaThreads)));
      addConsumers(serverConfig.getReplicaConsumerNumber(localServer));
    }
  }

  private void addConsumers(int amountToAdd) {
    for (int i = 0; i < amountToAdd; i++) {
      ReplicaSyncScanConsumerMessageHandler consumerMessageHandler =
        new ReplicaSyncScanConsumerMessageHandler(provisioning.getLocalServer().getId());
      scanMessageHandler.add(consumerMessageHandler);
      clusterAccessor.subscribe(consumerMessageHandler);
    }
  }

  /**
   * Removes from the end of the list: with 5 handlers and amountToRemove 2, indexes 4 and 3 are
   * removed and unsubscribed.
   */
  private void removeConsumers(int amountToRemove) {
    int last = scanMessageHandler.size() - 1;
    for (int i = last; i > last - amountToRemove; i--) {
      ReplicaSyncScanConsumerMessageHandler handler = scanMessageHandler.remove(i);
      clusterAccessor.unsubscribe(handler);
    }
  }

  @Override
  public void stop() {
    if (isRunning.compareAndSet(true, false)) {
      configListenerManager.unregister(this);
      try {
        // Unsubscribe errors are ignored so that the handler list and the account set are still
        // cleared.
        scanMessageHandler.forEach(clusterAccessor::unsubscribe);
      } catch (Throwable ignored) {
      }
      scanMessageHandler.clear();
      replicaAccounts.clear();
    }
  }

  /**
   * Finds the accounts that disappeared and the accounts that are new, drops both from the tracked
   * set, then adds the new ones back. For example, tracked {A,B} given {B,C} yields deleted {A}
   * and upserted {C}, so the result is {B,C}. The tracked set ends equal to replicaConfigs as
   * judged by equals.
   */
  public void updateAccountsToSync(Collection<ReplicaAccountInfo> replicaConfigs) {
    Collection<ReplicaAccountInfo> deleted = new HashSet<>(replicaAccounts);
    deleted.removeAll(replicaConfigs);
    Collection<ReplicaAccountInfo> upserted = new HashSet<>(replicaConfigs);
    upserted.removeAll(replicaAccounts);
    Collection<ReplicaAccountInfo> toUnsubscribe = new HashSet<>(deleted);
    toUnsubscribe.addAll(upserted);

    replicaAccounts.removeAll(toUnsubscribe);
    replicaAccounts.addAll(upserted);
  }

  @Override
  public void update(
    Attribute attribute, Long newValue, Long oldValue
  ) {
    // Equal values change nothing; otherwise the difference is applied, so 4 to 6 adds 2 handlers
    // and 6 to 4 removes the last 2. Both values are narrowed to int before subtracting.
    if (newValue.equals(oldValue)) return;
    if (newValue > oldValue) {
      addConsumers(newValue.intValue() - oldValue.intValue());
    } else {
      removeConsumers(oldValue.intValue() - newValue.intValue());
    }
  }

  @Override
  public void update(
    AttributeInstanceId attributeInstanceId, Long newValue, Long oldValue
  ) {

  }
}
