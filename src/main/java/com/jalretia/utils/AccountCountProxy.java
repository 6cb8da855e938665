/*
 * Serves per-module account counts that are shared through cluster memory and refreshed from a
 * global account count. get reads the newest entry any server stored for the module. When the
 * global count has a later timestamp, get stores the global figure under this server's key and
 * returns it; otherwise it returns the stored value. Each entry pairs a count with its timestamp,
 * and comparing timestamps decides which source wins.
 */
package com.jalretia.utils;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class AccountCountProxy {
  private final GlobalAccountCount globalAccountCount;
  private final Clock clock;
  private final DistributedMap distributedMap;

  @Inject
  public AccountCountProxy(
      GlobalAccountCount globalAccountCount,
      Clock clock,
      ClusterServiceAccessor clusterServiceAccessor,
      Provisioning provisioning
  ) {
    this.globalAccountCount = globalAccountCount;
    this.clock = clock;
    this.distributedMap = new DistributedMap(clusterServiceAccessor, provisioning);
  }

  /**
   * A timestamp of zero or below means no global count has been made yet.
   */
  private boolean globalCountAlreadyPerformed() {
    return globalAccountCount.getTimestamp() > 0;
  }

  /**
   * Example: entries stamped 500 and 700 and a global count stamped 800 make this store the global
   * module count with timestamp 800 and return it. With no entries and no global count, -1 is
   * returned.
   */
  public int get(ModuleName module) {
    Pair<Long, Long> latest = distributedMap.getLatest(module);
    long latestTimestamp = latest.getLeft();
    int latestValue = latest.getRight().intValue();

    if (globalCountAlreadyPerformed()) {
      long globalAccountCountTimestamp = globalAccountCount.getTimestamp();
      if (globalAccountCountTimestamp > latestTimestamp) {
        int accountsPerModule = globalAccountCount.getAccountsPerModule(module);
        distributedMap.upsert(module, accountsPerModule, globalAccountCountTimestamp);
        return accountsPerModule;
      }
    }

    return latestValue;
  }

  /**
   * Example: now 10000 and age 3000 give a cutoff of 7000. A global count at 6000 and an entry at
   * 6500 give true; an entry at 8000 gives false. A missing global count, or no entry (timestamp
   * -1), counts as old.
   */
  public boolean isValueOlderThanMillis(ModuleName module, long ageInMillis) {
    long maxAge = clock.now() - ageInMillis;
    boolean globalIsOlder = !globalCountAlreadyPerformed() ||
        globalAccountCount.getTimestamp() <= maxAge;
    Pair<Long, Long> latest = distributedMap.getLatest(module);
    return globalIsOlder && latest.getLeft() <= maxAge;
  }

  /**
   * Keeps per-module account counts in the cluster memory, one entry per module and server,
   * so that the latest count stored by any cluster instance can be read back.
   */
  private static class DistributedMap {

    public static final String COUNT = "count";
    public static final String TIMESTAMP = "timestamp";
    private final ClusterServiceAccessor clusterServiceAccessor;
    private final String localServerId;

    public DistributedMap(
        ClusterServiceAccessor clusterServiceAccessor,
        Provisioning provisioning
    ) {
      this.clusterServiceAccessor = clusterServiceAccessor;
      localServerId = provisioning.getLocalServer().getId();
    }

    /**
     * The trailing slash stops one module's prefix from matching the keys of another module whose
     * name merely starts the same way.
     */
    private static String getPrefix(ModuleName module) {
      return "accountCountStore/" + module.getModuleName() + "/";
    }

    private String buildKey(ModuleName module) {
      return getPrefix(module) + localServerId;
    }

    private static Container buildValue(
        long count,
        long timestamp
    ) {
      Container container = new ContainerImpl();
      container.putLong(COUNT, count);
      container.putLong(TIMESTAMP, timestamp);
      return container;
    }

    /**
     * @return a pair with left = timestamp and right = module count
     */
    public Pair<Long, Long> getLatest(ModuleName module) {
      String prefix = getPrefix(module);
      // A failed query becomes an empty iterator, so cluster errors yield (-1, -1) instead of an
      // exception.
      List<Container> availableValues = new ArrayList<>();
      ((Iterator) Try.of(() -> clusterServiceAccessor.query("CLUSTERMEMORY",
          container -> container.optString("key", "").startsWith(prefix)))
          .getOrElse(Collections::emptyIterator))
          .forEachRemaining((Consumer<Pair>) event -> availableValues.add((Container) event.getRight()));

      long timestamp = -1;
      long value = -1;

      for (Container container : availableValues) {
        final Container currentContainer =
            container.optContainer("value", new ContainerImpl());
        // An entry without a timestamp defaults to the current best and so never wins; on equal
        // timestamps the first entry seen is kept.
        long currentTimestamp = currentContainer.optLong(TIMESTAMP, timestamp);
        if (currentTimestamp > timestamp) {
          timestamp = currentTimestamp;
          value = currentContainer.optLong(COUNT, -1);
        }
      }

      return Pair.of(timestamp, value);

    }

    public void upsert(
        ModuleName module,
        long value,
        long timestamp
    ) {
      // A ClusterError is dropped, so get still returns the fresh global figure even when it could
      // not be shared.
      try {
        clusterServiceAccessor.set("CLUSTERMEMORY", buildKey(module),
            buildValue(value, timestamp));
      } catch (ClusterError ignored) {
      }
    }
  }


}
