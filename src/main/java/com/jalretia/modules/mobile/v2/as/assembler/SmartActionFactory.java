/*
 * Routes each action request to one of three delegate factories: a local one, a remote one, and
 * one for wrong requests. Most requests go straight to the local factory. Requests that name an
 * item or folder are routed by parsing the id into an ItemId: remote when it carries a mountpoint,
 * local when it does not, and the wrong-request factory when parsing throws
 * IllegalArgumentException. Moves also resolve the destination account through the mountpoint
 * resolver, using the mailbox of the context's account. Attachment downloads compare the account
 * id in the file reference with the context's account. All fields are set once, in the
 * constructor.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.exceptions.ActionException;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.SendResponseData;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.modules.mobile.v2.engine.actions.factories.HandleWrongRequestsActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.LocalActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.modules.mobile.v2.engine.actions.remote.RemoteActionFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.AttachmentFileReference;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

/**
 * Builds no action itself: every method picks a delegate factory and forwards the same arguments
 * to it, with one exception. A move passes the resolved destination account id instead of the
 * caller's.
 */
public class SmartActionFactory implements ActionFactory
{
  /**
   * Default target for requests not tied to a mountpoint, and for ids whose ItemId has no
   * mountpoint.
   */
  private final ActionFactory           mLocalActionFactory;
  /**
   * Target for ids that carry a mountpoint, for remote abort, and for attachments of another
   * account.
   */
  private final ActionFactory           mRemoteActionFactory;
  /**
   * Maps a destination folder id to the account that owns it; used only by createMoveItem.
   */
  private final MountpointResolver      mMountpointResolver;
  private final MailboxManager          mMailboxManager;
  private final Context                 mContext;
  /**
   * Receives requests whose ids fail to parse, null or empty fetch ids, and moves that hit an
   * IllegalArgumentException.
   */
  private       ActionFactory           mHandleWrongRequestsActionFactory;

  @Inject
  public SmartActionFactory(LocalActionFactory localActionFactory,
                            RemoteActionFactory remoteActionFactory,
                            MountpointResolver mountpointResolver, MailboxManager mailboxManager,
                            HandleWrongRequestsActionFactory handleWrongRequestsActionFactory,
                            @Assisted Context context)
  {
    mLocalActionFactory = localActionFactory;
    mRemoteActionFactory = remoteActionFactory;
    mMountpointResolver = mountpointResolver;
    mMailboxManager = mailboxManager;
    mHandleWrongRequestsActionFactory = handleWrongRequestsActionFactory;
    mContext = context;
  }

  /**
   * Like the other one-line methods here, this always uses the local factory, whatever the folder
   * or item ids in the arguments.
   */
  @Override
  public Action createCollectionsSync(String syncKey) throws ActionException
  {
    return mLocalActionFactory.createCollectionsSync(syncKey);
  }

  @Override
  public Action createSendMail(Optional<InputStream> mime, Optional<Boolean> saveInSent)
    throws ActionException
  {
    return mLocalActionFactory.createSendMail(mime, saveInSent);
  }

  @Override
  public Action createSmartForward(Optional<InputStream> mime,
                                   Optional<SourceData> sourceData,
                                   Optional<Boolean> saveInSent,
                                   Optional<Boolean> replaceMime) throws ActionException
  {
    return mLocalActionFactory.createSmartForward(mime, sourceData, saveInSent, replaceMime);
  }

  @Override
  public Action createSmartReply(Optional<InputStream> mime, Optional<SourceData> sourceData,
                                 Optional<Boolean> saveInSent, Optional<Boolean> replaceMime) throws ActionException
  {
    return mLocalActionFactory.createSmartReply(mime, sourceData, saveInSent, replaceMime);
  }

  @Override
  public Action createCollectionCreate(String syncKey, String parentId, Integer type,
                                       String displayName) throws ActionException
  {
    return mLocalActionFactory.createCollectionCreate(syncKey, parentId, type, displayName);
  }

  @Override
  public Action createResolveRecipients(List<String> to,
                                        Optional<ResolveRecipientsOptions> options)
    throws ActionException
  {
    return mLocalActionFactory.createResolveRecipients(to, options);
  }

  @Override
  public Action createFindAction(Optional<String> searchId, Optional<ExecuteSearch> executeSearch)
    throws ActionException
  {
    return mLocalActionFactory.createFindAction(searchId, executeSearch);
  }

  @Override
  public Action createCollectionUpdate(String syncKey, String serverId, String displayName,
                                       String parentId) throws ActionException
  {
    return mLocalActionFactory.createCollectionUpdate(syncKey, serverId, displayName, parentId);
  }

  @Override
  public Action createCollectionDelete(String syncKey, String serverId) throws ActionException
  {
    return mLocalActionFactory.createCollectionDelete(syncKey, serverId);
  }

