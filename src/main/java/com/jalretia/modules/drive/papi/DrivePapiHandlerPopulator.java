/*
 * Maps the drive module's request names to their handlers in a PAPI handler map, with every
 * handler injected through the constructor. Operation objects are put through
 * mDriveHandlerHelperFactory.create before registration, while handler classes such as the import
 * and index handlers are put as they are. An inline "remoteDriveAccessor" handler forwards a
 * request to another entry of the same map. The common handlers for the drive module are added
 * last. Fields are set once in the constructor and read only by populate.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.operations.DriveCopyOperation;
import com.jalretia.modules.drive.operations.DriveCreateFolderOperation;
import com.jalretia.modules.drive.operations.DriveGetACLOperation;
import com.jalretia.modules.drive.operations.DriveGetLinkOperation;
import com.jalretia.modules.drive.operations.DriveInfoOperation;
import com.jalretia.modules.drive.operations.DriveListOperation;
import com.jalretia.modules.drive.operations.DriveListVersionsOperation;
import com.jalretia.modules.drive.operations.DriveMarkForDeletionOperation;
import com.jalretia.modules.drive.operations.DriveMoveOperation;
import com.jalretia.modules.drive.operations.DriveRemoveLinkOperation;
import com.jalretia.modules.drive.operations.DriveRemoveShareOperation;
import com.jalretia.modules.drive.operations.DriveSearchOperation;
import com.jalretia.modules.drive.operations.DriveStarOperation;
import com.jalretia.modules.drive.operations.DriveUnMarkForDeletionOperation;
import com.jalretia.modules.drive.operations.DriveUpdateInfoOperation;
import com.jalretia.modules.drive.operations.DriveUpsertLinkOperation;
import com.jalretia.modules.drive.operations.DriveUpsertShareOperation;
import com.jalretia.modules.drive.server.DriveSessionManager;
import com.jalretia.modules.drive.services.DriveModuleSwitches;

import org.openzal.zal.Provisioning;

public class DrivePapiHandlerPopulator implements PapiHandlerPopulator
{

  /**
   * Builds the common handler set for the drive module, which is added at the end of populate.
   */
  private final CommonPapiHandlerPopulatorFactory       mCommonPapiHandlerPopulatorFactory;
  /**
   * Handed to every context built by the forwarding handler, instead of taking one from the
   * incoming request.
   */
  private final Provisioning                            mProvisioning;
  /**
   * Used only to build the common handlers.
   */
  private final DriveModuleSwitches                     mModuleSwitches;
  /**
   * Registered directly as a handler under "remoteDriveNotifier".
   */
  private final DriveSessionManager                     mDriveSessionManager;
  private final DriveListOperation                      mListHandler;
  private final DriveCreateFolderOperation              mCreateFolderHandler;
  private final DriveImportHandler                      mDriveImportHandler;
  private final DriveDeleteBriefcaseHandler             mDriveDeleteBriefcaseHandler;
  private final DriveCopyOperation                      mCopyHandler;
  private final DriveMoveOperation                      mMoveHandler;
  private final DriveResetHandler                       mDriveResetHandler;
  private final DriveIndexHandler                       mDriveIndexHandler;
  private final DriveSearchOperation                    mDriveSearchHandler;
  private final DriveDeleteHandler                      mDriveDeleteHandler;
  private final DriveMarkForDeletionOperation           mDriveMarkForDeletionHandler;
  private final DriveUnMarkForDeletionOperation         mDriveUnmarkForDeletionHandler;
  private final DriveUploadHandler                      mDriveUploadHandler;
  private final DriveDownloadHandler                    mDriveDownloadHandler;
  private final DoDeployDriveZimletHandler              mDoDeployDriveZimletHandler;
  private final DriveGetACLOperation mDriveGetACLHandler;
  private final DriveUpsertShareOperation mDriveUpsertShareHandler;
  private final DriveInfoOperation mDriveInfoHandler;
  private final DriveRemoveShareOperation mDriveRemoveShareHandler;
  private final DriveUpsertLinkOperation mDriveUpsertLinkOperation;
  private final DriveGetLinkOperation mDriveGetLinkOperation;
  private final DriveRemoveLinkOperation mDriveRemoveLinkOperation;
  private final DriveUpdateInfoOperation mDriveUpdateInfoHandler;
  private final DriveStarOperation                      mDriveStarHandler;
  private final DriveListVersionsOperation mDriveListVersionsOperation;
  private final DriveGetAllSharesHandler                 mDriveGetAllSharesHandler;
  /**
   * Wraps an operation object into a handler that can be put in the map. Every operation
   * registered below goes through it.
   */
  private final DriveHandlerHelperFactory mDriveHandlerHelperFactory;
  private final DriveCleanupHandler                     mDriveCleanupHandler;
  private final DumpDriveSessionsHandler                mDumpDriveSessionsHandler;
  private final DriveQuotaHandler                       mDriveQuotaHandler;

  /**
   * Guice supplies every dependency. The parameter order does not match the field order, so match
   * by name when editing. A new request name needs a field, a parameter, an assignment and a put
   * in populate.
   */
  @Inject
  public DrivePapiHandlerPopulator(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      Provisioning provisioning,
      DriveModuleSwitches moduleSwitches,
      DriveSessionManager driveSessionManager,
      DriveListOperation listHandler,
      DriveCreateFolderOperation createFolderHandler,
      DriveImportHandler driveImportHandler,
      DriveDeleteBriefcaseHandler driveDeleteBriefcaseHandler,
      DriveCopyOperation copyHandler,
      DriveIndexHandler driveIndexHandler,
      DriveSearchOperation driveSearchHandler,
      DriveMoveOperation moveHandler,
      DriveResetHandler driveResetHandler,
      DriveDeleteHandler driveDeleteHandler,
      DriveMarkForDeletionOperation driveMarkForDeletionHandler,
      DriveUnMarkForDeletionOperation driveUnmarkForDeletionHandler,
      DriveUploadHandler driveUploadHandler,
      DriveDownloadHandler driveDownloadHandler,
      DoDeployDriveZimletHandler doDeployDriveZimletHandler,
      DriveGetACLOperation driveGetACLHandler,
      DriveUpsertShareOperation driveUpsertShareHandler,
      DriveRemoveShareOperation driveRemoveShareHandler,
      DriveInfoOperation driveInfoHandler,
      DriveGetLinkOperation driveGetLinkOperation,
      DriveUpsertLinkOperation driveUpsertLinkOperation,
      DriveRemoveLinkOperation driveRemoveLinkOperation,
      DriveUpdateInfoOperation driveUpdateInfoHandler,
      DriveStarOperation driveStarHandler,
      DriveListVersionsOperation driveListVersionsOperation,
      DriveHandlerHelperFactory driveHandlerHelperFactory,
      DriveGetAllSharesHandler driveGetAllSharesHandler,
      DriveCleanupHandler driveCleanupHandler,
      DumpDriveSessionsHandler dumpDriveSessionsHandler,
      DriveQuotaHandler driveQuotaHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mProvisioning = provisioning;
    mModuleSwitches = moduleSwitches;
    mDriveSessionManager = driveSessionManager;
    mListHandler = listHandler;
    mCreateFolderHandler = createFolderHandler;
    mDriveImportHandler = driveImportHandler;
    mDriveDeleteBriefcaseHandler = driveDeleteBriefcaseHandler;
    mCopyHandler = copyHandler;
    mDriveIndexHandler = driveIndexHandler;
    mDriveSearchHandler = driveSearchHandler;
    mMoveHandler = moveHandler;
    mDriveResetHandler = driveResetHandler;
    mDriveDeleteHandler = driveDeleteHandler;
    mDriveMarkForDeletionHandler = driveMarkForDeletionHandler;
    mDriveUnmarkForDeletionHandler = driveUnmarkForDeletionHandler;
    mDriveUploadHandler = driveUploadHandler;
    mDriveDownloadHandler = driveDownloadHandler;
    mDoDeployDriveZimletHandler = doDeployDriveZimletHandler;
    mDriveGetACLHandler = driveGetACLHandler;
    mDriveUpsertShareHandler = driveUpsertShareHandler;
    mDriveRemoveShareHandler = driveRemoveShareHandler;
    mDriveInfoHandler = driveInfoHandler;
    mDriveGetLinkOperation = driveGetLinkOperation;
    mDriveUpsertLinkOperation = driveUpsertLinkOperation;
    mDriveRemoveLinkOperation = driveRemoveLinkOperation;
    mDriveUpdateInfoHandler = driveUpdateInfoHandler;
    mDriveStarHandler = driveStarHandler;
    mDriveListVersionsOperation = driveListVersionsOperation;
    mDriveGetAllSharesHandler = driveGetAllSharesHandler;
    mDriveHandlerHelperFactory = driveHandlerHelperFactory;
    mDriveCleanupHandler = driveCleanupHandler;
    mDumpDriveSessionsHandler = dumpDriveSessionsHandler;
    mDriveQuotaHandler = driveQuotaHandler;
  }

  /**
   * Keys are the request names callers send. Entries built from operations get a new wrapper from
   * create each time populate runs.
   */
  @Override
  public void populate( PapiHandlerProviderMap papiHandlerProviderMap )
  {
    // Registered as the injected handler, with no helper wrapping.
    papiHandlerProviderMap.put( "doDeployDriveZimlet", mDoDeployDriveZimletHandler );

    // Re-dispatches the request to the handler named by "remote_action"
    papiHandlerProviderMap.put( "remoteDriveAccessor", new ZEPAPIHandler()
    {
      // Forwards to the handler named by "remote_action". The new context takes that action as its
      // name and keeps the original parameters, content, auth and admin flags and the
      // authenticated account. The target handler therefore gets the same request as if it had
      // been called directly under that name.
      @Override
      public ZEPAPIResponse handle( ZEPAPIContext context )
          throws ZxError, JSONException
      {
        String action = context.getParameter( "remote_action" );
        ZEPAPIContext localContext = new ZEPAPIContext(
            context.getOrigin(),
            context.getModuleName(),
            action,
            context.getOriginalParameters(),
            context.getContent(),
            context.isAuth(),
            context.isAdmin(),
            context.isDelagatedAdmin(),
            context.getAuthAccount(),
            DrivePapiHandlerPopulator.this.mProvisioning
        );
        // The lookup happens at call time on the same map. It can therefore reach any entry,
        // including the ones registered after this one and the common handlers added at the end.
        ZEPAPIHandler handler = papiHandlerProviderMap.getHandler( action );
        // The target handler's response, or its exception, goes back to the caller unchanged.
        return handler.handle( localContext );
      }
    } );

    // The session manager itself answers requests under this key.
    papiHandlerProviderMap.put( "remoteDriveNotifier", mDriveSessionManager );
    // Operation-backed requests such as list and create-folder are registered through the helper
    // wrapper.
    papiHandlerProviderMap.put( "ListRequest", mDriveHandlerHelperFactory.create( mListHandler ) );
    papiHandlerProviderMap.put( "CreateFolderRequest", mDriveHandlerHelperFactory.create( mCreateFolderHandler ) );
    // Registered directly. Its handle queues an import operation and returns at once.
    papiHandlerProviderMap.put( "ImportRequest", mDriveImportHandler );
    papiHandlerProviderMap.put( "DeleteBriefcaseRequest", mDriveDeleteBriefcaseHandler );
    papiHandlerProviderMap.put( "CopyNodeRequest", mDriveHandlerHelperFactory.create( mCopyHandler ) );
    papiHandlerProviderMap.put( "MoveNodeRequest", mDriveHandlerHelperFactory.create( mMoveHandler ) );
    // Delete and delete-briefcase use their own handler classes rather than wrapped operations.
    papiHandlerProviderMap.put( "DeleteRequest", mDriveDeleteHandler );
    papiHandlerProviderMap.put( "MarkForDeletionRequest", mDriveHandlerHelperFactory.create( mDriveMarkForDeletionHandler ) );
    papiHandlerProviderMap.put( "UnMarkForDeletionRequest", mDriveHandlerHelperFactory.create( mDriveUnmarkForDeletionHandler ) );
    // Upload and download are handler classes registered as they are, under lowercase keys.
    papiHandlerProviderMap.put( "upload", mDriveUploadHandler );
    papiHandlerProviderMap.put( "download", mDriveDownloadHandler );
    papiHandlerProviderMap.put( "GetACLRequest", mDriveHandlerHelperFactory.create( mDriveGetACLHandler ) );
    papiHandlerProviderMap.put( "UpsertShareRequest", mDriveHandlerHelperFactory.create( mDriveUpsertShareHandler ) );
    papiHandlerProviderMap.put( "RemoveShareRequest", mDriveHandlerHelperFactory.create( mDriveRemoveShareHandler ) );
    papiHandlerProviderMap.put( "UpsertLinkRequest", mDriveHandlerHelperFactory.create( mDriveUpsertLinkOperation ) );
    papiHandlerProviderMap.put( "GetLinkRequest", mDriveHandlerHelperFactory.create( mDriveGetLinkOperation ) );
    papiHandlerProviderMap.put( "RemoveLinkRequest", mDriveHandlerHelperFactory.create( mDriveRemoveLinkOperation ) );
    // Info and node-info updates are wrapped operations like the share and link requests above.
    papiHandlerProviderMap.put( "InfoRequest", mDriveHandlerHelperFactory.create( mDriveInfoHandler ) );
    papiHandlerProviderMap.put( "UpdateNodeInfoRequest", mDriveHandlerHelperFactory.create( mDriveUpdateInfoHandler ) );
    // Reset and index are handler classes put directly. The index handler walks the node tree when
    // called.
    papiHandlerProviderMap.put( "ResetRequest", mDriveResetHandler );
    papiHandlerProviderMap.put( "IndexRequest", mDriveIndexHandler );
    papiHandlerProviderMap.put( "SearchRequest", mDriveHandlerHelperFactory.create( mDriveSearchHandler ) );
    papiHandlerProviderMap.put( "StarRequest", mDriveHandlerHelperFactory.create( mDriveStarHandler ) );
    papiHandlerProviderMap.put( "ListVersionsRequest", mDriveHandlerHelperFactory.create( mDriveListVersionsOperation ) );
    // All-shares uses its own handler class rather than a wrapped operation.
    papiHandlerProviderMap.put( "GetAllShareRequest", mDriveGetAllSharesHandler );
    // The maintenance keys for cleanup, session dump and quota map directly to their handler
    // classes.
    papiHandlerProviderMap.put( "cleanup", mDriveCleanupHandler );
    papiHandlerProviderMap.put( "dumpSessions", mDumpDriveSessionsHandler );
    papiHandlerProviderMap.put( "getQuota", mDriveQuotaHandler );

    // The common handlers for the drive module, built with its switches, are added after every
    // drive-specific entry.
    papiHandlerProviderMap.populate( mCommonPapiHandlerPopulatorFactory.create( ModuleName.DRIVE, mModuleSwitches ) );
  }
}
