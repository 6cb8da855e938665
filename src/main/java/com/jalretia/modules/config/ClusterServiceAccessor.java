package com.jalretia.modules.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.jgroups.ChannelAccessor;
import com.jalretia.lib.jgroups.ClusterStoresProvider;
import com.jalretia.lib.jgroups.ConfigStatus;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.Pair;
import org.jgroups.Message;
import org.jgroups.blocks.locking.LockService;
import org.openzal.zal.lib.Clock;

/**
 * The config store of this node: named scopes of keyed records, and named locks. Scope names are
 * matched without regard to case. The scopes "jalretia" (attribute values) and "clustermemory"
 * always exist; the others exist while a service keeps them registered. Each store but
 * "clustermemory" lasts across restarts in the program's config directory (DataStoreFactory). A
 * deleted key keeps a record flagged "deleted" with the time of the deletion, until the clean
 * operation expires it.
 * Without a config cluster (ConfigChannel) this node is the only member; in one, each change of a
 * record is sent to the other members, the changes they send are kept, and a lock is held in the
 * whole cluster.
 */
@Singleton
public class ClusterServiceAccessor implements ClusterStoresProvider, ConfigStatus
{
  public static final String CONFIG_SCOPE = "jalretia";
  public static final String MEMORY_SCOPE = "clustermemory";

  /**
   * Told before every change of a record; what it returns (if anything) runs once the change is
   * made and the store is released.
   */
  public interface ChangeListener
  {
    Runnable beforeChange(String scope, String key);
  }

  private final ConfigAccessor                 mConfigAccessor;
  private final Clock                          mClock;
  private final Map<String, ClusterStore>      mStores = new ConcurrentHashMap<>();
  private final Map<String, ClusterStore>      mReceived = new HashMap<>();
  private final Map<String, LockHolder>        mLocks = new HashMap<>();
  private final List<ChangeListener>           mChangeListeners = new CopyOnWriteArrayList<>();
  private volatile ChannelAccessor             mChannelAccessor = null;
  private volatile boolean                     mStateSynced = true;

  @Inject
  public ClusterServiceAccessor(ConfigAccessor configAccessor, Clock clock, DataStoreFactory dataStoreFactory)
  {
    mConfigAccessor = configAccessor;
    mClock = clock;
    mStores.put(CONFIG_SCOPE, dataStoreFactory.create(CONFIG_SCOPE));
    mStores.put(MEMORY_SCOPE, new ClusterStore(MEMORY_SCOPE));
  }

  public void setChannelAccessor(ChannelAccessor channelAccessor, boolean stateSynced)
  {
    mChannelAccessor = channelAccessor;
    mStateSynced = stateSynced;
  }

  public void addChangeListener(ChangeListener changeListener)
  {
    mChangeListeners.add(changeListener);
  }

  private static String normalize(String scope)
  {
    return scope.toLowerCase();
  }

  private ClusterStore store(String scope) throws ClusterError
  {
    ClusterStore store = mStores.get(normalize(scope));
    if (store == null)
    {
      throw new ClusterError("Store " + scope + " is not registered");
    }
    return store;
  }

  /**
   * The store starts with the records the config cluster sent for its scope before it was
   * registered.
   */
  public void registerStore(String scope, DataStoreFactory dataStoreFactory)
  {
    String name = normalize(scope);
    synchronized (mReceived)
    {
      if (!mStores.containsKey(name))
      {
        ClusterStore store = dataStoreFactory.create(name);
        ClusterStore received = mReceived.remove(name);
        if (received != null)
        {
          received.getIterator().forEachRemaining(record -> store.put(record.getString("key"), record));
        }
        mStores.put(name, store);
      }
    }
  }

  public void unRegisterStore(String scope)
  {
    String name = normalize(scope);
    if (!CONFIG_SCOPE.equals(name) && !MEMORY_SCOPE.equals(name))
    {
      mStores.remove(name);
    }
  }

  public boolean isStoreRegistered(String scope)
  {
    return mStores.containsKey(normalize(scope));
  }

  @Override
  public Collection<ClusterStore> getAllStores()
  {
    return new ArrayList<>(mStores.values());
  }

  public void set(String scope, String key, Object value) throws ClusterError
  {
    Map<String, Object> record = new HashMap<>();
    record.put("key", key);
    record.put("value", value);
    record.put("time", mClock.now());
    write(store(scope), key, new ContainerImpl(record));
  }

  /**
   * Leaves a record flagged "deleted" in place of the value.
   */
  public void delete(String scope, String key) throws ClusterError
  {
    Map<String, Object> record = new HashMap<>();
    record.put("key", key);
    record.put("deleted", true);
    record.put("time", mClock.now());
    write(store(scope), key, new ContainerImpl(record));
  }

