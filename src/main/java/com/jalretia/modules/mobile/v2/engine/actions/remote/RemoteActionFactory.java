/*
 * Builds actions for mobile-sync requests on folders or items owned by another account, reached
 * through mountpoints in the requester's mailbox. Each supported method first finds the owning
 * account, from the sync key, a mountpoint lookup or an attachment reference. It then packs its
 * arguments into a Container under fixed keys and wraps them in a RemoteAction of the matching
 * type. Most results are an ActionAggregator inside a PointOfFailureAction with a recovery factory
 * for that type; fetch and attachment actions are returned without a wrapper. Operations not
 * handled remotely throw UnsupportedOperationException.
 */
package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.mobile.MobileClientSharedFolderSyncSoapHandler;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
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
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.modules.mobile.v2.engine.actions.factories.IgnoreRemoteErrorRecoveryActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionCreateActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionDeleteActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteCollectionUpdateActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteGetEstimateActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteMeetingResponseActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RecoveryRemoteMoveItemAction;
import com.jalretia.modules.mobile.v2.engine.actions.factories.RemoteActionFactoryWithSyncStateMaker;
import com.jalretia.modules.mobile.v2.engine.actions.utils.AttachmentFileReference;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchFolderException;

public class RemoteActionFactory implements ActionFactory {

  private final MountpointResolver                                   mMountpointResolver;
  private final Provisioning                                         mProvisioning;
  private final RemoteEventDecoder                                   mRemoteEventDecoder;
  private final RemoteActionFactoryWithSyncStateMaker                mRemoteActionFactoryWithSyncStateMaker;
  private final ZxLinkStreamProvider                                 mZxLinkStreamProvider;
  private final ChangesCollector                                     mChangesCollector;
  private final Metrics                                              mMetrics;
  private final Context                                              mContext;
  /**
   * Mailbox of the requesting account, looked up once; every mountpoint resolution in this factory
   * is made relative to it.
   */
  private final Mailbox                                              mMailbox;
  private final MobileClientSharedFolderSyncSoapHandler
      mMobileClientSharedFolderSyncSoapHandler;

  @Inject
  public RemoteActionFactory(
      MountpointResolver mountpointResolver,
      MailboxManager mailboxManager,
      Provisioning provisioning,
      RemoteEventDecoder remoteEventDecoder,
      RemoteActionFactoryWithSyncStateMaker remoteActionFactoryWithSyncStateMaker,
      ZxLinkStreamProvider zxLinkStreamProvider,
      ChangesCollector changesCollector,
      MobileClientSharedFolderSyncSoapHandler mobileClientSharedFolderSyncSoapHandler,
      Metrics metrics,
      @Assisted Context context
  ) {
    mMountpointResolver = mountpointResolver;
    mProvisioning = provisioning;
    mRemoteEventDecoder = remoteEventDecoder;
    mRemoteActionFactoryWithSyncStateMaker = remoteActionFactoryWithSyncStateMaker;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mChangesCollector = changesCollector;
    mMetrics = metrics;
    mContext = context;
    mMobileClientSharedFolderSyncSoapHandler = mobileClientSharedFolderSyncSoapHandler;
    // The mailbox is looked up eagerly, so the context's account must already be set when this
    // factory is created.
    mMailbox = mailboxManager.getMailboxByAccount(context.getAccount());
  }

  /**
   * True only when parentId resolves to an account whose id equals account1's id. A parent that
   * resolves to no account gives false.
   */
  private boolean checkSameAccount(Account account1, String parentId) {
    Account account2 = mMountpointResolver.resolve(mMailbox, ItemId.fromString(parentId));
    return account2 != null && account1.getId().equals(account2.getId());
  }


  /**
   * Collection sync is built through createCollectionSyncFactory instead; this entry point always
   * throws.
   */
  @Override public Action createCollectionsSync(String syncKey) {
    throw new UnsupportedOperationException();
  }

