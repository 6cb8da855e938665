/*
 * Turns each parsed command into an executable Action, either by constructing an action class
 * directly or by delegating to an injected sub-factory. Almost every method first resolves a
 * Mailbox, an OperationContext and a DeviceId from the shared request Context, then hands them on.
 * Failures surface in three ways: several methods wrap whatever is thrown into an ActionException
 * with the original as cause, and the two sync-state readers turn lookup failures into
 * event-bearing containers instead of throwing. The remaining methods let exceptions propagate
 * unchanged.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.exceptions.ActionException;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.SendResponseData;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.CollectionEstimateAction;
import com.jalretia.modules.mobile.v2.engine.actions.FetchAction;
import com.jalretia.modules.mobile.v2.engine.actions.GetAttachmentAction;
import com.jalretia.modules.mobile.v2.engine.actions.MoveItemsAction;
import com.jalretia.modules.mobile.v2.engine.actions.PingReportCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.actions.PingTimeoutCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.actions.SettingsAction;
import com.jalretia.modules.mobile.v2.engine.actions.SyncReportCollectionsChangeAction;
import com.jalretia.modules.mobile.v2.engine.actions.SyncTimeoutCollectionChangesAction;
import com.jalretia.modules.mobile.v2.engine.actions.WipeAccountOnlyAcknowledgedAction;
import com.jalretia.modules.mobile.v2.engine.actions.WipeAccountOnlyRequestAction;
import com.jalretia.modules.mobile.v2.engine.actions.WipeAcknowledgedAction;
import com.jalretia.modules.mobile.v2.engine.actions.WipeRequestAction;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.calendar.SendMeetingInviteEmailFactory;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.lib.ActualClock;

/**
 * Builds the Action for each command of one request. The request Context comes through assisted
 * injection, so one instance serves one context. Most actions work on the mailbox of the context's
 * target account, under an OperationContext built from the context's own account. The policy and
 * first-sync actions depart from this, as noted where they occur.
 */
public class LocalActionFactory implements ActionFactory
{
  private final ItemProviderFactory mItemProviderFactory;
  /**
   * Created once per factory instance in the constructor and passed to createWritableSyncState, so
   * every writable sync state built by this instance reads time from the same clock.
   */
  private final ActualClock mClock;
  private final SendmailActionFactory mSendmailActionFactory;
  private final SmartForwardActionFactory mSmartForwardActionFactory;
  private final SmartReplyActionFactory mSmartReplyActionFactory;
  private final CollectionsSyncActionFactory mCollectionsSyncActionFactory;
  private final CollectionCreateActionFactory mCollectionCreateActionFactory;
  private final CollectionDeleteActionFactory mCollectionDeleteActionFactory;
  private final SearchActionFactory mSearchActionFactory;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final MeetingResponseActionFactory mMeetingResponseActionFactory;
  private final MailboxManager mMailboxManager;
  private final WatchCollectionsChangesActionFactory mWatchCollectionsChangesActionFactory;
  private final WatchCollectionsAbortActionFactory mWatchCollectionsAbortActionFactory;
  private final ActionFactoryWithSyncStateMaker mActionFactoryWithSyncStateMaker;
  private final ItemInformationExtractor mItemInformationExtractor;
  private final PoliciesSyncActionFactory mPoliciesSyncActionFactory;
  private final PoliciesConfirmActionFactory mPoliciesConfirmActionFactory;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final CheckFolderHierarchyActionFactory mCheckFolderHierarchyActionFactory;
  private final ContentTypeGetter mContentTypeGetter;
  private final FirstSyncActionFactory mFirstSyncActionFactory;
  private final EmptyFolderContentsActionFactory mEmptyFolderContentsActionFactory;
  private final UpdateDeviceInformationActionFactory mDeviceInformationUpdateActionFactory;
  private final Provisioning mProvisioning;
  /**
   * The per-request context supplied through assisted injection; every method reads its account,
   * target account or device id from here.
   */
  private final Context mContext;
  private WindowSizeCounter mWindowSizeCounter;
  private final CollectionUpdateActionFactory mCollectionUpdateActionFactory;
  private final DeviceDbManager               mDeviceDbManager;
  private final ResolveRecipientsActionFactory mResolveRecipientsActionFactory;
  private final MountpointResolver            mMountpointResolver;
  private final SendMeetingInviteEmailFactory mSendMeetingInviteEmailFactory;
  private final FindActionFactory             mFindActionFactory;

