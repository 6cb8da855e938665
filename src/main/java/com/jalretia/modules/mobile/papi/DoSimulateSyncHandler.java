/*
 * Counts, per folder, the items that an item provider reports for one device's sync states, and
 * returns those counts as JSON. For an existing device it loads the most recent state of the root
 * folder and of each subfolder listed in it. For the deviceId "new" it builds fresh states for
 * every folder that SyncFolderIterator yields. Each state feeds a new ItemProvider, whose new,
 * modified, deleted and soft-deleted iterators are counted into one object per folder under
 * SimulationResults. An optional days parameter becomes a time window applied to the states.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.SyncFeatureEnableProvider;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.itemprovider.SyncFolderIterator;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadableImpl;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoSimulateSyncHandler extends ZEPAPIHandler {

  private final MailboxManager            mMailboxManager;
  private final SyncStateStoreReader      mSyncStateStoreReader;
  private final ItemProviderFactory       mItemProviderFactory;
  private final Provisioning              mProvisioning;
  private final SyncFeatureEnableProvider mSyncFeatureEnableProvider;

  /**
   * 86,400,000 ms is 24 × 60 × 60 × 1000.
   */
  private static final long   MILLIS_IN_A_DAY = 86400000;

  @Inject
  public DoSimulateSyncHandler(
      final Provisioning provisioning,
      final ItemProviderFactory itemProvider,
      SyncStateStoreReader syncStateStoreReader,
      MailboxManager mailboxManager,
      final SyncFeatureEnableProvider syncFeatureEnableProvider) {
    super();
    mProvisioning               = provisioning;
    mItemProviderFactory        = itemProvider;
    mSyncStateStoreReader       = syncStateStoreReader;
    mMailboxManager             = mailboxManager;
    mSyncFeatureEnableProvider = syncFeatureEnableProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {

    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {

      final String accountName = context.getParameter("accountName");
      String deviceId      = context.getParameter("deviceId");
      // initial defaults to true and matters only for the states built for a "new" device, where
      // it sets the first-sync flag and the starting sequence.
      final boolean initial      = context.getBoolean("initial", true);
      final String deviceType = context.getParameter("deviceType", "");

      // This mobile context is given to every ItemProvider created below and fixes the protocol
      // version at EAS 14.0. Only deviceType comes from the request, and it is empty when absent.
      final Context contextMob = new Context(
        "username",
        "password",
        "userAgent",
        "commandType",
        "deviceId",
        "sourceIp",
        "originalIp",
        deviceType,
        EasVersion.EAS_140,
        "",
        null,
        null);

      final Account account = mProvisioning.getAccountByName(accountName);
      if (account == null) {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      OperationContext operationContext = new OperationContext(account);
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

      final OperationContext zContext = new OperationContext(account);

      JSONArray syncInformations = new JSONArray();
      final Integer days = context.getInteger("days", null);
      Optional<Long> timeWindow;
      // days is multiplied by a long, so the product is computed in long arithmetic: days=7 gives
      // 604,800,000 ms. Without days the Optional stays empty.
      if (days == null) {
        timeWindow = new Optional<>();
      } else {
        timeWindow = new Optional<>(days * MILLIS_IN_A_DAY);
      }

      final Map<String, SyncStateReadable> states;
      // The comparison ignores case, so "NEW" or "New" also selects built states instead of stored
      // ones.
      if (deviceId.equalsIgnoreCase("new")) {
        states = createFakeStates(mbox, zContext, initial, timeWindow);
      } else {
        states = getSyncStates(mbox, deviceId, timeWindow);
      }

      // Each state gets its own provider, and count drains each of the four iterators exactly
      // once.
      for (String key : states.keySet()) {

        SyncStateReadable syncState = states.get(key);

        ItemProvider provider = mItemProviderFactory.createItemProvider(mbox, operationContext, syncState, contextMob);

        int newItems            = count(provider.newItemsIterator());
        int modifiedItems       = count(provider.modifiedItemsIterator());
        int deletedItems        = count(provider.deletedItemsIterator());
        int outOfRetention      = count(provider.softDeletedItemsIterator());

        JSONObject obj = new JSONObject();
        String folderPath = "unknown";
        // Any failure to look up the folder or its path is swallowed, so one missing folder does
        // not abort the whole report.
        try {
          Folder folder = mbox.getFolderById(zContext, syncState.getFolderId().getItemId());
          folderPath = folder.getPath();
        } catch (Throwable ignored) {
          // folder path stays "unknown"
        }

        obj.put("SyncKey",               syncState.key().toString());
        obj.put("FolderId",              syncState.getFolderId());
        obj.put("FolderPath",            folderPath);
        obj.put("FolderType",            Item.getNameForType(syncState.getFolderType()));
        obj.put("Sequence",              syncState.getSequence());
        // The raw request value is echoed, so it is null in the JSON when days was not given.
        obj.put("DaysToSynchronize",     days);
        obj.put("BadItems",              syncState.getBadItems());

        obj.put("NewItems",              newItems);
        obj.put("ModifiedItems",         modifiedItems);
        obj.put("DeletedItems",          deletedItems);
        obj.put("OutOfRetention",        outOfRetention);

        syncInformations.add(obj);
      }

      // Objects appear in the map's iteration order, which a HashMap does not fix.
      resp.json().put("response", new JSONObject().put("SimulationResults", syncInformations));
      resp.setOk();
    } catch (ZimbraException ex) {
      return encodeException(ex);
    }
    return resp;
  }

  /**
   * Reads the most recent sync states of a device in a {@link Mailbox}.
   * @param mbox the {@link Mailbox}.
   * @return a mapping between {@link SyncStateKey}s and {@link SyncStateReadable}s
   * @throws UnableToDecodeSyncState
   * @throws UnableToFindSyncState
   */
  private Map<String, SyncStateReadable> getSyncStates(Mailbox mbox, final String rawDeviceId, Optional<Long> timeWindow) throws UnableToDecodeSyncState, UnableToFindSyncState {
    final Map<String, SyncStateReadable> stateMap = new HashMap<String, SyncStateReadable>();
    final DeviceId deviceId = new DeviceId(rawDeviceId);
    // The root state is required: if it cannot be found or decoded, the exception leaves this
    // method and the handler. Its item map lists the subfolders to read next, and it is stored as
    // read, without the time window.
    final SyncStateReadable rootState = mSyncStateStoreReader.readMostRecentSyncState(mbox, deviceId, SyncStateKey.ID_FOLDER_ROOT);
    stateMap.put(rootState.key().toString(), rootState);

    // Now read all subfolder states
    for (ItemId itemId : rootState.getItems().keySet()) {
      // An exception while reading one subfolder's state only drops that folder from the map, and
      // the loop continues. Items with a mountpoint are skipped.
      try {
        if (itemId.hasMountpoint()) {
          continue;
        }
        final SyncStateReadable state = mSyncStateStoreReader.readMostRecentSyncState(mbox, deviceId, itemId);
        // Entries are keyed by the state key's string form, so a state with an equal key replaces
        // an earlier one. createWithTimeWindow is applied only when days was given.
        stateMap.put(state.key().toString(), timeWindow.hasValue() ? state.createWithTimeWindow(timeWindow.getValue()) : state);
      } catch (Exception ignored) {
        // states that cannot be read are skipped
      }
    }

    return stateMap;
  }

  /**
   * Returns how many elements the iterator yielded. The iterator is exhausted afterwards.
   */
  private int count(Iterator<ItemInfo> it) {
    int counter = 0;
    while (it.hasNext()) {
      counter++;
      it.next();
    }
    return counter;
  }

  /**
   * Builds one state per synced folder. Each state has an empty item map, an empty bad-item set,
   * the folder's default view as its type and a last modification of 0.
   */
  private Map<String, SyncStateReadable> createFakeStates(Mailbox mbox, OperationContext zContext, boolean initial, Optional<Long> timeWindow) throws ZimbraException {
    boolean isFirstSync = initial;
    final Map<String, SyncStateReadable> states = new HashMap<>();
    final String accountId = mbox.getAccountId();

    final Iterator<Folder> folderIterator = new SyncFolderIterator(mbox, zContext, mSyncFeatureEnableProvider, mProvisioning);
    while (folderIterator.hasNext()) {
      final Folder folder = folderIterator.next();
      // With initial=true every state starts at sequence 0 and is flagged as a first sync. With
      // initial=false it starts at 1 and is not flagged.
      int sequence = isFirstSync ? 0 : 1;
      long lastModification = 0;
      // The window falls back to 0 when days was not given; days=3 gives 259,200,000 ms.
      SyncStateReadable syncState = new SyncStateReadableImpl(
          SyncStateKey.createSyncKey(accountId, new ItemId(folder.getId())),
          new HashMap<>(),
          new HashSet<>(),
          folder.getDefaultView(),
          "33625e1289577c00c11d678ee53a468c77326812",
          sequence,
          lastModification,
          timeWindow.optValue(0L),
          isFirstSync, new SupportedSync(),
          false
      );

      // Keys combine the mailbox's account id with the folder id, so each folder gets its own
      // entry.
      states.put(syncState.key().toString(), syncState);
    }
    return states;
  }
}
