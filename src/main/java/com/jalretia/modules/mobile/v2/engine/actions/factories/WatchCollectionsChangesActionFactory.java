/*
 * Builds an action that holds a device's request open and ends it with either a report of changed
 * folders or a timeout. On each turn, changes come from two places: those the ChangesCollector
 * gathered for the account and device key, and those changedFolders finds by comparing each
 * unmounted folder with its latest stored sync state. The key is tracked and a waiter registered
 * before the first check, and the waiter is unregistered however the action ends. Both public
 * create methods lead into watch and differ only in how the report action is picked.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.PingReportCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.actions.PingTimeoutCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.actions.SyncReportCollectionsChangeAction;
import com.jalretia.modules.mobile.v2.engine.actions.SyncTimeoutCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;

/**
 * Holds a Ping, or a Sync with Wait or Heartbeat, until one of its folders changes or its time
 * is up. The folders of the device's own mailbox are compared with the state the device last
 * got every few seconds; changes in shared folders are reported by their hosts. A newer request
 * of the same device ends the wait.
 */
public class WatchCollectionsChangesActionFactory
{
  /**
   * Upper bound, in milliseconds, on one wait between checks; a shorter wait is used when less of
   * the heartbeat is left.
   */
  private static final long POLL_INTERVAL_MILLIS = 10000L;

  private final MailboxManager       mMailboxManager;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final ItemProviderFactory  mItemProviderFactory;
  private final ChangesCollector     mChangesCollector;
  private final ChangesPublisher     mChangesPublisher;

  @Inject
  public WatchCollectionsChangesActionFactory(
    MailboxManager mailboxManager,
    SyncStateStoreReader syncStateStoreReader,
    ItemProviderFactory itemProviderFactory,
    ChangesCollector changesCollector,
    ChangesPublisher changesPublisher
  )
  {
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mItemProviderFactory = itemProviderFactory;
    mChangesCollector = changesCollector;
    mChangesPublisher = changesPublisher;
  }

  public Action create(
    Context context,
    long heartbeatSeconds,
    List<ItemId> folders,
    final PingReportCollectionChangesAction reportAction,
    PingTimeoutCollectionChangesAction timeoutAction
  )
  {
    // The Ping report is built from the list of changed folders, so it can name them.
    return watch(context, heartbeatSeconds, folders, reportAction::forCollections, timeoutAction);
  }

  public Action create(
    Context context,
    long heartbeatSeconds,
    List<ItemId> folders,
    final SyncReportCollectionsChangeAction reportAction,
    SyncTimeoutCollectionChangesAction timeoutAction
  )
  {
    // The Sync report ignores the list: the same action runs whatever changed.
    return watch(context, heartbeatSeconds, folders, changed -> reportAction, timeoutAction);
  }

  private Action watch(
    final Context context,
    final long heartbeatSeconds,
    final List<ItemId> folders,
    final Function<List<ItemId>, Action> reportAction,
    final Action timeoutAction
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // The key uses the device's own account while the mailbox is the target account's.
        ObserverKey key = new ObserverKey(context.getAccount().getId(), new DeviceId(context.getDeviceId()));
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getTargetAccount());
        DeviceId deviceId = new DeviceId(context.getDeviceId());
        // Tracking and registering both happen before the first check; the loop then takes what
        // was collected for this key.
        mChangesCollector.track(key, folders);
        ChangesPublisher.Waiter waiter = mChangesPublisher.register(key);
        try
        {
          // Deadline from the heartbeat: with 480 seconds it is now plus 480000 ms, and with 0 the
          // loop still checks once, then times out.
          long end = System.currentTimeMillis() + heartbeatSeconds * 1000L;
          while (true)
          {
            // Copied so the local findings can be appended; a folder found by both sources appears
            // once, with reported folders first.
            List<ItemId> changed = new ArrayList<ItemId>(mChangesCollector.takeReportedChanges(key));
            for (ItemId folder : changedFolders(mailbox, deviceId, folders))
            {
              if (!changed.contains(folder))
              {
                changed.add(folder);
              }
            }
            if (!changed.isEmpty())
            {
              // Any change ends the wait at once, even on the first turn.
              reportAction.apply(changed).execute(writer, encoder);
              return;
            }
            long remaining = end - System.currentTimeMillis();
            // With 4000 ms of heartbeat left the wait is 4000 ms, and with 60000 ms left it is
            // 10000 ms; a false result from await ends the request with the timeout action, just
            // as an expired heartbeat does.
            if (remaining <= 0 || !waiter.await(Math.min(remaining, POLL_INTERVAL_MILLIS)))
            {
              timeoutAction.execute(writer, encoder);
              return;
            }
          }
        }
        finally
        {
          // Runs after a report, a timeout or an exception alike, so the key's waiter does not
          // outlive this action.
          mChangesPublisher.unregister(key, waiter);
        }
      }

      @Override
      public String toString()
      {
        return "WatchCollectionsChangesAction { " + folders + " }";
      }
    };
  }

  /**
   * The folders of the device's own mailbox whose items differ from the state the device last
   * got; a folder with no state at all counts as changed.
   */
  private List<ItemId> changedFolders(Mailbox mailbox, DeviceId deviceId, List<ItemId> folders)
  {
    List<ItemId> changed = new ArrayList<ItemId>();
    // One operation context serves every folder of this pass.
    OperationContext operationContext = mailbox.newOperationContext();
    for (ItemId folder : folders)
    {
      // Folders with a mountpoint are skipped here; their changes reach the loop only through the
      // collector.
      if (folder.hasMountpoint())
      {
        continue;
      }
      try
      {
        SyncStateReadable state = mSyncStateStoreReader.readMostRecentSyncState(mailbox, deviceId, folder);
        // A state left partially synchronized counts as changed without asking the item provider.
        if (state.isPartiallySynchronized()
            || mItemProviderFactory.createItemProvider(mailbox, operationContext, state, null).hasChanges())
        {
          changed.add(folder);
        }
      }
      catch (UnableToFindSyncState | UnableToDecodeSyncState noState)
      {
        changed.add(folder);
      }
      catch (RuntimeException folderGone)
      {
        changed.add(folder);
      }
    }
    return changed;
  }
}
