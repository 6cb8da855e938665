/*
 * Joins the stored devices read through DeviceDbManager with what this server knows in memory.
 * upsert records each request time per account and device in a concurrent map. toFull uses that
 * map to move a stored last-seen time forward, and asks ChangesCollector whether the device has
 * folders under observation to mark it online. getAllDevices and getDeviceStatistics read the
 * table again on every call, and the tracker registers itself with DeviceDbListenerManager when
 * constructed.
 */
package com.jalretia.modules.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.log.ZELog;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.lib.Filter;

/**
 * The devices of the mailboxes of this server: what the mobile_devices table holds, completed with
 * when each device was last seen and whether it holds a request open now.
 */
@Singleton
public class DeviceTracker implements DeviceDbListenerManager.DeviceDbListener
{
  /**
   * Folder types of a sync state that are counted apart; every other type counts as email in
   * getDeviceStatistics.
   */
  private static final byte TYPE_CONTACT     = 6;
  private static final byte TYPE_APPOINTMENT = 11;
  private static final byte TYPE_TASK        = 15;

  private final DeviceDbManager      mDeviceDbManager;
  private final MailboxManager       mMailboxManager;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final ChangesCollector     mChangesCollector;
  /**
   * Keyed by key(accountId, deviceId); filled only by upsert and emptied only by delete and
   * OnDelete.
   */
  private final Map<String, ActiveDeviceInfo> mActiveDevices = new ConcurrentHashMap<String, ActiveDeviceInfo>();

  @Inject
  public DeviceTracker(
    DeviceDbManager deviceDbManager,
    MailboxManager mailboxManager,
    SyncStateStoreReader syncStateStoreReader,
    ChangesCollector changesCollector,
    DeviceDbListenerManager deviceDbListenerManager
  )
  {
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mChangesCollector = changesCollector;
    // Registering here means a deleted row reaches OnDelete from the moment the tracker exists.
    deviceDbListenerManager.register(this);
  }

  private static String key(String accountId, String deviceId)
  {
    // Account and device id joined by a slash, e.g. a1 and dev9 give a1/dev9.
    return accountId + "/" + deviceId;
  }

  /**
   * Records that the device made a request.
   */
  public void upsert(ActiveDeviceInfo activeDeviceInfo)
  {
    // Keeps whichever record has the later request time, the new one on a tie: an upsert with 900
    // against a held 1000 is ignored, so the time never moves back.
    mActiveDevices.merge(key(activeDeviceInfo.getAccountId(), activeDeviceInfo.getDeviceId()), activeDeviceInfo,
      (old, current) -> current.getLastSeen() >= old.getLastSeen() ? current : old);
  }

  public void delete(DbDeviceInfo deviceInfo)
  {
    // Drops only the in-memory record; the stored row is not touched here.
    mActiveDevices.remove(key(deviceInfo.getAccountId(), deviceInfo.getDeviceId()));
  }

  public Iterator<FullDeviceInfo> getAllDevices() throws ZxError
  {
    List<FullDeviceInfo> devices = new ArrayList<FullDeviceInfo>();
    // The whole table is read before returning, and the iterator runs over a finished list, so the
    // table is not held while callers iterate.
    for (DbDeviceInfo info : mDeviceDbManager.readDevicesInfo())
    {
      devices.add(toFull(info));
    }
    return devices.iterator();
  }

  /**
   * Unlike getAllDevices(), a failed read of the devices table surfaces unchecked here, as its
   * callers declare nothing.
   */
  public Iterator<FullDeviceInfo> getAllDevices(Filter<FullDeviceInfo> filter)
  {
    List<FullDeviceInfo> devices = new ArrayList<FullDeviceInfo>();
    Iterator<FullDeviceInfo> all;
    try
    {
      all = getAllDevices();
    }
    catch (ZxError error)
    {
      // The checked ZxError is rethrown unchecked, with the original kept as its cause.
      throw new IllegalStateException(error.getMessage(), error);
    }
    for (Iterator<FullDeviceInfo> iterator = all; iterator.hasNext(); )
    {
      FullDeviceInfo device = iterator.next();
      // filterOut returning true drops the device.
      if (!filter.filterOut(device))
      {
        devices.add(device);
      }
    }
    return devices.iterator();
  }

