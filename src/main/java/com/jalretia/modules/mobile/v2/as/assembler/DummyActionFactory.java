/*
 * ActionFactory whose folder hierarchy sync and per-collection sync produce real encoded
 * responses, while every other command gets the one shared EmptyAction. createCollectionsSync
 * delegates to DummyFolderSyncActionFactory, and createCheckFolderHierarchyAction passes the watch
 * action straight through. createCollectionSyncFactory parses the client's sync key, checks it
 * against the device status from ABQService, builds a fresh in-memory sync state and returns a
 * factory whose sync and fetch actions come from DummySyncActionFactory. The Context is an
 * assisted-injection argument, so each instance is bound to one device and account.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.exceptions.ActionException;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.SendResponseData;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.modules.mobile.v2.engine.actions.factories.DummyFolderSyncActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.DummySyncActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.EmptyActionFactoryWithSyncState;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadableImpl;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.ItemTypes;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.lib.Clock;

public class DummyActionFactory implements ActionFactory {

  /**
   * Builds the folder hierarchy sync response for createCollectionsSync.
   */
  private final DummyFolderSyncActionFactory mDummyFolderSyncActionFactory;
  /**
   * Builds the per-collection sync and fetch actions made by the factory returned from
   * createCollectionSyncFactory.
   */
  private final DummySyncActionFactory       mDummySyncActionFactory;
  /**
   * One instance handed back by most command methods, shared across all calls.
   */
  private final EmptyAction mEmptyAction;
  /**
   * Timestamps the in-memory sync state and its writable copy.
   */
  private final Clock mClock;
  /**
   * Consulted once per createCollectionSyncFactory call for the device's blocked or quarantined
   * status.
   */
  private final ABQService mAbqService;
  /**
   * Supplies the device id and account used for the status check and for minting new sync keys.
   */
  private final Context mContext;

  @Inject
  public DummyActionFactory(
      DummyFolderSyncActionFactory dummyFolderSyncActionFactory,
      DummySyncActionFactory dummySyncActionFactory,
      EmptyAction emptyAction,
      Clock aClock,
      ABQService aAbqService,
      @Assisted Context aContext
  ) {
    mDummyFolderSyncActionFactory = dummyFolderSyncActionFactory;
    mDummySyncActionFactory = dummySyncActionFactory;
    mEmptyAction = emptyAction;
    mClock = aClock;
    mAbqService = aAbqService;
    mContext = aContext;
  }

  @Override
  public Action createCollectionsSync( String aSyncKey ) throws ActionException
  {
    // The factory's own Context is passed along, so the folder sync runs for this device and
    // account.
    return mDummyFolderSyncActionFactory.create( aSyncKey, mContext );
  }

  @Override
  public Action createCheckFolderHierarchyAction( List<String> aSupportedFolders, Action aWatchCollectionsChanges )
  {
    // No hierarchy check is performed; the supported folders are ignored.
    return aWatchCollectionsChanges;
  }

  /**
   * Returns one of two kinds of container: one wrapping an InvalidSyncKeyEvent when the key does
   * not parse or does not match the device status, or one wrapping a factory built over an empty
   * in-memory sync state. No stored sync state is read.
   */
  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      final String folderId,
      final String aSyncStateKey,
      long aRequestWindowSize,
      Optional<SupportedSync> aSupportedFields,
      WindowSizeCounter aOriginalWindowSize
  )
  {
    // mobileKey keeps the key exactly as the client sent it and is final so the change-mail action
    // below can capture it; key may be replaced by a freshly minted one.
    final SyncStateKey mobileKey;
    SyncStateKey key;
    try {
      // A malformed key throws InvalidSyncKeyError, which ends the call before the device status
      // is ever computed.
      mobileKey = SyncStateKey.fromString(aSyncStateKey);
      key = mobileKey;
    } catch (InvalidSyncKeyError e) {
      return new ActionFactoryWithSyncStateContainer(new InvalidSyncKeyEvent(folderId));
    }

    // Computed per call, so a status change takes effect on the device's next collection sync.
    DeviceStatus deviceStatus = mAbqService.computeDeviceStatus( mContext.getDeviceId(), mContext.getAccount() );
    // the random part of the sync key marks the device status: 1 for blocked, 0 for quarantined
    switch ( deviceStatus )
    {
      case Blocked:
        // The raw string "0" passes whatever its parsed random part is; any other key must carry
        // random 1, so a blocked device presenting a key with random 0 gets an invalid-sync-key
        // event.
        if ( !"0".equals( aSyncStateKey ) && !( mobileKey.getRandom() == 1 ) ) {
          return new ActionFactoryWithSyncStateContainer( new InvalidSyncKeyEvent( folderId ) );
        }
        // A revision-0 key is replaced by a new key for this account and folder, passing 1 to
        // match the blocked marker.
        if ( mobileKey.getRevision() == 0 ) {
          key = SyncStateKey.createSyncKey( mContext.getAccount().getId(), ItemId.fromString( folderId ), 1 );
        }
        break;
      case Quarantined:
        // Mirror of the blocked case: keys other than "0" must carry random 0.
        if ( !"0".equals( aSyncStateKey ) && !( mobileKey.getRandom() == 0 ) ) {
          return new ActionFactoryWithSyncStateContainer( new InvalidSyncKeyEvent( folderId ) );
        }
        if ( mobileKey.getRevision() == 0 ) {
          key = SyncStateKey.createSyncKey( mContext.getAccount().getId(), ItemId.fromString( folderId ), 0 );
        }
        break;
      // For any other status the random part is not checked, and a revision-0 key is replaced by a
      // key minted without a marker argument.
      default:
        if ( mobileKey.getRevision() == 0 ) {
          key = SyncStateKey.createSyncKey( mContext.getAccount().getId(), ItemId.fromString( folderId ) );
        }
        break;
    }

    SyncStateKey requestedKey = key;

    // Built from scratch each call with empty item collections and fixed constant values, so every
    // sync starts from the same baseline state.
    final SyncStateReadableImpl localSyncState = new SyncStateReadableImpl(
        requestedKey,
        Collections.emptyMap(),
        Collections.emptySet(),
        (byte) 5,
        "33625e1289577c00c11d678ee53a468c77326812",
        0,
        mClock.now(),
        0L,
        false,
        new SupportedSync(),
        false
    );
    // The writable copy takes the window size from this request, which the comparison below checks
    // against the original.
    final SyncStateWritable syncState = localSyncState.createWritableSyncState( mClock ).setTimeWindow(aRequestWindowSize);

    // When the window differs from the original state's, the sequence is reset to 0, which makes
    // the changes probe below report changes.
    if(syncState.hasOriginal() && syncState.getTimeWindow() != syncState.getOriginalState().getTimeWindow())
    {
      syncState.setSequence( 0 );
    }

    // Supported fields are set only when there is no original state, using the requested fields or
    // a new SupportedSync as the fallback given to optValue.
    if (!syncState.hasOriginal())
    {
      syncState.setSupportedSync(aSupportedFields.optValue( new SupportedSync()));
    }
    // Only the methods below are overridden; every other factory method keeps the behaviour of
    // EmptyActionFactoryWithSyncState.
    return new ActionFactoryWithSyncStateContainer( new EmptyActionFactoryWithSyncState()
    {
      @Override public Action createEncodeOldSyncStateAction()
      {
        // Reports success under the original key when one exists, otherwise under the current key,
        // with the folder id and its class type.
        return new ActionContainer( new CollectionSyncEvent( syncState.hasOriginal() ? syncState.originalKey().toString() : syncState.key().toString(), syncState.getFolderId().toString(), SyncStatus.Success, ItemTypes.getFolderClassType( syncState.getFolderType() ) ) );
      }

      @Override
      public Action createCollectionSyncPointOfFailure( SyncCollection syncCollection, ActionAggregator aActionAggregator )
      {
        // The aggregator is returned unchanged, so no failure handling is wrapped around the
        // collection's actions.
        return aActionAggregator;
      }

      @Override
      public Action createCollectionSyncAction()
      {
        // Sync and fetch build the same kind of action under the current key; only the final flag
        // differs, false here and true for fetch.
        return mDummySyncActionFactory.create( syncState.key().toString(), mContext, false );
      }

      @Override public Action createFetch( String serverId )
      {
        // serverId is ignored; the flag passed as true is what separates this from the sync
        // action.
        return mDummySyncActionFactory.create( syncState.key().toString(), mContext, true );
      }

      @Override public ChangesProbe createChangesProbe()
      {
        return new ChangesProbe()
        {
          @Override public boolean hasChanges()
          {
            // Reports changes when the sequence is 0, as after the window reset above, or when the
            // state is only partially synchronized.
            return syncState.getSequence() == 0 || syncState.isPartiallySynchronized();
          }
        };
      }

      @Override public Action createChangeMailAction( final ItemId mailItemId, MailCommandData aMailCommandData )
      {
        return new Action()
          {
            @Override public void execute(
                AsWriter aWbxml, Encoder aEncoder
            ) throws Exception
            {
              // Uses the client's parsed key, not any regenerated one, advanced by
              // incrementRevision and paired with the mail item's id.
              aEncoder.encode( aWbxml, new CollectionSyncEvent( mobileKey.incrementRevision().toString(), mailItemId.toString(), SyncStatus.Success, ItemType.Email ) );
            }
          };
      }
    } );
  }

  @Override public Action createWatchCollectionsChangesForPing(
      long aHeartbeat,
      List<FolderInfo> supportedFolders
  ) throws ActionException
  {
    // Heartbeat and folder list are ignored; the shared EmptyAction is returned.
    return mEmptyAction;
  }

  @Override public Action createWatchCollectionsChangesForSync(
      long aHeartbeatInterval,
      List<SyncCollection> collectionList,
      Action aFinalChangesAction
  ) throws ActionException
  {
    // The final changes action is not used, so nothing chains after the watch.
    return mEmptyAction;
  }

  @Override public Action createMoveItem(
      String srcId,
      String dstFolderId,
      String dstAccountId,
      boolean deletesAsMoves
  ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override
  public Action createUpdateDeviceInformation( DeviceInformation aDeviceInformation )
  {
    // Overriding the interface default means device-information updates get the EmptyAction
    // instead of an UnsupportedOperationException.
    return mEmptyAction;
  }

  @Override public Action createFetch( String serverId )
  {
    // This top-level fetch returns the EmptyAction, unlike createFetch on the per-collection
    // factory, which builds a sync action.
    return mEmptyAction;
  }

  @Override public Action createAttachmentFetch( String fileReference )
  {
    return mEmptyAction;
  }

  @Override public Action createGetAttachment( String attachmentName )
  {
    return mEmptyAction;
  }

  @Override public Action createSettings(
      Optional<DeviceInformation> deviceInformation,
      Optional<Boolean> getUserInformation,
      Optional<Oof> oofData,
      Optional<String> devicePassword
  )
  {
    return mEmptyAction;
  }

  @Override public Action createPoliciesConfirm( Optional<PolicyStatusRequest> aPolicyStatus, String key )
  {
    // The policy status and key are ignored for confirmation as well as for the policy sync below.
    return mEmptyAction;
  }

  @Override public Action createFirstSyncAction()
  {
    return mEmptyAction;
  }

  @Override public Action createResolveRecipients(
      List<String> to, Optional<ResolveRecipientsOptions> options
  ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createFindAction(
      Optional<String> requestIdString,
      Optional<ExecuteSearch> executeSearch
  ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createPoliciesSync()
  {
    return mEmptyAction;
  }

  @Override public Action createWipeRequest()
  {
    // Wipe requests and acknowledgements, full and account-only, all map to the shared
    // EmptyAction.
    return mEmptyAction;
  }

  @Override public Action createAccountOnlyRemoteWipeRequest()
  {
    return mEmptyAction;
  }

  @Override public Action createWipeAcknowledged( ProvisionCommand.WipeStatus aStatus )
  {
    return mEmptyAction;
  }

  @Override public Action createAccountOnlyRemoteWipeAcknowledged( ProvisionCommand.WipeStatus aStatus )
  {
    return mEmptyAction;
  }

  @Override public Action createWatchCollectionsAbort( List<SyncCollection> aCollections )
  {
    return mEmptyAction;
  }

  @Override public Action createWatchCollectionsRemoteAbort()
  {
    return mEmptyAction;
  }

  @Override public Action createCollectionEstimate( String aSyncKey, String aCollectionId, long aRequestWindowSize )
  {
    return mEmptyAction;
  }

  @Override public Action createSendMail( Optional<InputStream> aInput, Optional<Boolean> aSaveInSent ) throws ActionException
  {
    // Mail submission, forward and reply ignore their input streams and flags.
    return mEmptyAction;
  }

  @Override public Action createSmartForward(
      Optional<InputStream> input,
      Optional<SourceData> source,
      Optional<Boolean> saveInSent,
      Optional<Boolean> replaceMime
  ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createSmartReply(
      Optional<InputStream> input,
      Optional<SourceData> source,
      Optional<Boolean> saveInSent,
      Optional<Boolean> replaceMime
  ) throws ActionException
  {
    return mEmptyAction;
  }


  @Override public Action createCollectionCreate( String aSyncKey, String aParentId, Integer aType, String aName ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createCollectionDelete( String aSyncKey, String aCollectionId ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createCollectionUpdate( String aSyncKey, String aCollectionId, String aDisplayName, String aParentId ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createSearch( SearchCommand aCollection, String aQuery ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createMeetingResponse(
      int aUserResponse,
      Optional<String> aCollectionId,
      Optional<String> aRequestId,
      Optional<String> aLongId,
      Optional<Long> aInstanceId,
      Optional<SendResponseData> aResponseData
  ) throws ActionException
  {
    return mEmptyAction;
  }

  @Override public Action createEmptyFolderContents( String collectionId, Optional<Boolean> deleteSubFolders )
  {
    // Folder emptying is ignored in the same way, whatever deleteSubFolders holds.
    return mEmptyAction;
  }
}
