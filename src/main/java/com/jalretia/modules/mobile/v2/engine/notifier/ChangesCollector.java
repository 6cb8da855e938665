package com.jalretia.modules.mobile.v2.engine.notifier;

import com.google.inject.Singleton;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The folders each device currently watches for changes (through Ping or a waiting Sync), and
 * the folders reported changed for it by the hosts of shared folders.
 */
@Singleton
public class ChangesCollector
{
  private final Map<ObserverKey, List<ItemId>> mTrackedFolders  = new ConcurrentHashMap<ObserverKey, List<ItemId>>();
  private final Map<ObserverKey, List<ItemId>> mReportedChanges = new ConcurrentHashMap<ObserverKey, List<ItemId>>();

  public void track(ObserverKey key, List<ItemId> folders)
  {
    mTrackedFolders.put(key, Collections.unmodifiableList(new ArrayList<ItemId>(folders)));
    mReportedChanges.remove(key);
  }

  public void untrack(ObserverKey key)
  {
    mTrackedFolders.remove(key);
    mReportedChanges.remove(key);
  }

  public List<ItemId> getFolderInfoForObserver(ObserverKey key)
  {
    List<ItemId> folders = mTrackedFolders.get(key);
    return folders == null ? Collections.<ItemId>emptyList() : folders;
  }

  /**
   * Records folders reported changed for an observer; those it does not watch are ignored.
   */
  public void reportChanges(ObserverKey key, List<ItemId> folders)
  {
    List<ItemId> tracked = getFolderInfoForObserver(key);
    List<ItemId> changed = new ArrayList<ItemId>();
    for (ItemId folder : folders)
    {
      if (tracked.contains(folder))
      {
        changed.add(folder);
      }
    }
    if (!changed.isEmpty())
    {
      mReportedChanges.merge(key, changed, (a, b) -> {
        List<ItemId> all = new ArrayList<ItemId>(a);
        all.addAll(b);
        return all;
      });
    }
  }

  /**
   * The folders reported changed since the last call, which forgets them.
   */
  public List<ItemId> takeReportedChanges(ObserverKey key)
  {
    List<ItemId> changes = mReportedChanges.remove(key);
    return changes == null ? Collections.<ItemId>emptyList() : changes;
  }
}
