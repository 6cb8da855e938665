/*
 * Reports whether the Kafka cluster looks reachable by combining two signals. One is a live
 * describe-cluster query through an optional admin client. The other is a flag kept current by a
 * ZooKeeper connection-state listener. Either signal being positive counts as available. The
 * constructor registers the listener and stores a callback that unregisters it. close runs that
 * callback and closes the admin client.
 */
package com.jalretia.modules.ha.availability;

import com.jalretia.lib.Try;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Node;

public class HAKafkaAvailability implements AutoCloseable {
  private final Optional<AdminClient> adminClient;

  private final AtomicBoolean zookeeperAlive = new AtomicBoolean(false);
  /**
   * Holds the unregister action only while a listener is registered. It stays null when no
   * ZooKeeper client was given.
   */
  private final AtomicReference<Runnable> disposeZookeeperListener = new AtomicReference<>(null);

  public HAKafkaAvailability(Optional<AdminClient> adminClient, Optional<CuratorFramework> zookeeperClient) {
    this.adminClient = adminClient;
    // Every state other than CONNECTED or RECONNECTED clears the flag. The flag starts false until the
    // first state event arrives.
    ConnectionStateListener zookeeperStatusListener = (__, newState) -> zookeeperAlive.set(newState == ConnectionState.CONNECTED || newState == ConnectionState.RECONNECTED);
    zookeeperClient.ifPresent(client -> {
      client.getConnectionStateListenable().addListener(zookeeperStatusListener);
      disposeZookeeperListener.set(() -> client.getConnectionStateListenable().removeListener(zookeeperStatusListener));
    });
  }


  public boolean isKafkaAvailable() {
    // The broker side is false when there is no admin client, when describeCluster throws (Try
    // becomes empty) or when it returns zero nodes. Each call blocks on a cluster round trip.
    boolean brokerAlive = adminClient.flatMap(client -> getAvailableNodes(client).toOptional().map(it -> !it.isEmpty())).orElse(false);
    // Either source suffices. For example, brokers unreachable but ZooKeeper RECONNECTED gives
    // true.
    return brokerAlive || zookeeperAlive.get();
  }

  public Try<Collection<Node>> getAvailableNodes(AdminClient adminClient) {
    return Try.of(() -> {
      DescribeClusterResult describeClusterResult = adminClient.describeCluster();
      return describeClusterResult.nodes().get();
    });
  }

  @Override
  public void close() {
    // Reset to null after running, so a repeated close finds nothing to unregister.
    Optional.ofNullable(disposeZookeeperListener.get()).ifPresent(Runnable::run);
    disposeZookeeperListener.set(null);
    adminClient.ifPresent(AdminClient::close);
  }
}
