/*
 * Exercises the Kafka and ZooKeeper cluster layer against one coordinator and broker started once
 * for the whole class: queue messaging, replicated stores, distributed locks and service
 * registration. startCluster builds the shared ZookeeperService, a brokers provider that asks
 * ZooKeeper for the broker list, and one started KafkaAccessor. Most tests run through that shared
 * accessor, so each test uses its own queue or scope name to keep its messages apart from the
 * others. stopCluster shuts these down in the reverse order of start.
 */
package com.jalretia.cluster;

import com.jalretia.cluster.contracts.AbstractClusterListener;
import com.jalretia.cluster.contracts.AbstractMessageHandler;
import com.jalretia.cluster.contracts.IClusterContext;
import com.jalretia.cluster.kafka.KafkaAccessor;
import com.jalretia.cluster.kafka.KafkaClusterAccessor;
import com.jalretia.cluster.kafka.contracts.IBrokersProvider;
import com.jalretia.cluster.utils.ClusterService;
import com.jalretia.cluster.zookeeper.ZookeeperService;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.cluster.CoordinatorAndBroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaAccessorTest
{
  /**
   * Shared by all tests; set in startCluster and closed last in stopCluster.
   */
  private static CoordinatorAndBroker sCluster;
  private static ZookeeperService     sZookeeper;
  private static IBrokersProvider     sBrokers;
  private static KafkaAccessor        sAccessor;

  @BeforeAll
  static void startCluster() throws Exception
  {
    sCluster = new CoordinatorAndBroker();
    // The ZookeeperService is started before the accessor is built, since the brokers provider
    // reads the broker list from it.
    sZookeeper = new ZookeeperService(sCluster.zookeeperConnect());
    sZookeeper.start();
    sBrokers = new IBrokersProvider()
    {
      @Override
      public String getBrokers()
      {
        // Looked up on each call, so the list is read from ZooKeeper when the accessor asks for
        // it, not when the provider is built.
        return sZookeeper.getKafkaBrokers();
      }

      @Override
      public Properties configureAuthentication(Properties properties)
      {
        // Returns the properties unchanged, so no authentication settings are added for the test
        // cluster.
        return properties;
      }
    };
    // sZookeeper is passed as both the first and the fourth constructor argument.
    sAccessor = new KafkaAccessor(sZookeeper, sBrokers, new ListenerManager(), sZookeeper);
    sAccessor.start();
  }

  @AfterAll
  static void stopCluster() throws Exception
  {
    // The accessor is stopped before ZooKeeper because it relies on it, and the cluster process is
    // closed last.
    sAccessor.stop();
    sZookeeper.stop();
    sCluster.close();
  }

  @Test
  void aMessageSentToAQueueReachesItsHandlerOnceAndAnUnsubscribedHandlerNoMore() throws Exception
  {
    // The handler runs on the accessor's consumer thread, so a blocking queue hands each message
    // over to the test thread.
    BlockingQueue<IContainer> received = new LinkedBlockingQueue<>();
    AbstractMessageHandler handler = new AbstractMessageHandler("ha-replica-test-queue", IClusterContext.Type.QUEUE)
    {
      @Override
      public void handle(IContainer message)
      {
        received.add(message);
      }
    };
    sAccessor.subscribe(handler);

    Container message = new Container();
    message.put("accountId", IContainer.Value.from("account-1"));
    // The handler's name is the topic and "account-1" is the message key.
    sAccessor.sendTopic("ha-replica-test-queue", "account-1", message);

    // A 60 second bound makes a message that never arrives fail at assertNotNull instead of
    // hanging the test.
    IContainer got = received.poll(60, TimeUnit.SECONDS);
    assertNotNull(got);
    assertEquals("account-1", got.get("accountId"));

    sAccessor.unsubscribe(handler);
    // Gives the unsubscription two seconds to take effect before the second send; without the
    // pause the send could still reach the old consumer.
    Thread.sleep(2000);
    sAccessor.sendTopic("ha-replica-test-queue", "account-1", message);
    // Five seconds with nothing received is taken as proof that the unsubscribed handler gets no
    // more messages.
    assertNull(received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void aMessageSentToAQueueReachesAHandlerSubscribedThroughTheClusterAccessor() throws Exception
  {
    // A second accessor on the same ZooKeeper, with its own consumer; it is stopped in the finally
    // block even when an assertion fails.
    KafkaClusterAccessor accessor = new KafkaClusterAccessor(sZookeeper, sBrokers, new ListenerManager(), sZookeeper);
    accessor.start();
    try
    {
      BlockingQueue<IContainer> received = new LinkedBlockingQueue<>();
      accessor.subscribe(new AbstractMessageHandler("cluster-test-queue", IClusterContext.Type.QUEUE)
      {
        @Override
        public void handle(IContainer message)
        {
          received.add(message);
        }
      });

      Container message = new Container();
      message.put("accountId", IContainer.Value.from("account-1"));
      // the consumer starts at the end of the topic, so what is sent before it has joined is not read
      IContainer got = null;
      // Resends once a second for up to 60 tries and stops at the first message received; if the
      // consumer joins after the third send, the fourth send is the one read.
      for (int i = 0; i < 60 && got == null; i++)
      {
        accessor.sendTopic("cluster-test-queue", "account-1", message);
        got = received.poll(1, TimeUnit.SECONDS);
      }
      assertNotNull(got);
      assertEquals("account-1", got.get("accountId"));
    }
    finally
    {
      accessor.stop();
    }
  }

  @Test
  void aStoreIsFilledFromItsTopicAndTellsItsListeners() throws Exception
  {
    String scope = "replica_test_store";
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // The listener records insert and delete events in arrival order, so the two sets below must
    // give "insert a" and then "insert b".
    sAccessor.registerStore(new AbstractClusterListener(scope)
    {
      @Override
      public <T> void insert(String key, T newValue)
      {
        events.add("insert " + key);
      }

      @Override
      public <T> void delete(String key, T oldValue)
      {
        events.add("delete " + key);
      }
    });

    sAccessor.set(scope, "a", IContainer.Value.from("first"));
    sAccessor.set(scope, "b", IContainer.Value.from("second"));
    assertEquals("insert a", events.poll(60, TimeUnit.SECONDS));
    assertEquals("insert b", events.poll(60, TimeUnit.SECONDS));
    // get reads the value the store filled from its topic, once the insert event for a has been
    // seen.
    assertEquals("first", sAccessor.<String>get(scope, "a"));

    // query yields only the entries whose value matches the predicate; b alone holds "second", so
    // the collected keys are just b.
    Iterator<Pair<String, String>> selected = sAccessor.query(scope, entry -> "second".equals(entry.getSecond()), 0L);
    List<String> keys = new ArrayList<>();
    selected.forEachRemaining(entry -> keys.add(entry.getFirst()));
    assertEquals(List.of("b"), keys);

    sAccessor.delete(scope, "a");
    assertEquals("delete a", events.poll(60, TimeUnit.SECONDS));
    // Once the delete event has arrived the key is gone from the store, so get returns null.
    assertNull(sAccessor.<String>get(scope, "a"));
  }

  @Test
  void storesOfTwoScopesRunSideBySide() throws Exception
  {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Both scopes share one event queue, and each event is tagged with its scope, so a value
    // delivered to the wrong store fails the equality check.
    for (String scope : List.of("replica_test_left", "replica_test_right"))
    {
      sAccessor.registerStore(new AbstractClusterListener(scope)
      {
        @Override
        public <T> void insert(String key, T newValue)
        {
          events.add(scope + " " + key);
        }
      });
    }

    sAccessor.set("replica_test_left", "a", IContainer.Value.from("left"));
    assertEquals("replica_test_left a", events.poll(60, TimeUnit.SECONDS));
    sAccessor.set("replica_test_right", "b", IContainer.Value.from("right"));
    assertEquals("replica_test_right b", events.poll(60, TimeUnit.SECONDS));
    // Each scope keeps its own value: a is read from the left store and b from the right.
    assertEquals("left", sAccessor.<String>get("replica_test_left", "a"));
    assertEquals("right", sAccessor.<String>get("replica_test_right", "b"));
  }

  @Test
  void aStoreRunsAgainWhenAListenerComesBackAfterTheLastOneLeft() throws Exception
  {
    String scope = "replica_test_again";
    // A listener with no overrides, used only to start the store and then leave it as its last
    // listener.
    AbstractClusterListener first = new AbstractClusterListener(scope) {};
    sAccessor.registerStore(first);
    sAccessor.unregisterStore(first);

    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Registering after the last listener left must start the store again; otherwise the insert
    // below never reaches this listener and the poll times out after 60 seconds.
    sAccessor.registerStore(new AbstractClusterListener(scope)
    {
      @Override
      public <T> void insert(String key, T newValue)
      {
        events.add("insert " + key);
      }
    });
    sAccessor.set(scope, "a", IContainer.Value.from("back"));
    assertEquals("insert a", events.poll(60, TimeUnit.SECONDS));
    assertEquals("back", sAccessor.<String>get(scope, "a"));
  }

  @Test
  void aLockHeldByOneMemberKeepsTheOtherOutUntilReleased() throws Exception
  {
    // A second ZooKeeper client on the same ensemble, so the lock is contended between two
    // members.
    ZookeeperService other = new ZookeeperService(sCluster.zookeeperConnect());
    other.start();
    try
    {
      sZookeeper.lock("replica_account_servers_storeX");
      // While sZookeeper holds the lock, the other member's tryLock gives up after 200
      // milliseconds.
      assertFalse(other.tryLock("replica_account_servers_storeX", 200));
      sZookeeper.unlock("replica_account_servers_storeX");
      // After the unlock the other member gets the lock within 2000 milliseconds, and it releases
      // it at once so the lock is free afterwards.
      assertTrue(other.tryLock("replica_account_servers_storeX", 2000));
      other.unlock("replica_account_servers_storeX");
    }
    finally
    {
      other.stop();
    }
  }

  @Test
  void aRegisteredServiceIsDiscoveredAndReachableUntilUnregistered() throws Exception
  {
    // The node "server-a" and the service "mailbox" are the pair isNodeReachable is asked about;
    // the last argument is a URL template with scheme, address and port placeholders.
    ClusterService service = new ClusterService("mailbox", "127.0.0.1", 8735, "server-a", "{scheme}://{address}:{port}");
    sAccessor.registerService(service);
    assertTrue(sAccessor.isNodeReachable("server-a", "mailbox"));
    sAccessor.unregisterService(service);
    assertFalse(sAccessor.isNodeReachable("server-a", "mailbox"));
  }
}