  @Override
  public Action createSearch(SearchCommand searchCommand, String query) throws ActionException
  {
    return mLocalActionFactory.createSearch(searchCommand, query);
  }

  @Override
  public Action createMeetingResponse(int userResponse, Optional<String> collectionId,
                                      Optional<String> requestId, Optional<String> longId,
                                      Optional<Long> instanceId, Optional<SendResponseData> responseData)
    throws ActionException
  {
    // The collection id decides when it has a value; otherwise the long id is parsed. For example,
    // a collection id with a mountpoint sends the whole response to the remote factory.
    ActionFactory actionFactory =
      provideActionFactoryByItemId(
        collectionId.hasValue() ? collectionId.get() : longId.get());

    return actionFactory
      .createMeetingResponse(userResponse, collectionId, requestId, longId, instanceId,
        responseData);
  }

  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
    String folderId, String syncStateKey, long timeWindow,
    Optional<SupportedSync> supportedSync, WindowSizeCounter windowSizeCounter)
  {
    // Only the folder id decides the factory; the sync state key is forwarded unchanged and is not
    // parsed here.
    ActionFactory actionFactory =
      provideActionFactoryByItemId(folderId);

    return actionFactory
      .createCollectionSyncFactory(folderId, syncStateKey, timeWindow, supportedSync,
        windowSizeCounter);
  }


  @Override
  public Action createWatchCollectionsChangesForPing(long heartbeat, List<FolderInfo> folderInfoList)
    throws ActionException
  {
    return mLocalActionFactory.createWatchCollectionsChangesForPing(heartbeat, folderInfoList);
  }

  @Override
  public Action createWatchCollectionsChangesForSync(long heartbeat,
                                                     List<SyncCollection> collectionList,
                                                     Action simpleActionBackUp)
    throws ActionException
  {
    return mLocalActionFactory
      .createWatchCollectionsChangesForSync(heartbeat, collectionList, simpleActionBackUp);
  }

  @Override
  public Action createCollectionEstimate(String syncKey, String collectionId, long timeWindow)
  {
    // Routed by the collection id, so estimating a mounted folder goes to the remote factory.
    return provideActionFactoryByItemId(collectionId).createCollectionEstimate(syncKey, collectionId, timeWindow);
  }

  @Override
  public Action createWatchCollectionsAbort(List<SyncCollection> syncCollectionList)
  {
    return mLocalActionFactory.createWatchCollectionsAbort(syncCollectionList);
  }

  @Override
  public Action createWatchCollectionsRemoteAbort()
  {
    // Always remote, with no id to inspect.
    return mRemoteActionFactory.createWatchCollectionsRemoteAbort();
  }

  @Override
  public Action createMoveItem(String src, String dst, String dstAccountId,
                               boolean deletesAsMoves) throws ActionException
  {
    // The mailbox of the context's account is the base from which the destination mountpoint is
    // resolved.
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getAccount());
    try
    {
      // Resolves the destination first, so a move to an unknown mount point fails with
      // ActionException before the source is inspected.
      Account dstAccount = mMountpointResolver.resolve(mailbox, dst);

      if( dstAccount == null )
      {
        throw new ActionException(new RuntimeException("Cannot resolve mount point " + dst));
      }

      // The source id, not the destination, picks local or remote. The chosen factory gets the
      // resolved account's id, not the caller's dstAccountId.
      ItemId srcItemId = ItemId.fromString(src);
      if( srcItemId.hasMountpoint() )
      {
        return mRemoteActionFactory
          .createMoveItem(src, dst, dstAccount.getId(), deletesAsMoves);
      }
      else
      {
        return mLocalActionFactory
          .createMoveItem(src, dst, dstAccount.getId(), deletesAsMoves);
      }
    }
    catch( IllegalArgumentException e )
    {
      // The catch covers the whole try block, so an IllegalArgumentException from parsing the
      // source (or from resolving the destination) lands here. The original dstAccountId is
      // forwarded unchanged.
      return mHandleWrongRequestsActionFactory
        .createMoveItem(src, dst, dstAccountId, deletesAsMoves);
    }
  }

  @Override
  public Action createFetch(String serverId)
  {
    // A null or empty server id goes to the wrong-request factory without being parsed.
    if (serverId == null || serverId.isEmpty()) {
      return mHandleWrongRequestsActionFactory.createFetch(serverId);
    }
    return provideActionFactoryByItemId(serverId).createFetch(serverId);
  }

  @Override
  public Action createAttachmentFetch(String fileReference)
  {
    // The file reference carries the id of the item that owns the attachment, and that item id
    // picks the factory, as for a fetch.
    AttachmentFileReference attachmentFileReference =
      AttachmentFileReference.fromString(fileReference);
    return provideActionFactoryByItemId(attachmentFileReference.getItemId())
      .createAttachmentFetch(fileReference);
  }

  @Override
  public Action createGetAttachment(String attachmentName)
  {
    AttachmentFileReference attachmentFileReference =
      AttachmentFileReference.fromString(attachmentName);
    String accountId = attachmentFileReference.getAccountId();
    ActionFactory actionFactory;
    // Only an exact match with the context account's id stays local. Any other value, including
    // null, goes remote: for example, an id other than the context account's id routes to the
    // remote factory.
    if (mContext.getAccount().getId().equals(accountId)) {
      actionFactory = mLocalActionFactory;
    } else {
      actionFactory = mRemoteActionFactory;
    }
    return actionFactory.createGetAttachment(attachmentName);
  }

  @Override
  public Action createSettings(Optional<DeviceInformation> deviceInformation,
                               Optional<Boolean> getUserInformation,
                               Optional<Oof> oof, Optional<String> devicePassword)
  {
        // Settings, provisioning, wipe and device information requests belong to the device's own
        // account and always go local.
        return mLocalActionFactory.createSettings(deviceInformation, getUserInformation, oof, devicePassword);
    }

    @Override
  public Action createPoliciesConfirm(Optional<PolicyStatusRequest> policyStatus, String key)
  {
    return mLocalActionFactory.createPoliciesConfirm(policyStatus, key);
  }

    @Override
    public Action createPoliciesSync() {
        return mLocalActionFactory.createPoliciesSync();
  }

    @Override
    public Action createWipeRequest() {
        return mLocalActionFactory.createWipeRequest();
    }


    @Override
    public Action createAccountOnlyRemoteWipeRequest() {
        return mLocalActionFactory.createAccountOnlyRemoteWipeRequest();
    }

    @Override
    public Action createWipeAcknowledged(ProvisionCommand.WipeStatus status) {
        return mLocalActionFactory.createWipeAcknowledged(status);
    }

    @Override
    public Action createAccountOnlyRemoteWipeAcknowledged(ProvisionCommand.WipeStatus status) {
        return mLocalActionFactory.createAccountOnlyRemoteWipeAcknowledged(status);
    }

    @Override
  public Action createCheckFolderHierarchyAction(List<String> collectionIdList,
                                                 Action watchCollectionsChangesAction)
  {
    // The folder hierarchy check is built locally even when the listed collections include mounted
    // folders.
    return mLocalActionFactory.createCheckFolderHierarchyAction(collectionIdList, watchCollectionsChangesAction);
  }

  @Override
  public Action createFirstSyncAction()
  {
    return mLocalActionFactory.createFirstSyncAction();
  }

    /**
     * Emptying a folder goes local whatever the collection id; it is not parsed for a mountpoint.
     */
    @Override
    public Action createEmptyFolderContents(String collectionId, Optional< Boolean > deleteSubFolders )
    {
        return mLocalActionFactory.createEmptyFolderContents( collectionId, deleteSubFolders );
    }

  @Override
  public Action createUpdateDeviceInformation(DeviceInformation deviceInformation)
  {
    return mLocalActionFactory.createUpdateDeviceInformation(deviceInformation);
  }

  /**
   * Parses a sync state key and routes by the folder id inside it. A malformed key becomes an
   * ActionException whose cause is the InvalidSyncKeyError.
   */
  private ActionFactory provideActionFactoryBySyncStateKey(String syncStateKey)
    throws ActionException
  {
    SyncStateKey key;
    try
    {
      key = SyncStateKey.fromString(syncStateKey);
    }
    catch( InvalidSyncKeyError e )
    {
      // ActionException is built without a cause, so initCause attaches the original error to keep
      // its message and stack trace.
      ActionException ex = new ActionException();
      ex.initCause(e);
      throw ex;
    }
    return provideActionFactoryByItemId(key.getFolderId());
  }

  /**
   * A mountpoint means the item lives in another account's mailbox, so the remote factory handles
   * it; every other id is local.
   */
  private ActionFactory provideActionFactoryByItemId(ItemId itemId)
  {
    if( itemId.hasMountpoint() )
    {
      return mRemoteActionFactory;
    }
    else
    {
      return mLocalActionFactory;
    }
  }

  // Ids that cannot be parsed are handed to the wrong-request factory
  private ActionFactory provideActionFactoryByItemId(String id)
  {
    ItemId itemId;
    try
    {
      itemId = ItemId.fromString(id);
    }
    catch( IllegalArgumentException error )
    {
      return mHandleWrongRequestsActionFactory;
    }
    // A parsed id follows the same mountpoint rule as an ItemId passed in directly, so both
    // overloads always agree on local or remote.
    return provideActionFactoryByItemId(itemId);
  }
}
