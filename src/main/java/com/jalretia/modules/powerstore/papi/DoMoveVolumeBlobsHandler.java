/*
 * Accepts a request to move the contents of one named volume into another and queues the move as a
 * background operation. It rejects identical names (ignoring case), unknown volumes and an invalid
 * optional HSMPolicy. It then chooses the operation by volume type: index to index builds
 * ZEMoveVolumeIndexOperation, any pair without an index volume builds ZEMoveVolumeBlobsOperation,
 * and a pair mixing index and non-index types is refused. Before a blob move, Drive previews on
 * the source can be deleted synchronously within the request. The chosen operation gets the
 * request parameters recorded for its log, is wrapped and queued, and the response returns the
 * identifiers needed to follow it.
 */
package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.drive.services.DrivePreviewService;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.modules.powerstore.operations.DeleteDrivePreviewsOperation;
import com.jalretia.modules.powerstore.operations.ZEHSMOperation;
import com.jalretia.modules.powerstore.operations.ZEMoveVolumeBlobsOperation;
import com.jalretia.modules.powerstore.operations.ZEMoveVolumeIndexOperation;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;

public class DoMoveVolumeBlobsHandler extends ZEPAPIHandler
{
  /**
   * Used only to name the volume types in the mismatch error. A type not in the map is looked up
   * as null and prints as "null" through String.format.
   */
  private static final HashMap<Short, String> sVolumeTypeMap;
  static {
    sVolumeTypeMap = new HashMap<>();
    sVolumeTypeMap.put((short) 1, "Primary");
    sVolumeTypeMap.put((short) 2, "Secondary");
    sVolumeTypeMap.put((short) 10, "Index");
  }

  private final ActivityManager                   mActivityManager;
  private final Provisioning                      mProvisioning;
  private final MailboxManager                    mMailboxManager;
  private final BlobMoverExceptionReceiverFactory mExceptionReceiverFactory;
  private final ConfigAccessor                    mConfigAccessor;
  private final OperationManager                  mOperationManager;
  private final VolumeManager                     mVolumeManager;
  private final StoreAccessorProvider             mStoreAccessorProvider;
  private final GzipStreamWrapper                 mGzipStreamWrapper;
  private final PackageVendor                     mPackageVendor;
  private final DriveBlobsMoverFactory            mDriveBlobsMoverFactory;
  private final ServerConfig                      mServerConfig;
  private final BackupRealTime                    mBackupRealTime;
  private final HSMPolicyHandler                  mHsmPolicyHandler;
  private final DatabaseAccessor                  mDatabaseAccessor;
  private final ZimbraConnectionProvider          mZimbraConnectionProvider;
  private final ZENotifier                        mZenotifier;
  private final DrivePreviewAccessor              mDrivePreviewAccessor;
  private final DriveStoreProvider                mDriveStoreProvider;
  private final DrivePreviewService               mDrivePreviewService;
  private final DriveIndexService                 mDriveIndexService;
  private final ReplicaDataAccessor replicaDataAccessor;

  @Inject
  public DoMoveVolumeBlobsHandler(
    ActivityManager activityManager,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    VolumeManager volumeManager,
    StoreAccessorProvider storeAccessorProvider,
    GzipStreamWrapper gzipStreamWrapper,
    PackageVendor packageVendor,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    ConfigProvider configProvider,
    BackupRealTime backupRealTime,
    HSMPolicyHandler hsmPolicyHandler,
    DatabaseAccessor databaseAccessor,
    ZimbraConnectionProvider zimbraConnectionProvider,
    ZENotifier zenotifier,
    DrivePreviewAccessor drivePreviewAccessor,
    DriveStoreProvider driveStoreProvider,
    DrivePreviewService drivePreviewService,
    DriveIndexService driveIndexService,
    ReplicaDataAccessor replicaDataAccessor)
  {
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mExceptionReceiverFactory = exceptionReceiverFactory;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mVolumeManager = volumeManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mGzipStreamWrapper = gzipStreamWrapper;
    mPackageVendor = packageVendor;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mServerConfig = configProvider.getServerConfig();
    mBackupRealTime = backupRealTime;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    mZenotifier = zenotifier;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mDriveStoreProvider = driveStoreProvider;
    mDrivePreviewService = drivePreviewService;
    mDriveIndexService = driveIndexService;
    this.replicaDataAccessor = replicaDataAccessor;
  }