  /**
   * Guice supplies every dependency except the Context, which the assisted factory passes in per
   * request; the clock is instantiated here rather than injected.
   */
  @Inject
  public LocalActionFactory(
      SyncStateStoreReader syncStateStoreReader,
      SyncStateStoreWriter syncStateStoreWriter,
      SendmailActionFactory sendmailActionFactory,
      SmartForwardActionFactory smartForwardActionFactory,
      SmartReplyActionFactory smartReplyActionFactory,
      CollectionsSyncActionFactory collectionsSyncActionFactory,
      CollectionCreateActionFactory collectionCreateActionFactory,
      CollectionDeleteActionFactory collectionDeleteActionFactory,
      SearchActionFactory searchActionFactory,
      MeetingResponseActionFactory meetingResponseActionFactory,
      MailboxManager mailboxManager,
      ItemProviderFactory itemProviderFactory,
      WatchCollectionsChangesActionFactory watchCollectionsChangesActionFactory,
      WatchCollectionsAbortActionFactory watchCollectionsAbortActionFactory,
      CollectionUpdateActionFactory collectionUpdateActionFactory,
      ActionFactoryWithSyncStateMaker actionFactoryWithSyncStateMaker,
      ItemInformationExtractor itemInformationExtractor,
      PoliciesSyncActionFactory policiesSyncActionFactory,
      PoliciesConfirmActionFactory policiesConfirmActionFactory,
      DeviceDbManager deviceDbManager,
      CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
      MobileLogHelperFactory mobileLogHelperFactory,
      CheckFolderHierarchyActionFactory checkFolderHierarchyActionFactory,
      ContentTypeGetter contentTypeGetter,
      FirstSyncActionFactory firstSyncActionFactory,
      EmptyFolderContentsActionFactory emptyFolderContentsActionFactory,
      UpdateDeviceInformationActionFactory deviceInformationUpdateActionFactory,
      Provisioning provisioning,
      ResolveRecipientsActionFactory resolveRecipientsActionFactory,
      MountpointResolver mountpointResolver,
      FindActionFactory findActionFactory,
      SendMeetingInviteEmailFactory sendMeetingInviteEmailFactory,
      @Assisted Context context )
  {
    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mSendmailActionFactory = sendmailActionFactory;
    mSmartForwardActionFactory = smartForwardActionFactory;
    mSmartReplyActionFactory = smartReplyActionFactory;
    mCollectionsSyncActionFactory = collectionsSyncActionFactory;
    mCollectionCreateActionFactory = collectionCreateActionFactory;
    mCollectionDeleteActionFactory = collectionDeleteActionFactory;
    mSearchActionFactory = searchActionFactory;
    mMeetingResponseActionFactory = meetingResponseActionFactory;
    mMailboxManager = mailboxManager;
    mItemProviderFactory = itemProviderFactory;
    mWatchCollectionsChangesActionFactory = watchCollectionsChangesActionFactory;
    mWatchCollectionsAbortActionFactory = watchCollectionsAbortActionFactory;
    mActionFactoryWithSyncStateMaker = actionFactoryWithSyncStateMaker;
    mCollectionUpdateActionFactory = collectionUpdateActionFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mPoliciesSyncActionFactory = policiesSyncActionFactory;
    mPoliciesConfirmActionFactory = policiesConfirmActionFactory;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mCheckFolderHierarchyActionFactory = checkFolderHierarchyActionFactory;
    mContentTypeGetter = contentTypeGetter;
    mFirstSyncActionFactory = firstSyncActionFactory;
    mEmptyFolderContentsActionFactory = emptyFolderContentsActionFactory;
    mDeviceInformationUpdateActionFactory = deviceInformationUpdateActionFactory;
    mProvisioning = provisioning;
    mResolveRecipientsActionFactory = resolveRecipientsActionFactory;
    mFindActionFactory = findActionFactory;
    mContext = context;
    mDeviceDbManager = deviceDbManager;
    mMountpointResolver = mountpointResolver;
    mSendMeetingInviteEmailFactory = sendMeetingInviteEmailFactory;
    mWindowSizeCounter = null;
    mClock = new ActualClock();
  }