  /**
   * The key reads as missing from now on; its record goes at the store's next removal of expired
   * elements.
   */
  public void expire(String scope, String key) throws ClusterError
  {
    ClusterStore store = store(scope);
    Container current = store.get(key);
    if (current == null)
    {
      return;
    }
    Map<String, Object> record = new HashMap<>();
    for (Map.Entry<String, Object> entry : current)
    {
      record.put(entry.getKey(), entry.getValue());
    }
    record.put("expired", true);
    write(store, key, new ContainerImpl(record));
  }

  private void write(ClusterStore store, String key, Container record)
  {
    put(store, key, record);
    ChannelAccessor channelAccessor = mChannelAccessor;
    if (channelAccessor != null && channelAccessor.isConnected())
    {
      Map<String, Object> message = new HashMap<>();
      for (Map.Entry<String, Object> entry : record)
      {
        message.put(entry.getKey(), entry.getValue());
      }
      message.put("scope", store.getScope());
      try
      {
        channelAccessor.send(new Message(null, new ContainerImpl(message).toJsonString()));
      }
      catch (Exception e)
      {
        ZELog.config.warn("Unable to send " + store.getScope() + "/" + key + " to the config cluster: " + e.getMessage());
      }
    }
  }

  /**
   * A change another member of the config cluster sent: kept, and not sent on. The records of a
   * scope this node has not registered are kept aside until it registers it.
   */
  public void receive(String scope, String key, Container record)
  {
    ClusterStore store;
    synchronized (mReceived)
    {
      store = mStores.get(normalize(scope));
      if (store == null)
      {
        mReceived.computeIfAbsent(normalize(scope), ClusterStore::new).put(key, record);
        return;
      }
    }
    put(store, key, record);
  }

  private void put(ClusterStore store, String key, Container record)
  {
    List<Runnable> afterChange = new ArrayList<>();
    synchronized (store)
    {
      for (ChangeListener changeListener : mChangeListeners)
      {
        Runnable runnable = changeListener.beforeChange(store.getScope(), key);
        if (runnable != null)
        {
          afterChange.add(runnable);
        }
      }
      store.put(key, record);
    }
    for (Runnable runnable : afterChange)
    {
      try
      {
        runnable.run();
      }
      catch (RuntimeException e)
      {
        ZELog.config.warn("Change listener of " + store.getScope() + "/" + key + " failed: " + e.getMessage());
      }
    }
  }

  /**
   * The record of the key, deleted ones included; empty when there is none or the scope is not
   * registered.
   */
  public Optional<Container> getNullableValue(String scope, String key)
  {
    ClusterStore store = mStores.get(normalize(scope));
    if (store == null)
    {
      return Optional.empty();
    }
    synchronized (store)
    {
      return Optional.ofNullable(store.get(key));
    }
  }

  public Container get(String scope, String key, boolean includeDeleted) throws KeyNotFoundError
  {
    Container record = getNullableValue(scope, key).orElse(null);
    if (record == null || (!includeDeleted && record.optBoolean("deleted", false)))
    {
      throw new KeyNotFoundError(key);
    }
    return record;
  }

  private Object getValue(String scope, String key) throws KeyNotFoundError
  {
    Container record = get(scope, key, false);
    if (!record.has("value"))
    {
      throw new KeyNotFoundError(key);
    }
    return record.get("value");
  }

  public Container getContainerValue(String scope, String key) throws KeyNotFoundError
  {
    return (Container) getValue(scope, key);
  }

  public long getLongValue(String scope, String key) throws KeyNotFoundError
  {
    return ((Number) getValue(scope, key)).longValue();
  }

  public ContainerListString getContainerListString(String scope, String key) throws KeyNotFoundError
  {
    Object value = getValue(scope, key);
    if (value instanceof ContainerListString)
    {
      return (ContainerListString) value;
    }
    return new ContainerListString((Iterable<String>) value);
  }

  /**
   * The key and record of each record the predicate accepts, deleted ones included.
   */
  public Iterator<Pair<String, Container>> query(String scope, Predicate<Container> predicate)
  {
    return query(scope, predicate, Long.MIN_VALUE);
  }

  /**
   * As query, for the records written after the given time only.
   */
  public Iterator<Pair<String, Container>> query(String scope, Predicate<Container> predicate, long afterTime)
  {
    ClusterStore store = mStores.get(normalize(scope));
    if (store == null)
    {
      return Collections.emptyIterator();
    }
    List<Pair<String, Container>> result = new ArrayList<>();
    Iterator<Container> records = store.getIterator();
    while (records.hasNext())
    {
      Container record = records.next();
      if (!record.optBoolean("expired", false)
          && record.optLong("time", 0L) > afterTime
          && predicate.apply(record))
      {
        result.add(Pair.of(record.getString("key"), record));
      }
    }
    return result.iterator();
  }

  private static class LockHolder
  {
    private final Thread mThread;
    private final long   mSince;
    private int          mCount;
    private Lock         mClusterLock;

    private LockHolder(Thread thread, long since)
    {
      mThread = thread;
      mSince = since;
      mCount = 1;
    }
  }

