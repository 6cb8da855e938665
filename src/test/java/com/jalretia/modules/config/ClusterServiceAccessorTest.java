/*
 * Tests the config services built by a Guice injector that binds provisioning, clock, config
 * object accessor and listener manager to standard implementations. Covered are
 * ClusterServiceAccessor's keyed stores, tombstones, store registration and locks, as well as the
 * get-config handler, config listeners and AttributeInstanceId parsing. Because these are instance
 * fields and JUnit creates a fresh instance per test, each test gets its own injector and
 * accessor. An instance initializer first points jalretia.config.dir at a new subdirectory of the
 * shared temp directory. Two lock tests run in one JVM: the first uses two threads, the second
 * joins two accessors to a JGroups cluster.
 */
package com.jalretia.modules.config;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.jgroups.ChannelAccessorImpl;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigHierarchyProvider;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigObjectAccessorImpl;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.config.papi.GetConfigCommandHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jgroups.JChannel;
import org.jgroups.protocols.CENTRAL_LOCK;
import org.jgroups.protocols.SHARED_LOOPBACK;
import org.jgroups.protocols.SHARED_LOOPBACK_PING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClusterServiceAccessorTest
{
  /**
   * Static, so JUnit injects the directory before any test instance is constructed and the
   * instance initializer can read it.
   */
  @TempDir
  static Path sDir;

  {
    // each case with the stores of a config directory of its own
    System.setProperty("jalretia.config.dir", sDir.resolve(UUID.randomUUID().toString()).toString());
  }

  /**
   * Declared after the initializer block. Java runs instance initializers and field initializers
   * in textual order, so the config dir property is already set when this injector and the fields
   * below are created.
   */
  private final Injector mInjector = Guice.createInjector(new AbstractModule()
  {
    @Override
    protected void configure()
    {
      bind(Provisioning.class).to(ProvisioningImp.class);
      bind(Clock.class).to(ActualClock.class);
      bind(ConfigObjectAccessor.class).to(ConfigObjectAccessorImpl.class);
      bind(ConfigListenerManager.class).to(ConfigListenerManagerStandard.class);
    }
  });
  private final ClusterServiceAccessor mAccessor = mInjector.getInstance(ClusterServiceAccessor.class);
  private final AttributeList mAttributes = mInjector.getInstance(AttributeList.class);
  private final ConfigObjectAccessor mConfig = mInjector.getInstance(ConfigObjectAccessor.class);

  @Test
  void aValueSetIsReadBackByTheGetHandler() throws Exception
  {
    Attribute attribute = mAttributes.valueOf("metricsInterval");
    // Writes 42 as the global metricsInterval through the same accessor that the handler is given
    // below.
    attribute.write(ObjectId.GLOBAL_ID, mConfig, 42L);

    // The ConfigProvider is only used when no attribute is named.
    GetConfigCommandHandler handler = new GetConfigCommandHandler(
      null, mConfig, mInjector.getInstance(ConfigHierarchyProvider.class));
    // The answer's JSON holds a values array under response; the first entry carries the attribute
    // name and its value.
    ZEPAPIResponse response = handler.handle(ObjectId.GLOBAL_ID, attribute);

    JSONObject value = response.json().getJSONObject("response").getJSONArray("values").getJSONObject(0);
    assertEquals("metricsInterval", value.getString("attribute"));
    assertEquals(42L, value.getLong("value"));
  }

  @Test
  void aDeletedKeyReadsAsMissingUntilItsTombstoneExpires() throws Exception
  {
    Container share = new ContainerImpl();
    share.putString("owner", "u1");
    // The store is written as JALRETIA and read as jalretia, so this passes only if store names
    // match regardless of case.
    mAccessor.set("JALRETIA", "k", share);
    assertEquals("u1", mAccessor.getContainerValue("jalretia", "k").getString("owner"));

    // delete leaves a tombstone: a typed read throws KeyNotFoundError, but get with true as its
    // third argument returns the record marked deleted, and a query over all records still finds
    // it.
    mAccessor.delete("jalretia", "k");
    assertThrows(KeyNotFoundError.class, () -> mAccessor.getContainerValue("jalretia", "k"));
    assertTrue(mAccessor.get("jalretia", "k", true).getBoolean("deleted"));
    assertTrue(mAccessor.query("jalretia", record -> true).hasNext());

    // expire removes the tombstone itself, after which neither getNullableValue nor query sees the
    // key.
    mAccessor.expire("jalretia", "k");
    assertFalse(mAccessor.getNullableValue("jalretia", "k").isPresent());
    assertFalse(mAccessor.query("jalretia", record -> true).hasNext());
  }

  @Test
  void anUnregisteredStoreRefusesWritesAndHoldsNothing() throws Exception
  {
    // A write to a store that has not been registered throws ClusterError rather than creating the
    // store.
    assertThrows(com.jalretia.lib.Error.ClusterError.class, () -> mAccessor.set("drive_share", "k", 1L));
    assertFalse(mAccessor.isStoreRegistered("drive_share"));

    mAccessor.registerStore("drive_share", new DataStoreFactory());
    mAccessor.set("drive_share", "k", 1L);
    assertEquals(1L, mAccessor.getLongValue("drive_share", "k"));

    // Unregistering also drops the store's data, so the later read fails with KeyNotFoundError.
    mAccessor.unRegisterStore("drive_share");
    assertThrows(KeyNotFoundError.class, () -> mAccessor.getLongValue("drive_share", "k"));
  }

  @Test
  void listenersHearTheValuesTheirInstanceReadsBeforeAndAfter() throws Exception
  {
    Attribute attribute = mAttributes.valueOf("metricsInterval");
    ConfigListenerManager manager = mInjector.getInstance(ConfigListenerManager.class);
    List<String> heard = new ArrayList<>();
    // Both callbacks record themselves as text, so the order of the calls and the old and new
    // values can be compared as strings.
    ConfigListener<Object> listener = new ConfigListener<Object>()
    {
      @Override
      public void update(Attribute changed, Object newValue, Object oldValue)
      {
        heard.add("attribute " + changed.name() + " " + oldValue + "->" + newValue);
      }

      @Override
      public void update(AttributeInstanceId instance, Object newValue, Object oldValue)
      {
        heard.add("instance " + instance + " " + oldValue + "->" + newValue);
      }
    };
    // Registered both on the global instance of metricsInterval and on the attribute as a whole;
    // the assertion below expects the instance callback to fire first.
    manager.registerOnAttributeInstanceId(listener, Collections.singletonList(
      new AttributeInstanceId(ObjectId.GLOBAL_ID, attribute)));
    manager.registerOnAttribute(listener, Collections.singletonList(attribute));

    attribute.write(ObjectId.GLOBAL_ID, mConfig, 20L);
    // 10 is the value the attribute read before any write in this test, and the instance id
    // renders as global//metricsInterval.
    assertEquals(List.of("instance global//metricsInterval 10->20", "attribute metricsInterval 10->20"), heard);

    heard.clear();
    // The delete happens while notifications are paused, and the listener is unregistered before
    // the next write. heard must stay empty, so neither the paused delete nor the later write may
    // reach the listener.
    manager.pauseNotifications();
    attribute.delete(ObjectId.GLOBAL_ID, mConfig);
    manager.resumeNotifications();
    manager.unregister(listener);
    attribute.write(ObjectId.GLOBAL_ID, mConfig, 30L);
    assertTrue(heard.isEmpty());
  }

  @Test
  void aLockHeldByOneThreadIsRefusedToAnotherAndOnlyItsHolderReleasesIt() throws Exception
  {
    assertTrue(mAccessor.tryLock("config_lock"));
    // supplyAsync runs on a common-pool thread, so this tryLock, with a wait of 50, comes from a
    // thread other than the holder and must fail.
    assertFalse(CompletableFuture.supplyAsync(() -> mAccessor.tryLock("config_lock", 50)).get());
    // An unlock from another thread does not release the lock, so printLocks still shows it held.
    CompletableFuture.runAsync(() -> mAccessor.unlock("config_lock")).get();
    assertTrue(mAccessor.printLocks().startsWith("config_lock held by"));

    // Once the holding thread unlocks, a different thread can acquire the lock.
    mAccessor.unlock("config_lock");
    assertTrue(CompletableFuture.supplyAsync(() -> mAccessor.tryLock("config_lock")).get());
  }

  /**
   * A member of a config cluster inside this JVM, with the locking protocol of ConfigChannel's stack.
   */
  private static JChannel join(ClusterServiceAccessor accessor, String name, String cluster) throws Exception
  {
    // The stack is listed from the bottom up. SHARED_LOOPBACK and its ping keep traffic inside the
    // JVM, NAKACK2, UNICAST3, STABLE and GMS provide reliable delivery and membership, and
    // CENTRAL_LOCK provides the cluster-wide locks.
    JChannel channel = new JChannel(new SHARED_LOOPBACK(), new SHARED_LOOPBACK_PING(), new NAKACK2(),
      new UNICAST3(), new STABLE(), new GMS(), new CENTRAL_LOCK());
    channel.setName(name);
    channel.connect(cluster);
    // Hands the connected channel to the accessor, whose tryLock and unlock are then checked
    // across the cluster.
    accessor.setChannelAccessor(new ChannelAccessorImpl(null, channel, null), true);
    return channel;
  }

  @Test
  void aLockHeldOnOneServerOfTheConfigClusterIsRefusedOnTheOtherUntilReleased() throws Exception
  {
    // A second accessor, built directly with its own data-store factory, acts as the other server
    // of the cluster.
    ClusterServiceAccessor other = new ClusterServiceAccessor(
      mInjector.getInstance(ConfigAccessor.class), new ActualClock(), new DataStoreFactory());
    // A random cluster name keeps this shared-loopback cluster apart from any other cluster formed
    // in the same JVM.
    String cluster = "config-" + UUID.randomUUID();
    // The try-with-resources block closes both channels when the test ends.
    try (JChannel first = join(mAccessor, "server1", cluster); JChannel second = join(other, "server2", cluster))
    {
      assertTrue(mAccessor.tryLock("config_lock"));
      assertFalse(other.tryLock("config_lock", 200));
      mAccessor.unlock("config_lock");
      assertTrue(other.tryLock("config_lock"));

      // Once its channel disconnects, the second accessor must report that it is no longer
      // running.
      second.disconnect();
      assertFalse(other.isRunning());
    }
  }

  @Test
  void attributeInstanceIdsParseOnlyKnownTypesAndAttributes()
  {
    // A global instance id has an empty object id, and its toString is the form the parser
    // accepts.
    AttributeInstanceId global = new AttributeInstanceId(ConfigType.global, "", mAttributes.metricsInterval);
    assertTrue(AttributeInstanceId.isAttributeInstanceId(mAttributes, global.toString()));
    // Both an unknown attribute name and an unknown config type are rejected.
    assertFalse(AttributeInstanceId.isAttributeInstanceId(mAttributes, "global//noSuchAttribute"));
    assertFalse(AttributeInstanceId.isAttributeInstanceId(mAttributes, "planet/x/metricsInterval"));
  }
}