  /**
   * Any exception thrown while resolving the mailbox or building the action, checked or runtime,
   * is rethrown as an ActionException carrying the original as cause.
   */
  @Override
  public Action createCollectionsSync( String syncKey ) throws ActionException
  {
    try
    {
      OperationContext operationContext = new OperationContext( mContext.getAccount() );
      Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
      return mCollectionsSyncActionFactory.create(
          syncKey,
          new DeviceId( mContext.getDeviceId() ),
          mailbox,
          operationContext,
          mSyncStateStoreReader,
          mSyncStateStoreWriter );
    }
    catch( Exception ex )
    {
      // ActionException is built with its no-argument constructor, so the cause is attached
      // afterwards through initCause; Throwable allows that only once, and this is the only call.
      ActionException actionException = new ActionException();
      actionException.initCause( ex );
      throw actionException;
    }
  }

  /**
   * The sendmail sub-factory returns a list of actions; they are packed into one ActionAggregator
   * so the caller always receives a single Action, even when the list has several entries.
   */
  @Override
  public Action createSendMail( Optional<InputStream> mime, Optional< Boolean > saveInSent ) throws ActionException
  {
    try
    {
      List<Action> resultActions =
          mSendmailActionFactory.create( mContext, mime.getValue(), saveInSent.getValue() );
      // The array passed to toArray is presized to the list length, so the list fills it directly
      // and it becomes the aggregator's input.
      return new ActionAggregator( resultActions.toArray( new Action[ resultActions.size() ] ) );
    }
    catch( Exception ex )
    {
      ActionException actionException = new ActionException();
      actionException.initCause( ex );
      throw actionException;
    }
  }

  /**
   * Absent flags default to false: an empty saveInSent gives false, while a present true gives
   * true. Only MimeFixerException is wrapped into an ActionException; any other exception passes
   * through unchanged.
   */
  @Override
  public Action createSmartForward( Optional<InputStream> mime, Optional< SourceData > sourceData, Optional< Boolean > saveInSent,
      Optional< Boolean > replaceMime ) throws ActionException
  {
    try
    {
      // The mime and source data Optionals are forwarded as they are, so the sub-factory decides
      // how to handle absent values.
      return mSmartForwardActionFactory.create(
          mContext,
          sourceData,
          mime,
          saveInSent.hasValue() && saveInSent.getValue(),
          replaceMime.hasValue() && replaceMime.getValue()
      );
    }
    catch( MimeFixerException e )
    {
      ActionException exception = new ActionException();
      exception.initCause( e );
      throw exception;
    }
  }

  /**
   * Mirrors createSmartForward with the reply sub-factory: the same false default for absent
   * flags, and the same wrapping of MimeFixerException alone.
   */
  @Override
  public Action createSmartReply( Optional<InputStream> mime, Optional< SourceData > sourceData, Optional< Boolean > saveInSent,
      Optional< Boolean > replaceMime ) throws ActionException
  {
    try
    {
      return mSmartReplyActionFactory.create(
          mContext,
          sourceData,
          mime,
          saveInSent.hasValue() && saveInSent.getValue(),
          replaceMime.hasValue() && replaceMime.getValue()
      );
    }
    catch( MimeFixerException e )
    {
      ActionException exception = new ActionException();
      exception.initCause( e );
      throw exception;
    }
  }

