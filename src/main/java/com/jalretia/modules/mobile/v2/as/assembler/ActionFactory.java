/*
 * Declares one creation method per supported client command, each building an Action that later
 * writes its response through an AsWriter and Encoder. Most methods take the parsed request
 * fields, with optional fields wrapped in the library Optional, and may throw ActionException
 * while building. Per-collection sync is set up differently: createCollectionSyncFactory yields a
 * container around a factory that makes the sync, fetch and change actions, not a single Action.
 * Implementations may return shared placeholder actions, as DummyActionFactory does for most
 * commands.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.jalretia.lib.Optional;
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
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.InputStream;
import java.util.List;

public interface ActionFactory {

  /**
   * The message body arrives as an optional stream and saveInSent is optional too, so
   * implementations must cope with either being absent.
   */
  Action createSendMail( Optional<InputStream> input, Optional<Boolean> saveInSent ) throws ActionException;

  /**
   * Forward and reply share one signature: the optional source of the original item plus optional
   * flags for saving in sent and replacing MIME content.
   */
  Action createSmartForward(
      Optional<InputStream> input, Optional<SourceData> source,
      Optional<Boolean> saveInSent, Optional<Boolean> replaceMime
  ) throws ActionException;

  Action createSmartReply(
      Optional<InputStream> input, Optional<SourceData> source,
      Optional<Boolean> saveInSent, Optional<Boolean> replaceMime
  ) throws ActionException;
  /**
   * Folder hierarchy sync, driven by the client's current sync key.
   */
  Action createCollectionsSync( String syncKey ) throws ActionException;

  /**
   * Folder create, delete and update each carry the hierarchy sync key along with the folder
   * details they change.
   */
  Action createCollectionCreate(
      String syncKey, String parentId, Integer type, String displayName
  ) throws ActionException;
  Action createCollectionDelete( String syncKey, String collectionId ) throws ActionException;
  Action createCollectionUpdate(
      String syncKey, String collectionId, String displayName, String parentId
  ) throws ActionException;

  Action createSearch( SearchCommand collection, String range ) throws ActionException;

  /**
   * userResponse is a plain int while every other argument is optional, so implementations must
   * handle any combination of missing identifiers.
   */
  Action createMeetingResponse(
      int userResponse,
      Optional<String> collectionId,
      Optional<String> requestId,
      Optional<String> longId,
      Optional<Long> instanceId,
      Optional<SendResponseData> responseData
  ) throws ActionException;

  /**
   * Returns no Action and declares no checked exception; the container it returns may hold a
   * per-collection factory or, as in DummyActionFactory, an InvalidSyncKeyEvent in place of one.
   */
  ActionFactoryWithSyncStateContainer createCollectionSyncFactory(
      String key,
      String collectionId,
      long requestWindowSize,
      Optional<SupportedSync> supportedFields,
      WindowSizeCounter origWindowSize
  );
  /**
   * Ping watches take folder infos, while the Sync variant below takes sync collections plus a
   * final changes action to pass along.
   */
  Action createWatchCollectionsChangesForPing(
      long heartbeatInterval, List<FolderInfo> collectionList
  ) throws ActionException;
  Action createWatchCollectionsChangesForSync(
      long heartbeatInterval, List<SyncCollection> collectionList, Action finalChangesAction
  ) throws ActionException;
  Action createCollectionEstimate( String syncKey, String collectionId, long window );
  /**
   * Local abort names the watched collections; the remote variant takes no arguments.
   */
  Action createWatchCollectionsAbort( List<SyncCollection> collectionList );
  Action createWatchCollectionsRemoteAbort();
  /**
   * The default throws UnsupportedOperationException, so an implementation that can receive
   * device-information updates must override it.
   */
  default Action createUpdateDeviceInformation( DeviceInformation aDeviceInformation )
  {
    throw new UnsupportedOperationException();
  }

  Action createMoveItem(
      String srcId, String dstFolderId, String dstAccountId, boolean deletesAsMoves
  ) throws ActionException;

  Action createFetch( String serverId );
  Action createAttachmentFetch( String fileReference );
  Action createGetAttachment( String attachmentName );
  Action createSettings(
      Optional<DeviceInformation> deviceInformation,
      Optional<Boolean> getUserInformation,
      Optional<Oof> oofData,
      Optional<String> devicePassword
  );
  /**
   * Provisioning and wipe builders; the acknowledgement variants carry the client's
   * ProvisionCommand.WipeStatus.
   */
  Action createPoliciesConfirm( Optional<PolicyStatusRequest> policyStatus, String policyKey );
  Action createPoliciesSync();
  Action createWipeRequest();
  Action createAccountOnlyRemoteWipeRequest();
  Action createWipeAcknowledged( ProvisionCommand.WipeStatus status );
  Action createAccountOnlyRemoteWipeAcknowledged( ProvisionCommand.WipeStatus status );
  /**
   * Receives the watch action it should lead into; DummyActionFactory returns that action
   * unchanged and ignores the folder list.
   */
  Action createCheckFolderHierarchyAction(
      List<String> supportedFolders, Action watchCollectionsChanges
  );
  Action createFirstSyncAction();
  Action createResolveRecipients(
      List<String> to, Optional<ResolveRecipientsOptions> options
  ) throws ActionException;

  Action createFindAction( Optional<String> requestIdString,
                           Optional<ExecuteSearch> executeSearch
  ) throws ActionException;
  Action createEmptyFolderContents( String collectionId,
                                   Optional<Boolean> deleteSubFolders );
}