  /**
   * Builds the policy set from the request string with a null server argument and throws
   * InvalidHSMPoliciesError if it is not valid. Accepted policies are logged, and handle turns a
   * thrown error into an error response.
   */
  private ZEPowerstoreHSMPolicies policyValidator(String policy) throws ZxError
  {
    ZEPowerstoreHSMPolicies hsmPolicies = new ZEPowerstoreHSMPolicies(null, policy);
    if(!hsmPolicies.isValid())
    {
      throw new InvalidHSMPoliciesError();
    }
    ZELog.powerstore.info("Volume to volume move will be performed with the following policies: "+hsmPolicies.toString());

    return hsmPolicies;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String srcVolumeName = context.getParameter("srcVolumeName");
    String dstVolumeName = context.getParameter("dstVolumeName");
    boolean onlyDrive = context.getBoolean("onlyDrive",false);
    Optional<Integer> readErrorThreshold = Optional.ofNullable(context.getInteger("readErrorThreshold", null));
    boolean performDeduplicate             = context.getBoolean("performDeduplicate", false);
    boolean overwriteIndexDestination = context.getBoolean("overwriteIndexDestination", false);


    // Both names are lowercased before comparing, so "Vol1" and "vol1" count as the same volume
    // and are rejected.
    if( srcVolumeName.toLowerCase().equals(dstVolumeName.toLowerCase()) )
    {
      return encodeError( new GenericError("Source and destination volumes are the same.") );
    }

    StoreVolume sourceVolume = mVolumeManager.getVolumeByName( srcVolumeName );
    if( sourceVolume == null )
    {
      return encodeError( new GenericError("Source volume " + srcVolumeName + " was not found.") );
    }

    // The source accessor is fetched before the destination is looked up. If the destination is
    // then missing, the handler returns an error without using it.
    StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get( sourceVolume.getId() );

    StoreVolume destinationVolume = mVolumeManager.getVolumeByName( dstVolumeName );
    if( destinationVolume == null )
    {
      return encodeError( new GenericError("Destination volume " + dstVolumeName + " was not found.") );
    }

    StoreAccessor destinationStoreAccessor = mStoreAccessorProvider.get( destinationVolume.getId() );

    Optional<ZEPowerstoreHSMPolicies> policies = Optional.empty();
    // HSMPolicy is optional. If it is absent, policies stays empty and is later logged as "none".
    if( context.containsParameter("HSMPolicy") )
    {
      try
      {
        policies = Optional.of(policyValidator(context.getParameter("HSMPolicy")));
      }
      catch (ZxError error)
      {
        return encodeError(error);
      }

    }

    // Trace of the check below: 10 to 10 proceeds as an index move, 1 to 2 proceeds as a blob
    // move, and 1 to 10 fails with "source volume is Primary but destination volume is Index".
    short srcVolType = sourceVolume.getType();
    short dstVolType = destinationVolume.getType();
    // type 10 is an index volume; index volumes can only be moved to other index volumes
    if(!(srcVolType == 10 || dstVolType == 10) || dstVolType == srcVolType)
    {
      // Mixed pairs have already been excluded, so a source of type 10 here means the destination
      // is also type 10.
      boolean isIndex = srcVolType == 10;

      ZEHSMOperation op;
      if( isIndex )
      {

        // The check is on presence, not value, so even deleteDrivePreviews=false is rejected for
        // an index move. policies.isPresent is true exactly when HSMPolicy was passed and was
        // valid.
        boolean unusefulParameter = context.containsParameter("deleteDrivePreviews") || context.containsParameter("onlyDrive")
                                    || context.containsParameter("performDeduplicate") || policies.isPresent();
        if(unusefulParameter) {
          return encodeError( new GenericError("Unuseful parameters passed for moving index volumes") );
        }

        op = new ZEMoveVolumeIndexOperation(
          context.getAuthAccount(),
          context.getOrigin(),
          mProvisioning,
          mStoreAccessorProvider,
          mConfigAccessor,
          sourceStoreAccessor,
          destinationStoreAccessor,
          mMailboxManager,
          mActivityManager,
          mExceptionReceiverFactory.create(),
          mPackageVendor,
          mServerConfig,
          readErrorThreshold,
          mZimbraConnectionProvider,
          mVolumeManager,
          mDriveIndexService,
          overwriteIndexDestination,
          replicaDataAccessor);

      }
      else
      {
        // As with index moves, the parameter is rejected even when its value is false.
        boolean unusefulParameter = context.containsParameter("overwriteIndexDestination");
        if(unusefulParameter) {
          return encodeError( new GenericError("Unuseful parameters passed for moving blobs volumes") );
        }

        // The previews are deleted for the source volume name only, and this happens in the
        // request thread before the move operation is built.
        boolean deleteDrivePreviews = context.getBoolean("deleteDrivePreviews", false);
        if(deleteDrivePreviews) {
          ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
          new DeleteDrivePreviewsOperation(mVolumeManager,
                                           mDrivePreviewAccessor,
                                           mDrivePreviewService,
                                           mDriveStoreProvider,
                                           Collections.singleton(sourceVolume.getName())).deletePreviews(false, exceptionReceiver);
          // This runs before the operation is constructed, so an error it raises ends the handler
          // with nothing queued.
          exceptionReceiver.throwsBlockingErrorIfNeeded();
        }

        op = new ZEMoveVolumeBlobsOperation(
          context.getAuthAccount(),
          context.getOrigin(),
          mProvisioning,
          mStoreAccessorProvider,
          mConfigAccessor,
          sourceStoreAccessor,
          destinationStoreAccessor,
          mMailboxManager,
          mActivityManager,
          mExceptionReceiverFactory.create(),
          mPackageVendor,
          mGzipStreamWrapper,
          mDriveBlobsMoverFactory,
          onlyDrive,
          mServerConfig,
          mBackupRealTime,
          readErrorThreshold,
          mHsmPolicyHandler,
          mDatabaseAccessor,
          policies,
          mZimbraConnectionProvider,
          mZenotifier,
          performDeduplicate,
          replicaDataAccessor);
      }

      // The last two flags are read again from the context with false defaults. On the index path,
      // deleteDrivePreviews was already rejected if present, and onlyDrive and performDeduplicate
      // log as false because their parameters were rejected too.
      setParametersForLogs(op,
                           sourceVolume.getName(),
                           destinationVolume.getName(),
                           onlyDrive,
                           readErrorThreshold,
                           policies,
                           performDeduplicate,
                           context.getBoolean("deleteDrivePreviews", false),
                           context.getBoolean("overwriteIndexDestination", false));

      Operation operation = new LegacyOperationProxy(op);
      mOperationManager.queueOperation(operation);

      JSONObject response = new JSONObject();
      response.put("operationId", op.getUUId().toString());
      response.put("server", ZEConfig.getCurrentServer());
      // Unlike DoMoveBlobsHandler, this adds the log path without checking dedicatedLog.
      response.put("log path", ZELogWriterOperation.getLogPath( op ));
      response.put("monitorCommand", op.getMonitorCommand());

      resp.json().put( "response", response );
      return resp.setOk();
    }
    else
    {
      // Reached only when exactly one of the two volumes is of type 10.
      return encodeError(new GenericError(String.format("Volume types mismatch, source volume is %s but destination volume is %s", sVolumeTypeMap.get(srcVolType), sVolumeTypeMap.get(dstVolType))));
    }

  }

