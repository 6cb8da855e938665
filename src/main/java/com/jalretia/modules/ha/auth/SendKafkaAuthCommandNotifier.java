/*
 * Encodes an auth command into a container and sends it over the cluster accessor to every replica
 * server of the command's account. notify takes the account id from the UserIdRetriever and the
 * container from the encoder. send then adds the account id to the message and publishes it once
 * per server. Nothing is sent until the HA service reports it has started.
 */
package com.jalretia.modules.ha.auth;

import com.jalretia.modules.backup.services.ZookeeperAndKafkaServiceStarter;
import com.jalretia.modules.ha.HAConstants;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraAction;
import com.jalretia.modules.ha.auth.repo.AuthCommandNotifier;
import com.jalretia.modules.ha.services.HAHasStarted;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

/**
 * J lets the injector resolve a concrete encoder class, while the field keeps only the JsonEncoder
 * view.
 */
public class SendKafkaAuthCommandNotifier<T, J extends JsonEncoder<T>> implements AuthCommandNotifier<T> {

  private final HAHasStarted starterService;
  private final ReplicaDataAccessor replicaDataAccessor;
  private final ZookeeperAndKafkaServiceStarter zookeeperAndKafkaServiceStarter;
  private final JsonEncoder<T> encoder;
  private final UserIdRetriever<T> userIdRetriever;

  @Inject
  public SendKafkaAuthCommandNotifier(HAHasStarted starterService,
      ReplicaDataAccessor replicaDataAccessor,
      ZookeeperAndKafkaServiceStarter zookeeperAndKafkaServiceStarter, UserIdRetriever<T> userIdRetriever, J encoder) {
    this.starterService = starterService;
    this.replicaDataAccessor = replicaDataAccessor;
    this.zookeeperAndKafkaServiceStarter = zookeeperAndKafkaServiceStarter;
    this.userIdRetriever = userIdRetriever;
    this.encoder = encoder;
  }

  @Override
  public void notify(T trustedDeviceCommand) {
    send(userIdRetriever.getAccountId(trustedDeviceCommand), encoder.encode(trustedDeviceCommand));
  }

  private void send(String userId, IContainer data) {
    // Before start, the command is dropped without error; nothing is queued for later.
    if (starterService.hasStarted()) {
      // An account id already in the message is kept; only a missing one is filled in from userId.
      if (!data.has(HAZimbraAction.ACCOUNT_ID)) {
        data.put(HAZimbraAction.ACCOUNT_ID, IContainer.Value.from(userId));
      }
      // one message per replica server, each on its own server scope
      replicaDataAccessor.listServersByPriority(userId)
          .forEach(server -> zookeeperAndKafkaServiceStarter.getClusterAccessor().sendTopic(HAConstants.encodeScope(server.getServerId()),
              userId, data));
    }
  }
}
