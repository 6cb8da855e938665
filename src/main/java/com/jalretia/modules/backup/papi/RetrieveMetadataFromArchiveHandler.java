/*
 * Validates a destination directory and queues a background operation that retrieves backup
 * metadata from a remote archive volume into it. The handler resolves the destination against the
 * working directory and requires the filesystem root there to be writable and empty. It builds a
 * store descriptor from the request and asks MetadataOnRemoteVolume for the backup file under the
 * store's "accounts" sub-filesystem. If a backup file is found, it creates a
 * RetrieveMetadataFromArchiveOperation with the thread count and notification addresses and queues
 * it on the OperationManager. The reply carries the operation id, the local server hostname and
 * the monitor command, so the caller can follow progress.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.DirectoryNotEmptyError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VolumeUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.externalbackup.RetrieveMetadataFromArchiveOperation;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.utils.FSProvider;

import java.util.Set;

import org.openzal.zal.Provisioning;

public class RetrieveMetadataFromArchiveHandler extends ZEPAPIHandler
{
  private final Provisioning               mProvisioning;
  private final FSFactory                  mFsFactory;
  private final FSProvider                  mFsProvider;
  private final MetadataOnRemoteVolume     mMetadataOnRemoteVolume;
  private final OperationManager           mOperationManager;
  private final ActivityManager            mActivityManager;
  private final OperationStopperFactory    mOperationStopperFactory;
  private final VolumeUtils                mVolumeUtils;


  @Inject
  public RetrieveMetadataFromArchiveHandler(  Provisioning provisioning,
                                              FSFactory fsFactory,
                                              FSProvider fsProvider,
                                              MetadataOnRemoteVolume metadataOnRemoteVolume,
                                              OperationManager operationManager,
                                              ActivityManager activityManager,
                                              OperationStopperFactory operationStopperFactory,
                                              VolumeUtils volumeUtils
                                          )
  {
    mProvisioning = provisioning;
    mFsFactory = fsFactory;
    mFsProvider = fsProvider;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mOperationManager = operationManager;
    mActivityManager = activityManager;
    mOperationStopperFactory = operationStopperFactory;
    mVolumeUtils = volumeUtils;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String destination = context.getParameter("destination");
    // Relative destinations are joined to the working directory; for example, "restore" with
    // workingdir "/opt/data" becomes "/opt/data/restore".
    if( !destination.startsWith( "/" ) )
      destination = context.getParameter( "workingdir" ) + "/" + destination;

    ZxVFS vfs = mFsProvider.getVFS( new AbsolutePath( destination ) );

    Directory root = vfs.getRoot();
    // Both destination checks run before the remote volume is read or anything is queued, so a bad
    // destination fails the request itself rather than the background job.
    if( !root.isWriteable().syncAndGet()  )
      throw new MissingWritePermissions( destination );

    // A non-empty destination is refused, so retrieved metadata is never mixed with files already
    // there.
    if( !root.isEmpty().syncAndGet() )
    {
      throw new DirectoryNotEmptyError( destination );
    }

    // The same descriptor is used now to read the backup file and later by the queued operation,
    // so both see the same remote store.
    final Container storeDescriptor = mVolumeUtils.createVolumeDescriptor(context);
    Container backupFileValue = mMetadataOnRemoteVolume.retrieveBackupFile(
            mFsFactory.build(storeDescriptor).subFS("accounts")
    );
    // An empty container means no backup file was found; this is reported as a non-ok response
    // with an "error" field rather than as an exception.
    if( backupFileValue.isEmpty() )
    {
      resp.setOk( false ).json().put( "error", "No backup_file found on remote configuration" );
      return resp;
    }

    // The thread count defaults to 10, and zero or negative values are logged and replaced; for
    // example, numThreads=-2 runs with 10 threads.
    int numThreads = context.getInteger("numThreads", 10);
    if (numThreads <= 0) {
      ZELog.backup.warn("Invalid value for threads number. Using default value 10");
      numThreads = 10;
    }

    Set<String> notificationMails = context.getSet("notificationMails");
    RetrieveMetadataFromArchiveOperation operation = new RetrieveMetadataFromArchiveOperation(
            context.getOrigin(),
            context.getAuthAccount().getName(),
            notificationMails,
            mFsFactory,
            mFsProvider,
            mActivityManager,
            mOperationStopperFactory,
            numThreads,
            destination,
            storeDescriptor,
            backupFileValue
    );

    // Only queued here, so the work runs later and the response can only identify the operation,
    // not report its outcome.
    mOperationManager.queueOperation( operation );

    final JSONObject response = new JSONObject();
    // The operation id, this server's hostname and the monitor command tell the caller where and
    // how to check progress.
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", mProvisioning.getLocalServer().getServerHostname());
    response.put("monitorCommand", operation.getOperationInfo().getMonitorCommand());

    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }

}
