/*
 * Moves a mailbox's legacy mobile data, which sits in the "ZxMobile" config and is read through
 * DeviceSessionStore, into the newer stores. migrateMailbox walks every device id and skips
 * devices last seen more than 180 days ago. For each remaining device it migrates three things in
 * order: the per-folder sync states, the cached Ping and Sync commands, and the device-tracking
 * info. For each folder, the current and previous legacy states are merged into one
 * SyncStateWritable and written through SyncStateStoreWriter. Once the loop finishes, the legacy
 * config is removed if any device was listed, so every step that reads that config has to run
 * inside the loop, before the removal.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate.migration;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.DeviceSessionStore;
import com.jalretia.modules.mobile.SyncState;
import com.jalretia.modules.mobile.types.SyncObjectBodyPreference;
import com.jalretia.modules.mobile.types.SyncObjectCollection;
import com.jalretia.modules.mobile.types.SyncObjectContainer;
import com.jalretia.modules.mobile.types.SyncObjectFolder;
import com.jalretia.modules.mobile.types.SyncObjectInteger;
import com.jalretia.modules.mobile.types.SyncObjectOptions;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.commands.PingCommand;
import com.jalretia.modules.mobile.v2.as.commands.SyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCache;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCacheFactory;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.FilterType;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.devices.ActiveDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritableImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;

public class SyncStateMigrationProcedure
{
  /**
   * As milliseconds: 180 * 24 * 3600 * 1000 = 15,552,000,000. The long literal 180L keeps the
   * whole product in long arithmetic.
   */
  private static final long DISCARD_SYNCSTATE_DELTA = 180L*24*3600*1000;  // 180 days

  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final CommandCacheFactory mCommandCacheFactory;
  private final DeviceTracker   mDeviceTracker;
  private final DeviceDbManager mDeviceDbManager;
  private final Clock           mClock;


  /**
   * Guice supplies every collaborator. The Clock is injected rather than read from the system, so
   * both the age check and lastModification come from the same controllable source.
   */
  @Inject
  public SyncStateMigrationProcedure(
    SyncStateStoreWriter syncStateStoreWriter,
    CommandCacheFactory commandCacheFactory,
    DeviceTracker deviceTracker,
    DeviceDbManager deviceDbManager,
    Clock clock
  )
  {
    mSyncStateStoreWriter = syncStateStoreWriter;
    mCommandCacheFactory = commandCacheFactory;
    mDeviceTracker = deviceTracker;
    mDeviceDbManager = deviceDbManager;
    mClock = clock;
  }


  public void migrateMailbox(Mailbox mailbox) throws Exception
  {
    // Sets the account on the log context for the whole migration; the finally block at the end
    // closes it. The per-device context opened inside the loop nests within this one.
    CurrentZeLogContext.begin()
      .setAccount(mailbox.getAccount())
      .freeze();
    try
    {
      DeviceSessionStore deviceSessionStore = new DeviceSessionStore(mailbox);
      OperationContext octxt = mailbox.newOperationContext();
      // Starts true and flips to false on the first device id, even if that device is later
      // discarded as too old. So the config is removed whenever the list is non-empty.
      boolean isEmpty = true;

      for (String deviceId : deviceSessionStore.getDeviceIdList())
      {
        isEmpty = false;
        CurrentZeLogContext.begin()
          .setDeviceId(deviceId)
          .freeze();
        try
        {
          long lastSeen = deviceSessionStore.getLastSeen(deviceId);
          // A lastSeen of 0 or less never triggers the discard. Example: lastSeen 200 days before
          // now gives a gap of 17,280,000,000 ms, which exceeds the delta, so the device is
          // skipped. The continue still runs the finally block that ends the device log context.
          if (lastSeen > 0 && mClock.now() - lastSeen > DISCARD_SYNCSTATE_DELTA)
          {
            ZELog.mobile.warn("Discarding old synchronization state");
            continue;
          }

          // Runs sync state first, then cache, then device info. Only the first step can throw out
          // of the loop: it would abort the remaining devices and skip the config removal below.
          // The other two steps log and swallow their own failures.
          migrateSynchronizationState(mailbox, deviceSessionStore, octxt, deviceId);
          migrateCache(mailbox, deviceSessionStore, deviceId);
          migrateDeviceDatabaseInfo(mailbox, deviceId);
        }
        finally
        {
          CurrentZeLogContext.end();
        }
      }

      // Only remove the legacy config when at least one device was found.
      if (!isEmpty)
      {
        ZELog.mobile.info("Removing legacy synchronization state");
        // Runs after all devices are processed, because migrateDeviceDatabaseInfo reads this same
        // config for each device's last-seen time.
        mailbox.removeConfig(octxt, "ZxMobile");
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }


  @SuppressWarnings("unchecked")
  private void migrateDeviceDatabaseInfo(Mailbox mailbox, String deviceId)
  {
    // Example: device "abc" is looked up under the config key "abc_last_seen".
    String lastSeenKey = deviceId + "_last_seen";
    try
    {
      OperationContext octxt = mailbox.newOperationContext();
      Metadata metadata = mailbox.getConfig(octxt, "ZxMobile");
      // If there is no config or no last-seen entry, it returns before touching the tracker or the
      // device status.
      if (metadata == null || !metadata.containsKey(lastSeenKey)) return;

      DbDeviceInfo stats = mDeviceDbManager.readDevicesInfo(mailbox, new DeviceId(deviceId));
      ActiveDeviceInfo activeDeviceInfo = new ActiveDeviceInfo(
        mailbox.getAccountId(),
        deviceId,
        stats.getDeviceType(),
        stats.getUserAgent(),
        stats.getEasVersion(),
        metadata.getLong(lastSeenKey, 0)
      );
      // The tracker is only updated when a positive last-seen time was stored, but the device
      // status below is set either way.
      if (activeDeviceInfo.getLastSeen() > 0)
      {
        mDeviceTracker.upsert(activeDeviceInfo);
      }
      mDeviceDbManager.setDeviceStatus(mailbox, deviceId, (byte) 1);
    }
    catch (Throwable e)
    {
      // Any failure here, including a missing DbDeviceInfo, is logged at debug level only and does
      // not stop the other devices.
      ZELog.mobile.debug("Exception: " + ZEUtils.exceptionToString(e));
    }
  }


  /**
   * Migrate the single device request cache
   */
  private void migrateCache(Mailbox mailbox, DeviceSessionStore deviceSessionStore, String deviceId)
  {
    // Each account and device pair gets its own command cache. The ping and sync commands below
    // are both stored into it.
    CommandCache commandCache = mCommandCacheFactory.create(mailbox.getAccount(), new DeviceId(deviceId));
    ZELog.mobile.info("Migrating cache for " + deviceId);
    HashMap<String, Object> cacheMap = deviceSessionStore.loadCache(deviceId);

    // Both helpers read the legacy "Ping_HeartbeatInterval" entry. Each catches its own errors, so
    // a failed ping migration does not prevent the sync migration.
    cachePingCommand(cacheMap, commandCache);
    cacheSyncCommand(cacheMap, commandCache);
  }


  @SuppressWarnings("unchecked")
  private void migrateSynchronizationState(
    Mailbox mailbox,
    DeviceSessionStore deviceSessionStore,
    OperationContext octxt,
    String deviceId
  ) throws Exception
  {
    Map<String,SyncState> currentMap;
    Map<String,SyncState> previousMap;
    try
    {
      // A load failure is rethrown to migrateMailbox, which stops the whole mailbox migration
      // rather than just this device.
      currentMap  = deviceSessionStore.loadSyncState(deviceId);
      previousMap = deviceSessionStore.loadPreviousSyncState(deviceId);
    }
    catch (Exception ex)
    {
      throw ex;
    }

    // The loop walks only the folders of the current map. The previous state is looked up with the
    // same unstripped key before folderId is rewritten, so both maps must share the legacy key
    // format.
    for (String folderId : currentMap.keySet())
    {
      try
      {
        SyncState current  = currentMap.get(folderId);
        SyncState previous = previousMap.get(folderId);

        // With no "/", indexOf returns -1, and -1 + 1 = 0 keeps the whole string. For example,
        // "x/12" becomes "12".
        folderId  = folderId.substring(folderId.indexOf("/") + 1);  // keep only the part after the first "/"

        ZELog.mobile.debug("Migrating synchronization state of folder " + folderId);
        // The key exists but its value is null, so there is nothing to migrate for this folder.
        if (current == null)
        {
          ZELog.mobile.info("Not migrating synchronization state of folder " + folderId + ": empty synchronization");
          continue;
        }

        SyncStateWritable syncStateWritable = migrateDoubleSyncState(octxt, mailbox, current, previous);
        mSyncStateStoreWriter.writeSyncState(mailbox, new DeviceId(deviceId), syncStateWritable);
      }
      catch (Exception ex)
      {
        ZELog.mobile.warn("Unable to migrate device synchronization state for folder " + folderId);
        ZELog.mobile.warn(ZEUtils.exceptionToString(ex));
      }
    }
  }


  @SuppressWarnings("unchecked")
  private void cacheSyncCommand(
    HashMap<String, Object> cacheMap,
    CommandCache commandCache
  )
  {
    // Let's consider we are going to build the whole request. Anyway, we will not be abler to
    // get all the default values out of this legacy data, so we will need to revert to
    // default values.
    try
    {
      List<SyncObjectCollection> collectionList = (List<SyncObjectCollection>)cacheMap.get("Sync_Collections");
      List<SyncCollection>       newCollection = new LinkedList<SyncCollection>();
      if (collectionList != null)
      {
        for (SyncObjectCollection collection : collectionList)
        {
          // Collections without a sync key cannot be resumed, so they are left out of the rebuilt
          // request.
          if (collection.getSyncKey() == null)
            continue;

          String syncKey                      = collection.getSyncKey().toString();
          // Defaults to Email when no raw class was stored. A class string that fromString rejects
          // raises an exception, which reaches the outer catch, so no sync command is stored for
          // this device at all.
          ItemType className                  = ItemType.Email;
          if (collection.getRawClass() != null)
          {
            className = ItemType.fromString(collection.getRawClass());
          }
          String collectionId                 = String.valueOf(collection.getCollectionId());
          boolean deletedAsMove               = collection.getDeletesAsMoves();
          Optional<Boolean> getChanges        = new Optional<Boolean>(collection.isGetChanges());
          Integer windowSize                  = collection.getWindowSize();
          Optional<SyncOptions> syncOption    = new Optional<SyncOptions>(migrateOptions(collection.getOptions()));
          Optional<Boolean> conversationMode  = new Optional<Boolean>(collection.getConversationMode());
          // The legacy cache has no per-collection commands, supported-sync list or SMS options,
          // so these stay empty.
          List<CommandInSync> commands        = Collections.emptyList();
          Optional<SupportedSync> supportedSync = new Optional<SupportedSync>();
          Optional<SyncOptions> smsOptions    = new Optional<SyncOptions>();

          newCollection.add(
            new SyncCollection(
              syncKey, className, collectionId, deletedAsMove, getChanges, windowSize,
              syncOption, smsOptions, conversationMode, commands, supportedSync
            )
          );
        }
      }
      Optional<Long> heartbeat = new Optional<Long>();
      // The heartbeat is taken from the legacy ping entry. When it is absent, the Optional stays
      // empty.
      SyncObjectInteger pingHeartbeatInterval = (SyncObjectInteger) cacheMap.get("Ping_HeartbeatInterval");
      if (pingHeartbeatInterval != null)
      {
        heartbeat = new Optional<Long>(((Integer) pingHeartbeatInterval.getValue()).longValue());
      }
      // Stored even when the collection list is missing or every collection was skipped, in which
      // case the command has an empty collection list.
      SyncCommand syncCommand = new SyncCommand(
        newCollection, new Optional<Boolean>(),
        new Optional<Long>(), heartbeat, new Optional<Integer>()
      );
      commandCache.storeCommand(syncCommand);
    }
    catch (Throwable ex)
    {
      ZELog.mobile.warn("Unable to migrate device cache");
      ZELog.mobile.debug("Exception: " + ZEUtils.exceptionToString(ex));
    }

  }


  private SyncOptions migrateOptions(SyncObjectOptions options)
  {
    // The legacy options carry a single body preference. It becomes an aggregator holding exactly
    // one BodyPreference, with the other preference fields left empty.
    SyncObjectBodyPreference bodyPreference     = options.getBodyPreference();

    Optional<Integer> truncationSize = new Optional<Integer>();
    // The truncation size is copied only when the legacy object reports one, so an unset size
    // stays empty instead of becoming a default number.
    if (bodyPreference.hasTruncationSize())
    {
      truncationSize = new Optional<Integer>(bodyPreference.getTruncationSize());
    }

    Optional<BodyPreferenceAggregator> bodyPreferenceAggregator = new Optional<BodyPreferenceAggregator>(
      new BodyPreferenceAggregator(Arrays.asList(new BodyPreference[]{
        new BodyPreference(
          BodyPreferenceType.fromCode(bodyPreference.getType()), truncationSize,
          new Optional<Integer>(), new Optional<Boolean>()
        )
      }))
    );
    Optional<FilterType> filterType =                    new Optional<FilterType>();
    // The raw legacy filter value is narrowed to int and mapped through FilterType.fromInt. When
    // no filter is recorded, the filter type stays empty.
    if (options.hasFilterMilliseconds())
    {
      filterType                      = new Optional<FilterType>(FilterType.fromInt(options.getRawFilterMilliseconds().intValue()));
    }
    Optional<Boolean> serverPriority =                   new Optional<Boolean>(); // missing in legacy
    Optional<Integer> mimeTruncation =                   new Optional<Integer>(options.getMIMETruncation());
    Optional<MimeSupport> mimeSupport =                  new Optional<MimeSupport>(MimeSupport.fromCode(options.getMIMESupport()));
    Optional<String> classType =                         new Optional<String>(options.getClassName());
    Optional<Integer> maxItems =                         new Optional<Integer>(); // missing in legacy
    Optional<Integer> truncation =                       new Optional<Integer>(options.getTruncation());
    Optional<Integer> rangeFrom =                        new Optional<Integer>(); // missing in legacy
    Optional<Integer> rangeTo =                          new Optional<Integer>(); // missing in legacy
    Optional<String> userName =                          new Optional<String>(); // missing in legacy
    Optional<String> password =                          new Optional<String>(); // missing in legacy
    Optional<Boolean> deepTraversal =                    new Optional<Boolean>(); // missing in legacy
    Optional<Boolean> rebuildRequest =                   new Optional<Boolean>(); // missing in legacy

    return new SyncOptions(
      filterType, serverPriority, mimeTruncation, mimeSupport, classType,
      maxItems, truncation, bodyPreferenceAggregator, rangeFrom, rangeTo,
      userName, password, deepTraversal, rebuildRequest
    );
  }


  /**
   * Migrate the ping command.
   */
  @SuppressWarnings("unchecked")
  private void cachePingCommand(HashMap<String, Object> cacheMap, CommandCache commandCache)
  {
    try
    {
      SyncObjectInteger pingHeartbeatInterval = (SyncObjectInteger) cacheMap.get("Ping_HeartbeatInterval");
      SyncObjectContainer pingFolders         = (SyncObjectContainer) cacheMap.get("Ping_Folders");

      // A ping command needs both the interval and the folder list. If either is missing, nothing
      // is stored and no error is logged.
      if (pingFolders != null && pingHeartbeatInterval != null)
      {
        long interval = ((Integer) pingHeartbeatInterval.getValue()).longValue();
        List<SyncObjectFolder> list = (List<SyncObjectFolder>) pingFolders.getValue();
        List<FolderInfo> newFolderInfo = new LinkedList<>();
        for (SyncObjectFolder folder : list)
        {
          // Falls back to Email when the class is null, empty or rejected by fromString. Unlike
          // the sync path, one bad folder class does not drop the whole ping command.
          ItemType type = null;
          String cls = folder.getFolderClass();
          if (cls != null && !cls.isEmpty())
          {
            try
            {
              type = ItemType.fromString(cls);
            }
            catch (Throwable ex)
            {
              type = ItemType.Email;
            }
          }
          else
          {
            type = ItemType.Email;
          }
          newFolderInfo.add(
            new FolderInfo(String.valueOf(folder.getId()), type)
          );
        }
        PingCommand pingCommand = new PingCommand(new Optional<Long>(interval), newFolderInfo);
        commandCache.storeCommand(pingCommand);
      }
    }
    catch (Throwable ex)
    {
      ZELog.mobile.warn("Unable to migrate device cache");
      ZELog.mobile.debug("Exception: " + ZEUtils.exceptionToString(ex));
    }
  }


  /**
   * Migrate the current and the previous synchronization state belonging to a single folder.
   */
  private SyncStateWritable migrateDoubleSyncState(
    OperationContext octxt,
    Mailbox mailbox,
    SyncState current,
    @Nullable SyncState previous
  ) throws InvalidSyncKeyError
  {
    // Both states are upgraded before their string forms are compared. That string form is also
    // what migrateSingleSyncState parses as the new key.
    current.migrateToLatestVersion(octxt, mailbox);
    SyncStateWritable newPrevious = null;

    if (previous != null)
    {
      previous.migrateToLatestVersion(octxt, mailbox);
      // When both states have the same key, keep the one with the highest local item count.
      if (previous.toString().equals(current.toString()))
      {
        // Only the state with more local items is kept, and no original is linked. Example: the
        // current state has 10 items and the previous has 12 under the same key, so the previous
        // one is migrated in place of the current.
        if (previous.getLocalItemsCount() > current.getLocalItemsCount())
        {
          current = previous;
        }
      }
      else
      {
        // Different keys with the same random: keep the previous state as the original one.
        if (previous.getRandom() == current.getRandom())
        {
          // When the keys differ and the random values also differ, the previous state is dropped
          // and the current one is migrated alone.
          newPrevious = migrateSingleSyncState(mailbox, previous, null);
        }
      }
    }
    return migrateSingleSyncState(mailbox, current, newPrevious);
  }


  @SuppressWarnings("deprecation")
  private SyncStateWritable migrateSingleSyncState(Mailbox mailbox, SyncState legacySyncState, @Nullable SyncStateWritable original) throws InvalidSyncKeyError
  {
    // Parses the legacy string form as the new key. An unparsable key throws InvalidSyncKeyError,
    // which migrateSynchronizationState catches and logs for that folder.
    SyncStateKey key = SyncStateKey.fromString(legacySyncState.toString());
    Map<ItemId, ItemStatus> itemStatusMap = migrateItemMap(legacySyncState);
    byte folderType = getFolderType(mailbox, legacySyncState.getFolderId());
    String lastJalretiaCommit = "33625e1289577c00c11d678ee53a468c77326812";
    // Every migrated state starts at sequence 0, with the migration time as its last modification.
    int sequence = 0;
    long lastModification = mClock.now();
    long timeWindow = legacySyncState.getTimeWindow();
    SyncStateWritable newSyncState;
    SupportedSync supportedSyncs = new SupportedSync();

    if (original == null)
    {
      // The two constructors differ in the linked original state. The longer one also takes a
      // trailing false, which is passed unchanged. The empty set is passed in both cases.
      newSyncState = new SyncStateWritableImpl(key, itemStatusMap, Collections.emptySet(), folderType, lastJalretiaCommit, sequence, lastModification, supportedSyncs);
    }
    else
    {
      newSyncState = new SyncStateWritableImpl(key, itemStatusMap, Collections.emptySet(), folderType, lastJalretiaCommit, original, sequence, lastModification, supportedSyncs, false);
    }
    // The legacy time window is applied after construction, because neither constructor takes it.
    newSyncState.setTimeWindow(timeWindow);

    return(newSyncState);
  }



  private Map<ItemId, ItemStatus> migrateItemMap(
    SyncState legacySyncState
  )
  {
    // Only the item map stored under the state's owner is migrated. Maps under any other key in
    // getAllItems are not carried over.
    Map<Integer, ItemStatus> legacyMap = legacySyncState.getAllItems().get(legacySyncState.getOwner());
    if (legacyMap == null)
      return Collections.emptyMap();

    // Sized to the legacy map so that filling it does not trigger rehashing. Each integer key is
    // wrapped in an ItemId, and its status is kept as is.
    Map<ItemId, ItemStatus> newMap = new HashMap<>(legacyMap.size());

    for (Map.Entry<Integer, ItemStatus> entry : legacyMap.entrySet())
    {
      newMap.put(new ItemId(entry.getKey()), entry.getValue());
    }

    return newMap;
  }


  private byte getFolderType(Mailbox mailbox, int folderId)
  {
    byte folderType;
    // Folder id 0 returns -1 without asking the mailbox for a folder.
    if (folderId == 0)
    {
      return(-1);
    }
    // Opens a fresh operation context for the lookup instead of taking one from the caller. A
    // folder id the mailbox cannot resolve throws, and the per-folder catch in
    // migrateSynchronizationState reports it.
    folderType = mailbox.getFolderById(mailbox.newOperationContext(), folderId).getDefaultView();
    // Folders without a default view fall back to type 5
    if (folderType == -1)
    {
      folderType = 5;
    }

    return(folderType);
  }
}
