/*
 * Receives every powerstore PAPI handler through Guice constructor injection and, in populate,
 * maps action names to them in a PapiHandlerProviderMap. The common handlers that
 * CommonPapiHandlerPopulatorFactory builds for POWERSTORE, with the module switches, are added
 * before the module's own handlers. Some action names come from a NAME or sNAME constant on the
 * handler class; others are written here as literal strings. Renaming an action therefore means
 * changing whichever of the two holds it, and the client must send the same text.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.powerstore.services.PowerstoreModuleSwitches;

/**
 * Registers the powerstore module's PAPI handlers, each under the action its command sends.
 */
public class PowerstorePapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Used only inside populate, together with the module switches, to build the common handler
   * populator for POWERSTORE.
   */
  private final CommonPapiHandlerPopulatorFactory      mCommonPapiHandlerPopulatorFactory;
  /**
   * Not read by this class itself; it is passed on to the factory for the common handlers.
   */
  private final PowerstoreModuleSwitches               mModuleSwitches;
  /**
   * The volume create, update and delete handlers are registered under literal names, not class
   * constants.
   */
  private final DoCreateVolumeHandler                  mDoCreateVolumeHandler;
  private final DoUpdateVolumeHandler                  mDoUpdateVolumeHandler;
  private final DoDeleteVolumeHandler                  mDoDeleteVolumeHandler;
  /**
   * These two handlers only read volumes, and both use their class's NAME constant as the action.
   */
  private final GetAllVolumesHandler                   mGetAllVolumesHandler;
  private final GetVolumeStatsHandler                  mGetVolumeStatsHandler;
  /**
   * The three HSM policy handlers act on the local server's policy list, and each is registered
   * under its own class's NAME.
   */
  private final GetHSMPolicyHandler                    mGetHSMPolicyHandler;
  private final SetHSMPolicyHandler                    mSetHSMPolicyHandler;
  private final RemoveHSMPolicyHandler                 mRemoveHSMPolicyHandler;
  /**
   * Blob moving, per-volume moving and deduplication, all registered under literal action names.
   */
  private final DoMoveBlobsHandler                     mDoMoveBlobsHandler;
  private final DoMoveVolumeBlobsHandler               mDoMoveVolumeBlobsHandler;
  private final DoDeduplicateHandler                   mDoDeduplicateHandler;
  /**
   * Registered under the action doCheckBlobs, which does not follow the class name, so searching
   * by class name will not find the action string.
   */
  private final DoCheckStoresBlob                      mDoCheckStoresBlob;
  /**
   * The mailbox move handler uses a literal name, while the two mailbox listings that follow use
   * their NAME constants.
   */
  private final DoMailboxMoveHandler                   mDoMailboxMoveHandler;
  private final GetMovedMailboxesHandler               mGetMovedMailboxesHandler;
  private final GetNonLocalMailboxesHandler            mGetNonLocalMailboxesHandler;
  private final DoPurgeMailboxesHandler                mDoPurgeMailboxesHandler;
  /**
   * Registered as doDeleteDrivePreviews, so the action carries a "do" prefix that the class name
   * lacks.
   */
  private final DeleteDrivePreviewsHandler             mDeleteDrivePreviewsHandler;
  private final DoRemoveOrphanedBlobsHandler           mDoRemoveOrphanedBlobsHandler;
  private final RunBulkDeleteHandler                   mRunBulkDeleteHandler;
  /**
   * The S3 store handlers: adding a store uses a literal name, while the storage check and the
   * connection test use their class constants.
   */
  private final AddS3StoreHandler                      mAddS3StoreHandler;
  private final CheckRemoteStorage                     mCheckRemoteStorage;
  private final DoToggleHSMOnNEHandler                 mDoToggleHSMOnNEHandler;
  /**
   * The three content extraction endpoint handlers share one scope rule: the global flag, then a
   * named server, then the local server.
   */
  private final AddContentExtractionEndpointHandler    mAddContentExtractionEndpointHandler;
  private final ListContentExtractionEndpointsHandler  mListContentExtractionEndpointsHandler;
  private final RemoveContentExtractionEndpointHandler mRemoveContentExtractionEndpointHandler;
  private final TestS3ConnectionHandler                mTestS3ConnectionHandler;

  /**
   * The constructor only stores the handlers; nothing is registered until populate is called.
   */
  @Inject
  public PowerstorePapiHandlerPopulator(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    PowerstoreModuleSwitches moduleSwitches,
    DoCreateVolumeHandler doCreateVolumeHandler,
    DoUpdateVolumeHandler doUpdateVolumeHandler,
    DoDeleteVolumeHandler doDeleteVolumeHandler,
    GetAllVolumesHandler getAllVolumesHandler,
    GetVolumeStatsHandler getVolumeStatsHandler,
    GetHSMPolicyHandler getHSMPolicyHandler,
    SetHSMPolicyHandler setHSMPolicyHandler,
    RemoveHSMPolicyHandler removeHSMPolicyHandler,
    DoMoveBlobsHandler doMoveBlobsHandler,
    DoMoveVolumeBlobsHandler doMoveVolumeBlobsHandler,
    DoDeduplicateHandler doDeduplicateHandler,
    DoCheckStoresBlob doCheckStoresBlob,
    DoMailboxMoveHandler doMailboxMoveHandler,
    GetMovedMailboxesHandler getMovedMailboxesHandler,
    GetNonLocalMailboxesHandler getNonLocalMailboxesHandler,
    DoPurgeMailboxesHandler doPurgeMailboxesHandler,
    DeleteDrivePreviewsHandler deleteDrivePreviewsHandler,
    DoRemoveOrphanedBlobsHandler doRemoveOrphanedBlobsHandler,
    RunBulkDeleteHandler runBulkDeleteHandler,
    AddS3StoreHandler addS3StoreHandler,
    CheckRemoteStorage checkRemoteStorage,
    DoToggleHSMOnNEHandler doToggleHSMOnNEHandler,
    AddContentExtractionEndpointHandler addContentExtractionEndpointHandler,
    ListContentExtractionEndpointsHandler listContentExtractionEndpointsHandler,
    RemoveContentExtractionEndpointHandler removeContentExtractionEndpointHandler,
    TestS3ConnectionHandler testS3ConnectionHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = moduleSwitches;
    mDoCreateVolumeHandler = doCreateVolumeHandler;
    mDoUpdateVolumeHandler = doUpdateVolumeHandler;
    mDoDeleteVolumeHandler = doDeleteVolumeHandler;
    mGetAllVolumesHandler = getAllVolumesHandler;
    mGetVolumeStatsHandler = getVolumeStatsHandler;
    mGetHSMPolicyHandler = getHSMPolicyHandler;
    mSetHSMPolicyHandler = setHSMPolicyHandler;
    mRemoveHSMPolicyHandler = removeHSMPolicyHandler;
    mDoMoveBlobsHandler = doMoveBlobsHandler;
    mDoMoveVolumeBlobsHandler = doMoveVolumeBlobsHandler;
    mDoDeduplicateHandler = doDeduplicateHandler;
    mDoCheckStoresBlob = doCheckStoresBlob;
    mDoMailboxMoveHandler = doMailboxMoveHandler;
    mGetMovedMailboxesHandler = getMovedMailboxesHandler;
    mGetNonLocalMailboxesHandler = getNonLocalMailboxesHandler;
    mDoPurgeMailboxesHandler = doPurgeMailboxesHandler;
    mDeleteDrivePreviewsHandler = deleteDrivePreviewsHandler;
    mDoRemoveOrphanedBlobsHandler = doRemoveOrphanedBlobsHandler;
    mRunBulkDeleteHandler = runBulkDeleteHandler;
    mAddS3StoreHandler = addS3StoreHandler;
    mCheckRemoteStorage = checkRemoteStorage;
    mDoToggleHSMOnNEHandler = doToggleHSMOnNEHandler;
    mAddContentExtractionEndpointHandler = addContentExtractionEndpointHandler;
    mListContentExtractionEndpointsHandler = listContentExtractionEndpointsHandler;
    mRemoveContentExtractionEndpointHandler = removeContentExtractionEndpointHandler;
    mTestS3ConnectionHandler = testS3ConnectionHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common module handlers come first; the names below are the actions the powerstore
    // commands send.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.POWERSTORE, mModuleSwitches));
    // These literal strings are the action names clients send; a change here must be matched on
    // the calling side, or the action finds no handler.
    papiHandlerProviderMap.put("doCreateVolume", mDoCreateVolumeHandler);
    papiHandlerProviderMap.put("doUpdateVolume", mDoUpdateVolumeHandler);
    papiHandlerProviderMap.put("doDeleteVolume", mDoDeleteVolumeHandler);
    papiHandlerProviderMap.put(GetAllVolumesHandler.NAME, mGetAllVolumesHandler);
    papiHandlerProviderMap.put(GetVolumeStatsHandler.NAME, mGetVolumeStatsHandler);
    papiHandlerProviderMap.put(GetHSMPolicyHandler.NAME, mGetHSMPolicyHandler);
    papiHandlerProviderMap.put(SetHSMPolicyHandler.NAME, mSetHSMPolicyHandler);
    papiHandlerProviderMap.put(RemoveHSMPolicyHandler.NAME, mRemoveHSMPolicyHandler);
    papiHandlerProviderMap.put("doMoveBlobs", mDoMoveBlobsHandler);
    papiHandlerProviderMap.put("doMoveVolumeBlobs", mDoMoveVolumeBlobsHandler);
    papiHandlerProviderMap.put("doDeduplicate", mDoDeduplicateHandler);
    // The action is doCheckBlobs, not a name taken from DoCheckStoresBlob.
    papiHandlerProviderMap.put("doCheckBlobs", mDoCheckStoresBlob);
    papiHandlerProviderMap.put("doMailboxMove", mDoMailboxMoveHandler);
    papiHandlerProviderMap.put(GetMovedMailboxesHandler.NAME, mGetMovedMailboxesHandler);
    papiHandlerProviderMap.put(GetNonLocalMailboxesHandler.NAME, mGetNonLocalMailboxesHandler);
    papiHandlerProviderMap.put("doPurgeMailboxes", mDoPurgeMailboxesHandler);
    papiHandlerProviderMap.put("doDeleteDrivePreviews", mDeleteDrivePreviewsHandler);
    papiHandlerProviderMap.put("doRemoveOrphanedBlobs", mDoRemoveOrphanedBlobsHandler);
    papiHandlerProviderMap.put(RunBulkDeleteHandler.NAME, mRunBulkDeleteHandler);
    papiHandlerProviderMap.put("addS3Store", mAddS3StoreHandler);
    // This handler's constant is named sNAME, unlike the NAME the other handler classes use.
    papiHandlerProviderMap.put(CheckRemoteStorage.sNAME, mCheckRemoteStorage);
    papiHandlerProviderMap.put("doToggleHSMOnNE", mDoToggleHSMOnNEHandler);
    papiHandlerProviderMap.put(AddContentExtractionEndpointHandler.NAME, mAddContentExtractionEndpointHandler);
    papiHandlerProviderMap.put(ListContentExtractionEndpointsHandler.NAME, mListContentExtractionEndpointsHandler);
    papiHandlerProviderMap.put(RemoveContentExtractionEndpointHandler.NAME, mRemoveContentExtractionEndpointHandler);
    // TestS3ConnectionHandler is the last one registered, and its action comes from its NAME
    // constant.
    papiHandlerProviderMap.put(TestS3ConnectionHandler.NAME, mTestS3ConnectionHandler);
  }
}
