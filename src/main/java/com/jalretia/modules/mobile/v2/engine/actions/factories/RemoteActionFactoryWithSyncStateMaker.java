/*
 * Creates, for one collection of a device, a factory whose synchronization steps run on the
 * owner's mail host through RemoteAction calls rather than locally. The outer class only holds the
 * injected stream provider, decoder and metrics and passes them to each RemoteFactory. Within one
 * RemoteFactory the actions share two fields: the window size set by the notifier, and a flag that
 * lets only the first sync-like action executed reach the remote server. The changes probe and the
 * fetch send the same sync key and folder id, so all calls address the same remote state.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;
import com.jalretia.modules.mobile.v2.engine.actions.remote.RemoteAction;
import com.jalretia.modules.mobile.v2.engine.actions.remote.RemoteActionType;
import com.jalretia.modules.mobile.v2.engine.actions.remote.RemoteEventDecoder;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Account;

/**
 * Builds the action factory of a collection that is a folder shared by another account: the
 * synchronization runs on the server of the owner, which keeps the state and sends back the
 * events. Changes a device makes to items of shared folders are not applied; the owner's items
 * are sent again by the next synchronization.
 */
public class RemoteActionFactoryWithSyncStateMaker
{
  private final ZxLinkStreamProvider mZxLinkStreamProvider;
  private final RemoteEventDecoder   mRemoteEventDecoder;
  private final Metrics              mMetrics;

  @Inject
  public RemoteActionFactoryWithSyncStateMaker(ZxLinkStreamProvider zxLinkStreamProvider, RemoteEventDecoder remoteEventDecoder,
                                               Metrics metrics)
  {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mRemoteEventDecoder = remoteEventDecoder;
    mMetrics = metrics;
  }

  /**
   * Each call returns a new RemoteFactory, so every collection starts with its own window size of
   * 0 and its synchronized flag false.
   */
  public ActionFactoryWithSyncState create(
    Context context,
    SyncStateKey key,
    WindowSizeCounter windowSizeCounter,
    long timeWindow,
    Account shareOwner,
    String folderId,
    SupportedSync supportedSync
  )
  {
    return new RemoteFactory(context, key, windowSizeCounter, timeWindow, shareOwner, folderId);
  }

  private class RemoteFactory extends EmptyActionFactoryWithSyncState
  {
    private final Context           mContext;
    private final SyncStateKey      mKey;
    private final WindowSizeCounter mWindowSizeCounter;
    private final long              mTimeWindow;
    private final Account           mOwner;
    private final String            mFolderId;
    /**
     * Set only by the window size notifier action and read by parameters(); it stays 0 if no
     * notifier has executed before the parameters are built.
     */
    private       int               mWindowSize = 0;
    /**
     * Shared by every action of this factory: once true, synchronize() actions do nothing, so the
     * remote sync runs at most once per factory.
     */
    private       boolean           mSynchronized = false;

    RemoteFactory(Context context, SyncStateKey key, WindowSizeCounter windowSizeCounter, long timeWindow, Account owner,
                  String folderId)
    {
      mContext = context;
      mKey = key;
      mWindowSizeCounter = windowSizeCounter;
      mTimeWindow = timeWindow;
      mOwner = owner;
      mFolderId = folderId;
    }

    /**
     * Builds a new container on every call, so values are read at that moment. Actions that call
     * it inside execute see the latest window size, while createFetch calls it at creation and
     * keeps the size current then. The key is sent in its string form.
     */
    private Container parameters()
    {
      Container container = new ContainerImpl();
      container.putString("syncKey", mKey.toString());
      container.putString("folderId", mFolderId);
      container.putLong("timeWindow", mTimeWindow);
      container.putLong("windowSize", mWindowSize);
      return container;
    }

    /**
     * Each call creates a new RemoteAction bound to the owner account and this device context; the
     * type picks the remote operation, and the parameters travel with it.
     */
    private Action remote(RemoteActionType type, Container parameters)
    {
      return new RemoteAction(mZxLinkStreamProvider, parameters, type, mContext, mOwner, mRemoteEventDecoder, mMetrics,
        mWindowSizeCounter);
    }

