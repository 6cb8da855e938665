/*
 * Turns a serialized RemoteActionRequest into an Action built against the owner's mailbox. It runs
 * that action with a proxy Encoder that, instead of encoding, sends each event to the calling
 * server as its own packet. buildAction picks the action by request type and reads the parameters
 * each type needs. Sync types first load the stored sync state named by the request and build
 * their steps from a factory over a writable copy of it. After the action, a SyncCollection also
 * sends the window size count, and a last packet marks the end of the events.
 */
package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.CollectionEstimateAction;
import com.jalretia.modules.mobile.v2.engine.actions.FetchAction;
import com.jalretia.modules.mobile.v2.engine.actions.GetAttachmentAction;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateMaker;
import com.jalretia.modules.mobile.v2.engine.actions.factories.FetchAttachmentAction;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Serves, on the server of a shared folder's owner, the remote actions another server sends for
 * its devices: the action runs on the owner's mailbox and each event it writes goes back as a
 * packet, followed by a packet marked noMoreEvents.
 */
public class RemoteActionParser
{
  private final Provisioning                    mProvisioning;
  private final MailboxManager                  mMailboxManager;
  private final SyncStateStoreReader            mSyncStateStoreReader;
  private final ActionFactoryWithSyncStateMaker mActionFactoryWithSyncStateMaker;
  private final ItemProviderFactory             mItemProviderFactory;
  private final ItemInformationExtractor        mItemInformationExtractor;
  private final MobileLogHelperFactory          mMobileLogHelperFactory;
  private final ContentTypeGetter               mContentTypeGetter;
  private final ChangesPublisher                mChangesPublisher;
  private final Clock                           mClock;

  @Inject
  public RemoteActionParser(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    SyncStateStoreReader syncStateStoreReader,
    ActionFactoryWithSyncStateMaker actionFactoryWithSyncStateMaker,
    ItemProviderFactory itemProviderFactory,
    ItemInformationExtractor itemInformationExtractor,
    MobileLogHelperFactory mobileLogHelperFactory,
    ContentTypeGetter contentTypeGetter,
    ChangesPublisher changesPublisher,
    Clock clock
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mActionFactoryWithSyncStateMaker = actionFactoryWithSyncStateMaker;
    mItemProviderFactory = itemProviderFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mContentTypeGetter = contentTypeGetter;
    mChangesPublisher = changesPublisher;
    mClock = clock;
  }

  public void handleRemoteAction(final ZELinkStream stream) throws Exception
  {
    // The request arrives as a JSON string nested under one key of the packet, and deserialize
    // parses it again.
    RemoteActionRequest request = RemoteActionRequest.deserialize(stream.getJSON().getString("remoteActionRequest"));
    Context context = request.toContext(mProvisioning);
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getTargetAccount());
    // Seeded with the count the calling server sent, so the actions here continue from it.
    WindowSizeCounter counter = new WindowSizeCounter(request.getWindowSizeCount());
    Encoder forwarder = forwardingEncoder(stream);