  /**
   * The device with the counts of the items recorded in its sync states, folder by folder as its
   * folder hierarchy lists them.
   */
  public DeviceStatistics getDeviceStatistics(Account account, DeviceId deviceId) throws ZxError
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    FullDeviceInfo device = toFull(mDeviceDbManager.readDevicesInfo(mailbox, deviceId));
    int emails = 0;
    int events = 0;
    int contacts = 0;
    int tasks = 0;
    int badItems = 0;
    int remoteFolders = 0;
    try
    {
      // If the root hierarchy state cannot be read, the outer catch leaves every count at zero and
      // the device is still returned.
      SyncStateReadable hierarchy = mSyncStateStoreReader.readMostRecentSyncState(mailbox, deviceId, SyncStateKey.ID_FOLDER_ROOT);
      for (ItemId folder : hierarchy.getItems().keySet())
      {
        // Folders behind a mountpoint are only counted as remote; their items are neither read nor
        // added to any kind.
        if (folder.hasMountpoint())
        {
          remoteFolders++;
          continue;
        }
        SyncStateReadable state;
        try
        {
          state = mSyncStateStoreReader.readMostRecentSyncState(mailbox, deviceId, folder);
        }
        catch (Exception notSynchronized)
        {
          // A folder listed in the hierarchy but never synchronized adds nothing.
          continue;
        }
        int count = state.getItems().size();
        // Bad items are summed across folders of every kind.
        badItems += state.getBadItems().size();
        switch (state.getFolderType())
        {
          case TYPE_CONTACT:
            contacts += count;
            break;
          case TYPE_APPOINTMENT:
            events += count;
            break;
          case TYPE_TASK:
            tasks += count;
            break;
          default:
            emails += count;
        }
      }
    }
    catch (Exception noState)
    {
      ZELog.mobile.debug("No synchronization state for device " + deviceId + ": " + ZEUtils.exceptionToString(noState));
    }
    return new DeviceStatistics(device, emails, events, contacts, tasks, badItems, remoteFolders);
  }

  private FullDeviceInfo toFull(DbDeviceInfo info)
  {
    ActiveDeviceInfo active = mActiveDevices.get(key(info.getAccountId(), info.getDeviceId()));
    DbDeviceInfo seen = info;
    // The stored time is replaced only when the in-memory one is strictly later: stored 10:00 UTC
    // and a request at 10:05 give a device last seen at 10:05, in UTC.
    if (active != null && active.getLastSeen() > info.getLastSeen().toInstant().toEpochMilli())
    {
      seen = new DbDeviceInfo(info.getAccountId(), info.getDeviceId(), info.getDeviceType(), info.getUserAgent(),
        info.getEasVersion(), info.getModel(), info.getImei(), info.getOs(), info.getOsLanguage(), info.getFriendlyName(),
        info.getPhoneNumber(), info.isProvisionable(), info.getStatus(), info.getPolicyKey(), info.getRecoveryPassword(),
        info.getFirstSeen(), Instant.ofEpochMilli(active.getLastSeen()).atZone(ZoneOffset.UTC), info.getLastProtocolUsage(),
        0L, info.getPolicyValues());
    }
    // Online means the changes collector has at least one folder under observation for this
    // account and device.
    boolean online = !mChangesCollector.getFolderInfoForObserver(
      new ObserverKey(info.getAccountId(), new DeviceId(info.getDeviceId()))).isEmpty();
    // No Ping timeout, last IP or server is known here, so these are 0 and null.
    return new FullDeviceInfo(seen, 0L, online, null, null);
  }

  /**
   * Inserted and updated rows leave the map as it is.
   */
  @Override
  public void OnInsert(IContainer row)
  {
  }

  @Override
  public void OnUpdate(IContainer row)
  {
  }

  @Override
  public void OnDelete(IContainer row)
  {
    // Matches on the device id alone, by key suffix, so removing dev9 drops both a1/dev9 and
    // a2/dev9.
    if (row.has(DeviceDbManager.DEVICE_ID))
    {
      Object deviceId = row.get(DeviceDbManager.DEVICE_ID);
      mActiveDevices.keySet().removeIf(key -> key.endsWith("/" + deviceId));
    }
  }
}