    /**
     * The synchronization on the owner's server: new key, changes, kept state. It runs once, when
     * the changes are asked for or else when the state would be written.
     */
    private Action synchronize()
    {
      return new Action()
      {
        @Override
        public void execute(AsWriter writer, Encoder encoder) throws Exception
        {
          // The flag is set before the remote call, so a second instance finds it true and writes
          // nothing. For example, the write-state action executed after the collection-sync action
          // does nothing. The flag stays true even if the remote call then throws.
          if (!mSynchronized)
          {
            mSynchronized = true;
            remote(RemoteActionType.SyncCollection, parameters()).execute(writer, encoder);
          }
        }
      };
    }

    @Override
    public Action createEncodeOldSyncStateAction()
    {
      return new Action()
      {
        @Override
        public void execute(AsWriter writer, Encoder encoder) throws Exception
        {
          // Set unconditionally and before the call, so once the old key has been re-encoded,
          // later collection-sync and write-state actions of this factory skip the remote sync.
          mSynchronized = true;
          remote(RemoteActionType.SyncEncodeOldKey, parameters()).execute(writer, encoder);
        }
      };
    }

    @Override
    public Action createWindowSizeCounterNotifier(final int windowSize)
    {
      return new Action()
      {
        @Override
        public void execute(AsWriter writer, Encoder encoder)
        {
          // Only stores the size. It takes effect when a later action builds its parameters, so
          // this action must execute before the sync actions for the size to be sent.
          mWindowSize = windowSize;
        }
      };
    }

    @Override
    public Action createCollectionSyncAction()
    {
      return synchronize();
    }

    @Override
    public Action createWriteSyncStateAction()
    {
      return synchronize();
    }

    @Override
    public ChangesProbe createChangesProbe()
    {
      return new ChangesProbe()
      {
        @Override
        public boolean hasChanges()
        {
          ZELinkStream stream = null;
          try
          {
            // The stream to the owner's mail host is taken from the provider and handed back in
            // the finally block, whether the probe succeeds or fails.
            stream = mZxLinkStreamProvider.getStreamTo(mOwner.getMailHost());
            JSONObject request = new JSONObject();
            request.put("zxlink", "true");
            request.put("module", "ZxMobile");
            request.put("action", "remoteChangeProbe");
            request.put("accountId", mOwner.getId());
            request.put("deviceId", mContext.getDeviceId());
            request.put("folderId", mFolderId);
            request.put("syncKey", mKey.toString());
            stream.writeHeader(request);
            stream.writeEndOfPacket();
            // Reports changes when no reply packet is read or when the reply lacks hasChanges;
            // only an explicit false reports none.
            return !stream.readPacket() || stream.getJSON().optBoolean("hasChanges", true);
          }
          catch (Exception e)
          {
            ZELog.mobile.warn("Unable to probe shared folder " + mFolderId + " of " + mOwner.getName() + ": "
              + ZEUtils.exceptionToString(e));
            // Any failure, connection errors included, counts as having changes, so the collection
            // is synchronized rather than skipped.
            return true;
          }
          finally
          {
            if (stream != null)
            {
              mZxLinkStreamProvider.pushStream(stream, mOwner.getMailHost());
            }
          }
        }
      };
    }

    @Override
    public Action createCollectionSyncPointOfFailure(final SyncCollection syncCollection, ActionAggregator actionAggregator)
    {
      return new PointOfFailureAction(actionAggregator, new PointOfFailureAction.RecoveryActionFactory()
      {
        @Override
        public Action create(Exception failure)
        {
          // The recovery answers the collection with the device's own sync key and a server error
          // status; a collection without a class name is reported as Email.
          return new ActionContainer(new CollectionSyncEvent(syncCollection.getSyncKey(), syncCollection.getCollectionId(),
            SyncStatus.ServerError, syncCollection.getClassName() == null ? ItemType.Email : syncCollection.getClassName()));
        }
      });
    }

    @Override
    public Action createFetch(String serverId)
    {
      // Starts from the shared parameters and adds the item's server id, so the fetch uses the
      // same key, folder, time window and current window size.
      Container container = parameters();
      container.putString("serverId", serverId);
      return remote(RemoteActionType.SyncFetch, container);
    }
  }
}