  private boolean acquire(String key)
  {
    LockHolder holder = mLocks.get(key);
    if (holder == null)
    {
      mLocks.put(key, new LockHolder(Thread.currentThread(), mClock.now()));
      return true;
    }
    if (holder.mThread == Thread.currentThread())
    {
      holder.mCount++;
      return true;
    }
    return false;
  }

  /**
   * The first hold of a key also takes the key's lock of the config cluster, when there is one,
   * waiting up to timeoutMillis (not at all when 0, without limit when negative); when another
   * server keeps it, the hold is given back.
   */
  private boolean acquireClusterLock(String key, long timeoutMillis)
  {
    LockHolder holder;
    synchronized (mLocks)
    {
      holder = mLocks.get(key);
    }
    ChannelAccessor channelAccessor = mChannelAccessor;
    if (holder.mCount > 1 || channelAccessor == null || !channelAccessor.isConnected())
    {
      return true;
    }
    Lock lock = new LockService(channelAccessor.getChannel()).getLock(key);
    boolean locked = true;
    try
    {
      if (timeoutMillis < 0)
      {
        lock.lock();
      }
      else
      {
        locked = timeoutMillis == 0 ? lock.tryLock() : lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      locked = false;
    }
    synchronized (mLocks)
    {
      if (locked)
      {
        holder.mClusterLock = lock;
      }
      else
      {
        mLocks.remove(key);
        mLocks.notifyAll();
      }
    }
    return locked;
  }

  public boolean tryLock(String key)
  {
    synchronized (mLocks)
    {
      if (!acquire(key))
      {
        return false;
      }
    }
    return acquireClusterLock(key, 0);
  }

  /**
   * Waits up to timeoutMillis for the lock; false when it is still held elsewhere, or the wait is
   * interrupted.
   */
  public boolean tryLock(String key, long timeoutMillis)
  {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    synchronized (mLocks)
    {
      while (!acquire(key))
      {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0)
        {
          return false;
        }
        try
        {
          mLocks.wait(left);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }
    return acquireClusterLock(key, Math.max(deadline - System.currentTimeMillis(), 1));
  }

  public void lock(String key)
  {
    synchronized (mLocks)
    {
      while (!acquire(key))
      {
        try
        {
          mLocks.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new RuntimeException("Interrupted while waiting for lock " + key, e);
        }
      }
    }
    acquireClusterLock(key, -1);
  }

  /**
   * Releases one hold of the calling thread; a lock the thread does not hold is left alone. The
   * last hold gives back the lock of the config cluster first.
   */
  public void unlock(String key)
  {
    LockHolder holder;
    synchronized (mLocks)
    {
      holder = mLocks.get(key);
      if (holder == null || holder.mThread != Thread.currentThread() || --holder.mCount > 0)
      {
        return;
      }
    }
    if (holder.mClusterLock != null)
    {
      holder.mClusterLock.unlock();
    }
    synchronized (mLocks)
    {
      mLocks.remove(key);
      mLocks.notifyAll();
    }
  }

  /**
   * One line per held lock: its key, the holding thread and since when it is held.
   */
  public String printLocks()
  {
    StringBuilder builder = new StringBuilder();
    synchronized (mLocks)
    {
      for (Map.Entry<String, LockHolder> entry : mLocks.entrySet())
      {
        builder.append(entry.getKey())
               .append(" held by ")
               .append(entry.getValue().mThread.getName())
               .append(" since ")
               .append(new java.util.Date(entry.getValue().mSince))
               .append('\n');
      }
    }
    return builder.toString();
  }

  /**
   * Without a config cluster, only this server is a member.
   */
  public boolean isNodeReachable(String node)
  {
    ChannelAccessor channelAccessor = mChannelAccessor;
    if (channelAccessor != null)
    {
      return channelAccessor.isNodeReachable(node);
    }
    return node != null && node.equals(mConfigAccessor.getCurrentServer());
  }

  /**
   * Without a config cluster, this server alone is running it.
   */
  @Override
  public boolean isRunning()
  {
    ChannelAccessor channelAccessor = mChannelAccessor;
    return channelAccessor == null || channelAccessor.isConnected();
  }

  /**
   * The only member's copy is the state itself; in a config cluster, this server's copy is synced
   * while it is connected, once it received the records on joining or was the first member.
   */
  @Override
  public boolean isStateSynced()
  {
    return mStateSynced && isRunning();
  }

  @Override
  public List<String> getReachableNodes()
  {
    if (mChannelAccessor == null)
    {
      return Collections.singletonList(mConfigAccessor.getCurrentServer());
    }
    List<String> reachable = new ArrayList<>();
    for (String server : mConfigAccessor.getServerList())
    {
      if (isNodeReachable(server))
      {
        reachable.add(server);
      }
    }
    return reachable;
  }

  @Override
  public List<String> getUnreachableNodes()
  {
    List<String> unreachable = new ArrayList<>();
    for (String server : mConfigAccessor.getServerList())
    {
      if (!isNodeReachable(server))
      {
        unreachable.add(server);
      }
    }
    return unreachable;
  }
}