  @Override public Action createCollectionUpdate(
      String syncKey,
      String serverId,
      String displayName,
      String parentId
  ) {
    // An invalid sync key is rethrown unchecked, wrapped in a RuntimeException, and is not
    // reported as an ActionException.
    SyncStateKey key;
    try {
      key = SyncStateKey.fromString(syncKey);
    } catch(InvalidSyncKeyError invalidSyncKeyError) {
      throw new RuntimeException(invalidSyncKeyError);
    }
    // The remote account comes from the account id inside the sync key, not from serverId or
    // parentId.
    Account remoteAccount = key.getAccountById(mProvisioning);

    // The check compares the owners of serverId and parentId. If they are on different accounts,
    // nothing is sent and the client gets a SpecialSystemFolder status instead.
    if(mMountpointResolver.checkSameAccount(mMailbox, serverId, parentId)) {
      Container container = new ContainerImpl();
      container.putString("syncKey", syncKey);
      container.putString("serverId", serverId);
      container.putString("displayName", displayName);
      container.putString("parentId", parentId);

      // Failures of the remote call are handed to the recovery factory for collection updates.
      return new PointOfFailureAction(
          new ActionAggregator(
              new RemoteAction(
                  mZxLinkStreamProvider,
                  container,
                  RemoteActionType.CollectionUpdate,
                  mContext,
                  remoteAccount,
                  mRemoteEventDecoder,
                  mMetrics
              )
          ),
          new RecoveryRemoteCollectionUpdateActionFactory()
      );
    } else {
      return new ActionContainer(
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.SpecialSystemFolder)
      );
    }

  }

  /**
   * The send, forward and reply methods below always throw; mail submission is not built by this
   * factory.
   */
  @Override
  public Action createSendMail(
      Optional<InputStream> mime,
      Optional<Boolean> saveInSent
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartForward(
      Optional<InputStream> mime,
      Optional<SourceData> sourceData,
      Optional<Boolean> saveInSent,
      Optional<Boolean> replaceMime
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartReply(
      Optional<InputStream> mime,
      Optional<SourceData> sourceData,
      Optional<Boolean> saveInSent,
      Optional<Boolean> replaceMime
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionCreate(
      String syncKey,
      String parentId,
      Integer type,
      String displayName
  ) throws ActionException {

    // Same parsing as for updates: a bad key becomes a RuntimeException.
    SyncStateKey key;
    try {
      key = SyncStateKey.fromString(syncKey);
    } catch(InvalidSyncKeyError invalidSyncKeyError) {
      throw new RuntimeException(invalidSyncKeyError);
    }
    Account remoteAccount = key.getAccountById(mProvisioning);

    // The parent folder must belong to the account named in the sync key. For example, a key for
    // account A with a parent that resolves to account B gives a SpecialSystemFolder response, and
    // no request is sent.
    if(checkSameAccount(remoteAccount, parentId)) {
      Container container = new ContainerImpl();
      container.putString("syncKey", syncKey);
      container.putString("parentId", parentId);
      // The folder type is stored as a long.
      container.putLong("type", type);
      container.putString("displayName", displayName);

      return new PointOfFailureAction(
          new ActionAggregator(
              new RemoteAction(
                  mZxLinkStreamProvider,
                  container,
                  RemoteActionType.CollectionCreate,
                  mContext,
                  remoteAccount,
                  mRemoteEventDecoder,
                  mMetrics
              )
          ),
          new RecoveryRemoteCollectionCreateActionFactory()
      );
    } else {
      return new ActionContainer(
          new CollectionCreateEvent(CollectionsSyncStatus.SpecialSystemFolder)
      );
    }
  }

  /**
   * Unlike create and update, delete makes no same-account check and always targets the account
   * named in the sync key.
   */
  @Override public Action createCollectionDelete(String syncKey, String serverId)
      throws ActionException {
    SyncStateKey key;
    try {
      key = SyncStateKey.fromString(syncKey);
    } catch(InvalidSyncKeyError invalidSyncKeyError) {
      throw new RuntimeException(invalidSyncKeyError);
    }
    Account remoteAccount = key.getAccountById(mProvisioning);

    Container container = new ContainerImpl();
    container.putString("syncKey", syncKey);
    container.putString("serverId", serverId);

    return new PointOfFailureAction(
        new ActionAggregator(
            new RemoteAction(
                mZxLinkStreamProvider,
                container,
                RemoteActionType.CollectionDelete,
                mContext,
                remoteAccount,
                mRemoteEventDecoder,
                mMetrics
            )
        ),
        new RecoveryRemoteCollectionDeleteActionFactory()
    );
  }

  @Override public Action createSearch(SearchCommand searchCommand, String query)
      throws ActionException {
    throw new UnsupportedOperationException();

  }

  @Override public Action createMeetingResponse(
      int userResponse,
      Optional<String> collectionId,
      Optional<String> requestId,
      Optional<String> longId,
      Optional<Long> instanceId,
      Optional<SendResponseData> responseData
  ) throws ActionException {

    // The owner is resolved from collectionId when present, otherwise from longId.
    Account
        remoteAccount =
        mMountpointResolver.resolve(
            mMailbox,
            (collectionId.hasValue() ? collectionId.get() : longId.get())
        );
    // Only the optional values that are present are written, so absent ones leave their keys out
    // of the request entirely. userResponse is stored as a long.
    Container container = new ContainerImpl();
    container.putLong("userResponse", userResponse);
    if(collectionId.hasValue()) {
      container.putString("collectionId", collectionId.getValue());
    }
    if(requestId.hasValue()) {
      container.putString("requestId", requestId.getValue());
    }
    if(longId.hasValue()) {
      container.putString("longId", longId.getValue());
    }
    if(instanceId.hasValue()) {
      container.putLong("instanceId", instanceId.getValue());
    }
    if(responseData.hasValue()) {
      // The response data is sent as its toString text.
      container.putString("sendRequest", responseData.getValue().toString());
    }
    // Recovery is keyed by requestId when present, otherwise by longId, mirroring the owner lookup
    // above.
    return new PointOfFailureAction(
        new ActionAggregator(
            new RemoteAction(
                mZxLinkStreamProvider,
                container,
                RemoteActionType.MeetingResponse,
                mContext,
                remoteAccount,
                mRemoteEventDecoder,
                mMetrics
            )
        ),
        new RecoveryRemoteMeetingResponseActionFactory(
            requestId.hasValue() ? requestId.get() : longId.get()
        )
    );
  }

  /**
   * Returns a container holding either a factory bound to the share owner or, when the folder no
   * longer resolves to an owner, an invalid sync key event.
   */
  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      String folderId,
      String syncStateKey,
      long timeWindow,
      Optional<SupportedSync> supportedSync,
      WindowSizeCounter windowSizeCounter
  ) {
    try {
      Account shareOwner = mMountpointResolver.resolve(mMailbox, folderId);
      // With no owner, shared folder sync is switched off for this folder and the client is told
      // its sync key is invalid, so no remote factory is made.
      if(shareOwner == null) {
        mMobileClientSharedFolderSyncSoapHandler
            .setSharedFolderSync(mMailbox, ItemId.fromString(folderId), false);
        return new ActionFactoryWithSyncStateContainer(new InvalidSyncKeyEvent(syncStateKey));
      }

      // The factory receives the caller's window size counter and the time window. A missing
      // SupportedSync is replaced by a new default instance.
      return new ActionFactoryWithSyncStateContainer(
          mRemoteActionFactoryWithSyncStateMaker.create(
              mContext,
              SyncStateKey.fromString(syncStateKey),
              windowSizeCounter,
              timeWindow,
              shareOwner,
              folderId,
              supportedSync.optValue(new SupportedSync())
          )
      );
    } catch(ZxError zxError) {
      // Any ZxError raised while resolving or parsing the key leaves this method unchecked, as a
      // RuntimeException.
      throw new RuntimeException(zxError);
    }
  }

  @Override public Action createWatchCollectionsChangesForPing(
      long heartbeat,
      List<FolderInfo> folderInfoList
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWatchCollectionsChangesForSync(
      long heartbeat,
      List<SyncCollection> collectionList,
      Action syncAction
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  /**
   * Estimates target the account named in the sync key, with no same-account check.
   */
  @Override
  public Action createCollectionEstimate(
      String syncKey,
      String collectionId,
      long timeWindow
  ) {

    SyncStateKey key;
    try {
      key = SyncStateKey.fromString(syncKey);
    } catch(InvalidSyncKeyError invalidSyncKeyError) {
      throw new RuntimeException(invalidSyncKeyError);
    }
    Account remoteAccount = key.getAccountById(mProvisioning);

    Container container = new ContainerImpl();
    container.putString("syncKey", syncKey);
    container.putString("collectionId", collectionId);
    container.putLong("timeWindow", timeWindow);

    // The recovery factory is given the collection id, so a failed estimate can be answered for
    // that collection.
    return new PointOfFailureAction(
        new ActionAggregator(
            new RemoteAction(
                mZxLinkStreamProvider,
                container,
                RemoteActionType.CollectionEstimate,
                mContext,
                remoteAccount,
                mRemoteEventDecoder,
                mMetrics
            )

        ),
        new RecoveryRemoteGetEstimateActionFactory(collectionId)
    );
  }

  @Override public Action createWatchCollectionsAbort(List<SyncCollection> syncCollectionList) {
    throw new UnsupportedOperationException();
  }

  /**
   * Sends one abort request per remote account that owns a folder this account and device are
   * watching. Folders without a mountpoint are skipped. A folder that no longer exists or resolves
   * to no account is also skipped. For example, three watched mountpoint folders, two owned by B
   * and one by C, give two abort actions.
   */
  @Override public Action createWatchCollectionsRemoteAbort() {

    List<ItemId>
        trackingFolders =
        mChangesCollector.getFolderInfoForObserver(
            new ObserverKey(
                mContext.getAccount().getId(),
                new DeviceId(mContext.getDeviceId())
            )
        );

    // The abort list may be empty.
    List<Action> remoteActionList = new ArrayList<>();

    // Accounts that compare equal collapse here, so each owner is aborted once however many of its
    // folders are watched.
    Set<Account> remoteAccountSet = new HashSet<>();

    for(ItemId folderId : trackingFolders) {
      if(!folderId.hasMountpoint()) {
        continue;
      }

      Account remoteAccount = null;
      try {
        remoteAccount = mMountpointResolver.resolve(mMailbox, folderId);
      } catch(NoSuchFolderException e) {
      }

      if(remoteAccount == null) {
        continue;
      }
      remoteAccountSet.add(remoteAccount);
    }
    for(Account remoteAccount : remoteAccountSet) {

      Container container = new ContainerImpl();
      container.putString("accountId", remoteAccount.getId());
      container.putString("deviceId", mContext.getDeviceId());

      // Each abort has its own point of failure and uses a recovery factory different from the
      // other remote actions.
      remoteActionList.add(
          new PointOfFailureAction(
              new ActionAggregator(
                  new RemoteAction(
                      mZxLinkStreamProvider,
                      container,
                      RemoteActionType.AbortRemotePing,
                      mContext,
                      remoteAccount,
                      mRemoteEventDecoder,
                      mMetrics
                  )
              ),
              new IgnoreRemoteErrorRecoveryActionFactory()
          )
      );
    }
    // With no remote owners this is an aggregator over an empty list.
    return new ActionAggregator(remoteActionList);
  }

  /**
   * Moves are sent to the owner of the source item; if the source's mountpoint resolves to no
   * account, an ActionException is thrown before anything is sent.
   */
  @Override
  public Action createMoveItem(String src, String dst, String dstAccountId, boolean deletesAsMoves)
      throws ActionException {
    ItemId srcItemId = ItemId.fromString(src);

    Account remoteAccount = mMountpointResolver.resolve(mMailbox, src);
    if(remoteAccount == null) {
      throw new ActionException(new RuntimeException("Cannot resolve mount point " + src));
    }
    ItemId dstItemId = ItemId.fromString(dst);
    // both items on the same account: send the plain item ids
    if(mMountpointResolver.checkSameAccount(mMailbox, src, dst)) {
      // Only the numeric item parts are sent. Otherwise src and dst are sent exactly as given.
      src = String.valueOf(srcItemId.getItemId());
      dst = String.valueOf(dstItemId.getItemId());
    }

    Container container = new ContainerImpl();
    container.putString("serverId", src);
    container.putString("collectionId", dst);
    container.putString("dstAccountId", dstAccountId);
    container.putBoolean("deletesAsMoves", deletesAsMoves);

    // The recovery action receives src and dst after any rewrite above, not the strings passed in.
    return new PointOfFailureAction(
        new ActionAggregator(
            new RemoteAction(
                mZxLinkStreamProvider,
                container,
                RemoteActionType.MoveItem,
                mContext,
                remoteAccount,
                mRemoteEventDecoder,
                mMetrics
            )
        ),
        new RecoveryRemoteMoveItemAction(src, dst)
    );

  }

  /**
   * Returned without a point of failure wrapper, so an error from execute reaches the caller as
   * the wrapped error raised by RemoteAction.
   */
  @Override
  public Action createFetch(String serverId) {
    Account remoteAccount = mMountpointResolver.resolve(mMailbox, serverId);

    Container container = new ContainerImpl();
    container.putString("serverId", serverId);

    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.Fetch,
        mContext,
        remoteAccount,
        mRemoteEventDecoder,
        mMetrics
    );

  }

  @Override
  public Action createAttachmentFetch(String fileReference)
  {
    // The owning account is read from the account id carried in the reference. The full reference
    // string is sent unchanged.
    AttachmentFileReference attachmentFileReference = AttachmentFileReference.fromString(fileReference);
    Account remoteAccount = mProvisioning.getAccountById(attachmentFileReference.getAccountId());

    Container container = new ContainerImpl();
    container.putString("fileReference", fileReference);

    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.AttachmentFetch,
        mContext,
        remoteAccount,
        mRemoteEventDecoder,
        mMetrics
    );
  }

  @Override
  public Action createGetAttachment(String attachmentName)
  {
    // Same lookup as attachment fetch, but the reference is sent under the attachmentName key.
    AttachmentFileReference attachmentFileReference = AttachmentFileReference.fromString(attachmentName);
    Account remoteAccount = mProvisioning.getAccountById(attachmentFileReference.getAccountId());

    Container container = new ContainerImpl();
    container.putString("attachmentName", attachmentName);

    return new RemoteAction(
        mZxLinkStreamProvider,
        container,
        RemoteActionType.GetAttachment,
        mContext,
        remoteAccount,
        mRemoteEventDecoder,
        mMetrics
    );
  }

  /**
   * Settings, provisioning, wipe, hierarchy check, first sync, recipient resolution, find and
   * empty folder requests are not built remotely; each of these methods always throws.
   */
  @Override public Action createSettings(
      Optional<DeviceInformation> deviceInformation,
      Optional<Boolean> getUserInformation,
      Optional<Oof> oof,
      Optional<String> devicePassword
  ) {
    throw new UnsupportedOperationException();
  }

  @Override public Action createPoliciesConfirm(
      Optional<PolicyStatusRequest> policyStatus,
      String key
  ) {
    throw new UnsupportedOperationException();
  }

  @Override public Action createPoliciesSync() {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWipeRequest() {
    throw new UnsupportedOperationException();
  }

  @Override public Action createAccountOnlyRemoteWipeRequest() {
    throw new UnsupportedOperationException();
  }

  @Override public Action createWipeAcknowledged(ProvisionCommand.WipeStatus value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createAccountOnlyRemoteWipeAcknowledged(ProvisionCommand.WipeStatus status) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCheckFolderHierarchyAction(
      List<String> collectionIdList,
      Action watchCollectionsChangesAction
  ) {
    throw new UnsupportedOperationException();
  }

  @Override public Action createFirstSyncAction() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createResolveRecipients(
      List<String> to,
      Optional<ResolveRecipientsOptions> options
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createFindAction(
      Optional<String> searchId,
      Optional<ExecuteSearch> executeSearch
  ) throws ActionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createEmptyFolderContents(
      String collectionId,
      Optional<Boolean> deleteSubFolders
  ) {
    throw new UnsupportedOperationException();
  }
}