    try
    {
      // Every step is given a null writer, so only what goes through the encoder reaches the
      // caller.
      buildAction(request, context, mailbox, counter).execute(null, forwarder);
    }
    catch (Exception e)
    {
      // Failures, including unsupported types thrown by buildAction, are logged and rethrown; no
      // noMoreEvents packet is written then.
      ZELog.mobile.warn("Remote action " + request.getType() + " failed for device " + context.getDeviceId() + ": " + e.getMessage());
      throw e;
    }
    if (request.getType() == RemoteActionType.SyncCollection)
    {
      // Only a SyncCollection sends the counter back, after its actions have run.
      new SyncRemoteWindowSizeCounterEvent(counter.get()).encode(null, forwarder);
    }
    // Final packet telling the caller that no more events follow.
    stream.writeHeader(new JSONObject().put("noMoreEvents", true));
    stream.writeEndOfPacket();
  }

  private Action buildAction(RemoteActionRequest request, Context context, Mailbox mailbox, WindowSizeCounter counter)
    throws Exception
  {
    Container parameters = request.getParameters();
    // Built on the device's account from the context, not on the mailbox owner.
    OperationContext operationContext = new OperationContext(context.getAccount());
    switch (request.getType())
    {
      case SyncCollection:
      case SyncEncodeOldKey:
      case SyncFetch:
      {
        String folderId = parameters.getString("folderId");
        SyncStateReadable state;
        try
        {
          // The sync key and folder id come from the parameters. Any failure here, from parsing
          // the key or id to reading the state, yields a single InvalidSyncKeyEvent for the folder
          // and no further steps.
          state = mSyncStateStoreReader.readSyncState(mailbox, new DeviceId(context.getDeviceId()),
            SyncStateKey.fromString(parameters.getString("syncKey")), ItemId.fromString(folderId));
        }
        catch (Exception e)
        {
          return events(new InvalidSyncKeyEvent(folderId));
        }
        // The time window from the request is set on the writable state before any step runs.
        SyncStateWritable writable = state.createWritableSyncState(mClock).setTimeWindow(parameters.getLong("timeWindow"));
        ActionFactoryWithSyncState factory = mActionFactoryWithSyncStateMaker.create(context, writable, mailbox, counter);
        if (request.getType() == RemoteActionType.SyncEncodeOldKey)
        {
          // Encodes the old sync state, then writes the sync state.
          return sequence(factory.createEncodeOldSyncStateAction(), factory.createWriteSyncStateAction());
        }
        if (request.getType() == RemoteActionType.SyncFetch)
        {
          return factory.createFetch(parameters.getString("serverId"));
        }
        // The state is written only after the collection sync has run; the window size is narrowed
        // from long to int for the notifier.
        return sequence(
          factory.createEncodeUpdatedSyncStateAction(),
          factory.createWindowSizeCounterNotifier((int) parameters.getLong("windowSize")),
          factory.createCollectionSyncAction(),
          factory.createWriteSyncStateAction()
        );
      }
      case CollectionEstimate:
        return new CollectionEstimateAction(mSyncStateStoreReader, mItemProviderFactory, parameters.getString("syncKey"),
          parameters.getString("collectionId"), mailbox, new DeviceId(context.getDeviceId()), parameters.getLong("timeWindow"),
          operationContext, mMobileLogHelperFactory, context);
      case Fetch:
        return new FetchAction(ItemId.fromString(parameters.getString("serverId")), mItemInformationExtractor, mailbox,
          operationContext, mMobileLogHelperFactory);
      case AttachmentFetch:
        return new FetchAttachmentAction(mailbox, parameters.getString("fileReference"), mContentTypeGetter, operationContext,
          mMobileLogHelperFactory);
      case GetAttachment:
        return new GetAttachmentAction(mailbox, Optional.of(parameters.getString("attachmentName")), operationContext,
          mMobileLogHelperFactory);
      // Ends the wait of the account and device named in the parameters, which may differ from the
      // context's. The empty sequence means the caller gets only the closing packet.
      case AbortRemotePing:
        mChangesPublisher.abort(new ObserverKey(parameters.getString("accountId"), new DeviceId(parameters.getString("deviceId"))));
        return sequence();
      // CollectionCreate, CollectionUpdate, CollectionDelete, MeetingResponse and MoveItem land
      // here.
      default:
        throw new UnsupportedOperationException("Remote action " + request.getType() + " is not served");
    }
  }

  /**
   * Encodes each event in order with the writer and encoder it is run with.
   */
  private static Action events(final Event... events)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        for (Event event : events)
        {
          event.encode(writer, encoder);
        }
      }
    };
  }

  /**
   * Runs the actions in order; the first exception stops the rest, and an empty sequence does
   * nothing.
   */
  private static Action sequence(final Action... actions)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        for (Action action : actions)
        {
          action.execute(writer, encoder);
        }
      }
    };
  }

  /**
   * An encoder that sends each event it is given to the stream instead of writing it.
   */
  private static Encoder forwardingEncoder(final ZELinkStream stream)
  {
    // A dynamic proxy implements every Encoder method with the one handler below.
    return (Encoder) Proxy.newProxyInstance(Encoder.class.getClassLoader(), new Class<?>[] { Encoder.class },
      (proxy, method, arguments) -> {
        // Object methods are answered here by identity: equals is true only for the same proxy,
        // and hashCode is the identity hash. toString, or any other Object method reaching the
        // handler, returns a fixed name.
        if (method.getDeclaringClass() == Object.class)
        {
          switch (method.getName())
          {
            case "equals":
              return proxy == arguments[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return "ForwardingEncoder";
          }
        }
        // Any call with exactly two arguments whose second is an Event is forwarded as one packet;
        // every other call does nothing and returns null.
        if (arguments != null && arguments.length == 2 && arguments[1] instanceof Event)
        {
          try
          {
            // The event is JSON from RemoteEventDecoder.encode under the EVENT key, which
            // RemoteEventDecoder.decode reads back on the calling server.
            stream.writeHeader(new JSONObject().put(RemoteEventDecoder.EVENT, RemoteEventDecoder.encode((Event) arguments[1])));
            stream.writeEndOfPacket();
          }
          catch (Exception e)
          {
            // A failure to send surfaces as an IOException carrying the cause.
            throw new IOException("Unable to send an event", e);
          }
        }
        return null;
      });
  }
}
