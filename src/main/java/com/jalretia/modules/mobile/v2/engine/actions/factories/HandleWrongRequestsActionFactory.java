/*
 * Implements the whole ActionFactory for requests whose item or folder id could not be read. The
 * six creators that answer each return a container holding one prebuilt error event, so executing
 * them only encodes that event, with no mailbox or sync state access. The remaining creators throw
 * UnsupportedOperationException as soon as they are called, before any action exists.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ActionFactory;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.modules.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsFetchResponseEvents;
import com.jalretia.modules.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.modules.mobile.v2.as.events.types.ItemEstimateStatus;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.as.exceptions.ActionException;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.SendResponseData;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.List;

/**
 * Answers the requests that name an item or folder whose id cannot be read: each with the error
 * status its command has for an unknown item. Only the item-bound requests are routed here; the
 * others never are and throw.
 */
public class HandleWrongRequestsActionFactory implements ActionFactory
{
  /**
   * Status values written as plain ints into the move response and the meeting response, rather
   * than taken from a status enum like the other answers here.
   */
  private static final int STATUS_INVALID_SOURCE          = 1;
  private static final int STATUS_INVALID_MEETING_REQUEST = 2;

  @Override
  public Action createSendMail(Optional<InputStream> input, Optional<Boolean> saveInSent) throws ActionException
  {
    // UnsupportedOperationException is unchecked, so it goes past the declared ActionException
    // straight to whoever called the factory, and no event is produced.
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartForward(Optional<InputStream> input, Optional<SourceData> source, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSmartReply(Optional<InputStream> input, Optional<SourceData> source, Optional<Boolean> saveInSent, Optional<Boolean> replaceMime) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionsSync(String syncKey) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionCreate(String syncKey, String parentId, Integer type, String displayName) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionDelete(String syncKey, String collectionId) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionUpdate(String syncKey, String collectionId, String displayName, String parentId) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSearch(SearchCommand collection, String range) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createMeetingResponse(int userResponse, Optional<String> collectionId, Optional<String> requestId, Optional<String> longId, Optional<Long> instanceId, Optional<SendResponseData> responseData) throws ActionException
  {
    // The response echoes the request id when present, else the long id, else an empty string: no
    // request id with a long id of abc gives abc. No meeting is looked up or answered.
    return new ActionContainer(new ResultMeetingResponseEvent(requestId.hasValue() ? requestId.getValue() : longId.optValue(""), STATUS_INVALID_MEETING_REQUEST, Optional.<String>empty()));
  }

  @Override
  public ActionFactoryWithSyncStateContainer createCollectionSyncFactory(String collectionId, String syncKey, long requestWindowSize, Optional<SupportedSync> supportedFields, WindowSizeCounter origWindowSize)
  {
    // The collection's answer is an InvalidSyncKeyEvent for the id as sent; the sync key, window
    // sizes and supported fields are never read.
    return new ActionFactoryWithSyncStateContainer(new InvalidSyncKeyEvent(collectionId));
  }

  @Override
  public Action createWatchCollectionsChangesForPing(long heartbeatInterval, List<FolderInfo> collectionList) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWatchCollectionsChangesForSync(long heartbeatInterval, List<SyncCollection> collectionList, Action finalChangesAction) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCollectionEstimate(String syncKey, String collectionId, long window)
  {
    // An estimate for an unreadable collection reports NoCollection with the id as sent; the sync
    // key and window are ignored.
    return new ActionContainer(new CollectionEstimateEvent(ItemEstimateStatus.NoCollection, collectionId));
  }

  @Override
  public Action createWatchCollectionsAbort(List<SyncCollection> collectionList)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWatchCollectionsRemoteAbort()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createMoveItem(String srcId, String dstFolderId, String dstAccountId, boolean deletesAsMoves) throws ActionException
  {
    // Only the source id is echoed, with no new id; the destination folder, the destination
    // account and the deletes-as-moves flag play no part.
    return new ActionContainer(new ItemMovedEvent(srcId, STATUS_INVALID_SOURCE, Optional.<String>empty()));
  }

  @Override
  public Action createFetch(String serverId)
  {
    // serverId is already a String; String.valueOf only turns a null id into the text null instead
    // of passing null on.
    return new ActionContainer(new ItemOperationsFetchResponseEvents(new ItemOperationFetchEventData(ItemOperationsResponseStatus.NotFound, String.valueOf(serverId))));
  }

  @Override
  public Action createAttachmentFetch(String fileReference)
  {
    // Gives the same answer that FetchAttachmentAction gives for a reference it cannot resolve:
    // InvalidAttachmentsId with no content type and no bytes.
    return new ActionContainer(new ItemOperationMailAttachmentFetchResponse(fileReference, ItemOperationsResponseStatus.InvalidAttachmentsId, Optional.<String>empty(), Optional.<byte[]>empty()));
  }

  @Override
  public Action createGetAttachment(String attachmentName)
  {
    // Fetching an attachment by name, unlike fetching by file reference, is refused here.
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createSettings(Optional<DeviceInformation> deviceInformation, Optional<Boolean> getUserInformation, Optional<Oof> oofData, Optional<String> devicePassword)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createPoliciesConfirm(Optional<PolicyStatusRequest> policyStatus, String policyKey)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createPoliciesSync()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWipeRequest()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createAccountOnlyRemoteWipeRequest()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createWipeAcknowledged(ProvisionCommand.WipeStatus status)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createAccountOnlyRemoteWipeAcknowledged(ProvisionCommand.WipeStatus status)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createCheckFolderHierarchyAction(List<String> supportedFolders, Action watchCollectionsChanges)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createFirstSyncAction()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createResolveRecipients(List<String> to, Optional<ResolveRecipientsOptions> options) throws ActionException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createFindAction(Optional<String> requestIdString, Optional<ExecuteSearch> executeSearch) throws ActionException
  {
    // Find is refused as well, even though its request can name a collection.
    throw new UnsupportedOperationException();
  }

  @Override
  public Action createEmptyFolderContents(String collectionId, Optional<Boolean> deleteSubFolders)
  {
    // Like every throwing creator here, this produces no error event, so a request sent to this
    // factory gets an exception instead of an answer.
    throw new UnsupportedOperationException();
  }

}