  /**
   * Records the request values on the operation under readable labels, turning each empty Optional
   * into "none".
   */
  private void setParametersForLogs(ZEHSMOperation op,
                                    String sourceVolumeName,
                                    String destinationVolumeName,
                                    boolean onlyDrive,
                                    Optional<Integer> readErrorThreshold,
                                    Optional<ZEPowerstoreHSMPolicies> policies,
                                    boolean performDeduplicate,
                                    boolean deleteDrivePreviews,
                                    boolean overwriteIndexDestination) {
    op.setParameter("Source volume name", sourceVolumeName);
    op.setParameter("Destination volume name", destinationVolumeName);
    op.setParameter("Only drive", onlyDrive);
    // A threshold of 5 is recorded as "5", and a missing threshold as "none".
    op.setParameter("Read error threshold", readErrorThreshold.map(Object::toString).orElse("none"));
    // The policy text comes from ZEPowerstoreHSMPolicies.toString, the same form policyValidator
    // writes to the powerstore log.
    op.setParameter("Policy", policies.map(ZEPowerstoreHSMPolicies::toString).orElse("none"));
    op.setParameter("Perform deduplicate", performDeduplicate);
    op.setParameter("Delete drive previews", deleteDrivePreviews);
    op.setParameter("Overwrite index destination", overwriteIndexDestination);
  }
}