  /**
   * There is no try block here, so anything thrown while resolving the mailbox or creating the
   * action reaches the caller unwrapped.
   */
  @Override
  public Action createCollectionCreate( String syncKey, String parentId, Integer type, String displayName )
      throws ActionException
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    // The display name passes through ZEUtils.delete4ByteCharacters before it reaches the action,
    // so the sub-factory never sees the name as the client sent it.
    return mCollectionCreateActionFactory.create(
        mailbox,
        operationContext,
        new DeviceId( mContext.getDeviceId() ),
        syncKey,
        parentId,
        type,
        ZEUtils.delete4ByteCharacters(displayName) );
  }

  /**
   * The serverId is parsed with ItemId.fromString while the action is being built, so an id that
   * cannot be parsed fails here, before any action exists. The sub-factory receives parentId ahead
   * of the parsed id, an order that differs from this method's own parameters.
   */
  @Override
  public Action createCollectionUpdate( String syncKey, String serverId, String displayName, String parentId )
      throws ActionException
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    // The display name is filtered through ZEUtils.delete4ByteCharacters, the same as in
    // createCollectionCreate.
    return mCollectionUpdateActionFactory.create(
        mailbox,
        operationContext,
        new DeviceId( mContext.getDeviceId() ),
        syncKey,
        parentId,
        ItemId.fromString( serverId ),
        ZEUtils.delete4ByteCharacters(displayName) );
  }

  /**
   * Unlike createCollectionUpdate, the serverId is handed over as a raw string, so any parsing is
   * left to the delete sub-factory.
   */
  @Override
  public Action createCollectionDelete( String syncKey, String serverId ) throws ActionException
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    return mCollectionDeleteActionFactory.create(
        mailbox,
        operationContext,
        new DeviceId( mContext.getDeviceId() ),
        syncKey,
        serverId );
  }

  /**
   * Any exception raised by the search sub-factory is rethrown as an ActionException with the
   * original as cause.
   */
  @Override
  public Action createSearch(SearchCommand command, String query ) throws ActionException
  {
    try
    {
      return mSearchActionFactory.create( mContext, command, query );
    }
    catch( Exception e )
    {
      ActionException ex = new ActionException();
      ex.initCause( e );
      throw ex;
    }
  }

  /**
   * Exactly one item identifier is passed on. requestId wins when present; otherwise longId is
   * used, so with requestId absent and longId "L1" the sub-factory receives "L1". instanceId and
   * responseData are forwarded as Optionals, and the context goes along too.
   */
  @Override
  public Action createMeetingResponse(
      final int userResponse,
      final Optional<String> collectionId,
      final Optional<String> requestId,
      final Optional<String> longId,
      final Optional<Long> instanceId,
      final Optional< SendResponseData > responseData ) throws ActionException
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    return mMeetingResponseActionFactory.create(
        mailbox,
        operationContext,
        userResponse,
        requestId.hasValue() ? requestId.get() : longId.get(),
        instanceId,
        responseData,
        mContext
    );
  }

  /**
   * Builds the per-collection sync machinery. It reads the stored sync state for the key and
   * folder, derives a writable successor carrying the requested time window, and wraps a
   * sync-state-aware factory in a container. When the stored state cannot be used, it returns a
   * container holding an event instead of throwing, so one bad collection does not abort the
   * others.
   */
  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      String collectionId,
      String syncStateKey,
      long timeWindow,
      Optional< SupportedSync > supportedSync,
      WindowSizeCounter windowSizeCounter )
  {
    // The collection id is parsed before the try block, so a parse failure is not among the
    // handled cases and propagates to the caller.
    ItemId folderId = ItemId.fromString( collectionId );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    DeviceId deviceId = new DeviceId( mContext.getDeviceId() );
    SyncStateReadable syncState;
    try
    {
      syncState = mSyncStateStoreReader.readSyncState(
          mailbox,
          deviceId,
          SyncStateKey.fromString( syncStateKey ),
          folderId );
    }
    catch( InvalidSyncKeyError invalidSyncKeyError )
    {
      // An invalid key, a missing state, an undecodable state and a missing folder all end the
      // same way: a container carrying an InvalidSyncKeyEvent for this collection id.
      return new ActionFactoryWithSyncStateContainer(
          new InvalidSyncKeyEvent( collectionId ) );
    }
    catch( UnableToFindSyncState unableToFindSyncState )
    {
      return new ActionFactoryWithSyncStateContainer(
          new InvalidSyncKeyEvent( collectionId ) );
    }
    catch( UnableToDecodeSyncState unableToDecodeSyncState )
    {
      return new ActionFactoryWithSyncStateContainer(
          new InvalidSyncKeyEvent( collectionId ) );
    }
    catch( NoSuchFolderException ex )
    {
      return new ActionFactoryWithSyncStateContainer(
          new InvalidSyncKeyEvent( collectionId ) );
    }

    // setTimeWindow returns the writable state itself, so the requested window is already stored
    // before the comparison below reads getTimeWindow.
    SyncStateWritable syncStateWritable = syncState.createWritableSyncState( mClock ).setTimeWindow( timeWindow );

    // When a previous state exists and its window differs from the new one, the sequence restarts
    // at 0. For example, a stored window of 3 with a requested window of 5 resets the sequence,
    // while 5 against 5 leaves it as it was.
    if( syncStateWritable.hasOriginal() && syncStateWritable.getTimeWindow() != syncStateWritable.getOriginalState()
        .getTimeWindow() )
      syncStateWritable.setSequence( 0 );

    // Only a state with no predecessor gets supported-sync settings: those from the request if
    // present, otherwise a freshly constructed SupportedSync. Existing states keep whatever they
    // already carry.
    if(!syncStateWritable.hasOriginal())
      syncStateWritable.setSupportedSync(supportedSync.optValue(new SupportedSync()));

    // The maker receives the writable state, the target mailbox and the caller's window-size
    // counter; the counter comes from the parameter, not from any field.
    return new ActionFactoryWithSyncStateContainer( mActionFactoryWithSyncStateMaker.create(
        mContext,
        syncStateWritable,
        mailbox,
        windowSizeCounter
    ) );
  }

  /**
   * Collects the folders a ping should watch, then builds a watcher whose outcomes are the
   * ping-specific report action and timeout action.
   */
  @Override
  public Action createWatchCollectionsChangesForPing(long heartbeat, List<FolderInfo> folderInfoList ) throws
      ActionException
  {
    // Capacity is presized to the input size; the final list can be shorter, because some folders
    // are skipped.
    List<ItemId> folderToTrackList = new ArrayList<ItemId>( folderInfoList.size() );
    for(FolderInfo folderInfo : folderInfoList)
    {
      try
      {
        // The check parses the raw id string, but the entry added is folderInfo.toItemId(). A
        // folder whose parsed numeric id is 6 is left out, and a folder whose id makes either call
        // throw IllegalArgumentException is also skipped. For example, three folders with ids 5, 6
        // and one unparsable yield a list holding only folder 5.
        if( ItemId.fromString( folderInfo.getItemId() ).getItemId() != 6 )
          folderToTrackList.add( folderInfo.toItemId() );
      }
      catch( IllegalArgumentException e )
      {
        // folders with an unparsable id are not tracked
      }
    }
    return mWatchCollectionsChangesActionFactory.create(
        mContext,
        heartbeat,
        folderToTrackList,
        new PingReportCollectionChangesAction(),
        new PingTimeoutCollectionChangesAction()
    );
  }

  /**
   * Every collection id is parsed with no catch, so unlike the ping variant a single unparsable id
   * aborts the whole call. The given sync action is wrapped in the report action, so a detected
   * change leads to that action.
   */
  @Override
  public Action createWatchCollectionsChangesForSync(
      long heartbeat,
      List< SyncCollection > collectionList,
      Action syncAction ) throws ActionException
  {
    List<ItemId> folderInfoList = new ArrayList<ItemId>();

    for( SyncCollection collection : collectionList )
    {
      folderInfoList.add( ItemId.fromString( collection.getCollectionId() ) );
    }

    return mWatchCollectionsChangesActionFactory.create(
        mContext,
        heartbeat,
        folderInfoList,
        new SyncReportCollectionsChangeAction(syncAction),
        new SyncTimeoutCollectionChangesAction()
    );
  }

  /**
   * Built directly rather than through a sub-factory. The raw sync key and collection id go to the
   * action, together with the store reader and item provider it needs to compute the estimate
   * itself.
   */
  @Override
  public Action createCollectionEstimate( String syncKey, String collectionId, long timeWindow )
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    return new CollectionEstimateAction(mSyncStateStoreReader, mItemProviderFactory, syncKey, collectionId, mailbox,
        new DeviceId( mContext.getDeviceId() ), timeWindow, operationContext, mMobileLogHelperFactory, mContext );
  }

  /**
   * The abort is keyed by the id of the context's own account, not the target account, together
   * with the device id and the collections to stop watching.
   */
  @Override
  public Action createWatchCollectionsAbort( List< SyncCollection > syncCollectionList )
  {
    return  mWatchCollectionsAbortActionFactory.create(
        mContext.getAccount().getId(),
        mContext.getDeviceId(),
        syncCollectionList );
  }

  /**
   * Always throws UnsupportedOperationException, so this factory cannot serve a remote abort.
   */
  @Override
  public Action createWatchCollectionsRemoteAbort( )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The destination account is resolved by id before anything else is built. A null lookup becomes
   * an ActionException wrapping NoSuchAccountException, so no MoveItemsAction is ever created for
   * an unknown account.
   */
  @Override
  public Action createMoveItem( String srcItemId, String dstCollectionId, String dstAccountId, boolean deletesAsMoves ) throws ActionException
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    final Account dstAccount = mProvisioning.getAccountById( dstAccountId );
    if( dstAccount == null )
      throw new ActionException( new NoSuchAccountException( dstAccountId ) );
    // A fresh meeting-invite sender is created from the context on every call and handed to the
    // move action, along with the mountpoint resolver and the deletesAsMoves flag.
    return new MoveItemsAction(
        mailbox,
        dstAccount,
        srcItemId,
        dstCollectionId,
        operationContext,
        mMobileLogHelperFactory,
        mMountpointResolver,
        deletesAsMoves,
        mSendMeetingInviteEmailFactory
        .create(mContext)
    );
  }

  /**
   * The serverId is parsed right away, so a malformed id fails while the action is being built
   * rather than when it runs.
   */
  @Override
  public Action createFetch( String serverId ) {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getTargetAccount());
    return new FetchAction(ItemId.fromString(serverId), mItemInformationExtractor, mailbox, operationContext,
        mMobileLogHelperFactory);
  }

  /**
   * The file reference is passed as an unparsed string; the content-type getter goes to the action
   * so it can determine the type itself.
   */
  @Override
  public Action createAttachmentFetch( String fileReference )
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getTargetAccount());
    return new FetchAttachmentAction(mailbox, fileReference, mContentTypeGetter,
        operationContext, mMobileLogHelperFactory);
  }

  /**
   * The attachment name is always wrapped as a present Optional, so this path never gives the
   * action an empty name.
   */
  @Override
  public Action createGetAttachment( String attachmentName )
  {
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    return new GetAttachmentAction(mailbox, Optional.of(attachmentName), operationContext,
        mMobileLogHelperFactory);
  }

  /**
   * No mailbox or OperationContext is resolved here. The action receives the provisioning service,
   * the mailbox manager and the context's own account, and looks up whatever it needs itself; all
   * four request parts stay Optionals.
   */
  @Override
  public Action createSettings(
      final Optional< DeviceInformation > deviceInformation,
      final Optional< Boolean > getUserInformation,
      final Optional< Oof > oof,
      final Optional< String > devicePassword )
  {
    return new SettingsAction(
        mProvisioning,
        mMailboxManager,
        mContext.getAccount(),
        mDeviceDbManager,
        mContext,
        deviceInformation,
        getUserInformation,
        oof,
        devicePassword );
  }

  @Override
  public Action createPoliciesConfirm( Optional< PolicyStatusRequest > policyStatus, String key )
  {
    // getValue is called on policyStatus unconditionally, while the key string passes through
    // unchanged.
    return mPoliciesConfirmActionFactory.create(
        mMailboxManager.getMailboxByAccount( mContext.getAccount() ),
        new DeviceId( mContext.getDeviceId() ),
        policyStatus.getValue(),
        key
    );
  }

  /**
   * Only the mailbox and device id are needed; no OperationContext is built for this action.
   */
  @Override
  public Action createPoliciesSync()
  {
    return mPoliciesSyncActionFactory.create(
        mMailboxManager.getMailboxByAccount( mContext.getAccount() ),
        new DeviceId( mContext.getDeviceId() )
    );
  }

  @Override
  public Action createWipeRequest()
  {
    // Receives the mailbox manager, device store and context rather than a resolved mailbox, so
    // the action chooses the accounts it works on.
    return new WipeRequestAction(
        mMailboxManager,
        mDeviceDbManager,
        mContext
    );
  }

  @Override
  public Action createAccountOnlyRemoteWipeRequest()
  {
    // Takes the same three inputs as createWipeRequest, but yields the account-only wipe request
    // action.
    return new WipeAccountOnlyRequestAction(
        mMailboxManager, mDeviceDbManager, mContext );
  }

  @Override
  public Action createWipeAcknowledged( ProvisionCommand.WipeStatus status )
  {
    // Unlike the request variants, the acknowledgement actions also receive the cache
    // authentication mechanism factory, along with the status the device reported.
    return new WipeAcknowledgedAction(
        mMailboxManager,
        mDeviceDbManager,
        mCacheAuthenticationMechanismFactory,
        status,
        mContext
    );
  }

  @Override
  public Action createAccountOnlyRemoteWipeAcknowledged( ProvisionCommand.WipeStatus status )
  {
    // Same inputs as createWipeAcknowledged, but for the account-only wipe.
    return new WipeAccountOnlyAcknowledgedAction(
        mMailboxManager,
        mDeviceDbManager,
        mCacheAuthenticationMechanismFactory,
        status,
        mContext
    );
  }

  /**
   * Reads the most recent sync state recorded for the root folder, id 0, of this device in the
   * target mailbox. If none is found, or it cannot be decoded, the result is a container holding a
   * FolderHierarchyChangedEvent; otherwise the check action compares against that state before the
   * watch action takes over.
   */
  @Override
  public Action createCheckFolderHierarchyAction(
      List<String> collectionIdList,
      Action watchCollectionsChangesAction )
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    DeviceId deviceId = new DeviceId( mContext.getDeviceId() );
    ItemId rootFolderId = new ItemId( 0 );
    SyncStateReadable syncState;
    try
    {
      syncState = mSyncStateStoreReader.readMostRecentSyncState( mailbox, deviceId, rootFolderId );
    }
    catch( UnableToFindSyncState unableToFindSyncState )
    {
      return new ActionContainer( new FolderHierarchyChangedEvent() );
    }
    catch( UnableToDecodeSyncState unableToDecodeSyncState )
    {
      return new ActionContainer( new FolderHierarchyChangedEvent() );
    }

    // The mailbox passed here comes from a second lookup of the target account, not from the local
    // variable used for the read above.
    return mCheckFolderHierarchyActionFactory.create(
        mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() ),
        collectionIdList,
        syncState,
        watchCollectionsChangesAction
    );
  }

  @Override
  public Action createFirstSyncAction()
  {
    // The sub-factory receives the whole context together with the mailbox of the context's own
    // account.
    return mFirstSyncActionFactory.create(
        mContext,
        mMailboxManager.getMailboxByAccount( mContext.getAccount() )
    );
  }

  /**
   * Both the mailbox lookup and the action creation sit inside the try, so a failure in either one
   * reaches the caller as an ActionException.
   */
  @Override
  public Action createResolveRecipients(
      final List< String > to,
      final Optional< ResolveRecipientsOptions > options ) throws ActionException
  {
    try
    {
      Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
      OperationContext operationContext = new OperationContext( mContext.getAccount() );
      return mResolveRecipientsActionFactory.create(
          mailbox,
          to,
          operationContext,
          options
      );
    }
    catch( Exception ex )
    {
      ActionException actionException = new ActionException( );
      actionException.initCause( ex );
      throw actionException;
    }
  }

  @Override
  public Action createFindAction(
      final Optional< String > searchId,
      final Optional< ExecuteSearch > executeSearch ) throws ActionException
  {
    try
    {
      // Both Optionals are forwarded unchanged; any exception from the sub-factory is rethrown as
      // an ActionException with its cause attached.
      return mFindActionFactory.create(
          mContext,
          searchId,
          executeSearch
       );
    }
    catch( Exception e )
    {
      ActionException actionException = new ActionException( );
      actionException.initCause( e );
      throw actionException;
    }
  }

  @Override
  public Action createEmptyFolderContents(
      final String collectionId,
      final Optional< Boolean > deleteSubFolders
  )
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( mContext.getTargetAccount() );
    // The OperationContext comes from the authenticated account, as in the other methods.
    OperationContext operationContext = new OperationContext( mContext.getAccount() );
    // The collection id stays a raw string and deleteSubFolders an Optional, so the sub-factory
    // decides how to parse the id and what an absent flag means.
    return mEmptyFolderContentsActionFactory.create(
        mailbox,
        operationContext,
        collectionId,
        deleteSubFolders
    );
  }

  @Override
  public Action createUpdateDeviceInformation(final DeviceInformation deviceInformation)
  {
    // Delegates straight to the sub-factory with the context and the device information as
    // received, with no mailbox or account resolved here.
    return mDeviceInformationUpdateActionFactory.create( mContext, deviceInformation );
  }
}
