/*
 * Turns a backup volume migration request into a queued operation. The storeType parameter picks
 * the target. Without one, the target is the items directory under the server's backup path and
 * the operation is marked as a decommission. With one, the request itself describes the new volume
 * and the blobs go to its items subdirectory. The source is always the server's current backup
 * blobs volume, and the reply carries the new operation's id, the current server and a monitor
 * command built from that id.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VolumeUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.cli.migratevolume.MigrateBackupVolumeCommand;
import com.jalretia.modules.backup.operations.externalbackup.MigrateBackupVolumeOperation;
import com.jalretia.modules.backup.operations.externalbackup.MigrateBackupVolumeOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Queues the migration of the backup blobs to the volume the request describes, or back to the
 * backup path when no store type is given (the external volume is then decommissioned).
 */
public class MigrateBackupVolumeHandler extends ZEPAPIHandler
{
  private final Provisioning                        mProvisioning;
  private final ServerConfig                        mServerConfig;
  private final FSFactory                           mFsFactory;
  private final VolumeUtils                         mVolumeUtils;
  private final OperationManager                    mOperationManager;
  private final MigrateBackupVolumeOperationFactory mOperationFactory;

  @Inject
  public MigrateBackupVolumeHandler(
    Provisioning provisioning,
    ConfigProvider configProvider,
    FSFactory fsFactory,
    VolumeUtils volumeUtils,
    OperationManager operationManager,
    MigrateBackupVolumeOperationFactory operationFactory
  )
  {
    mProvisioning = provisioning;
    // The server configuration is fetched once here and reused by every request to read the backup
    // path and the current blobs volume.
    mServerConfig = configProvider.getServerConfig();
    mFsFactory = fsFactory;
    mVolumeUtils = volumeUtils;
    mOperationManager = operationManager;
    mOperationFactory = operationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    Server localServer = mProvisioning.getLocalServer();
    String storeType = context.getParameter("storeType", null);
    // A missing storeType, an empty one and the literal string "null" all mean decommission, so a
    // client sending the text null gets the same result as one sending nothing.
    boolean decommission = storeType == null || storeType.isEmpty() || "null".equals(storeType);

    Container storeDescriptor;
    ZxVFS newBlobsVolume;
    if (decommission)
    {
      // The descriptor already points at <backupPath>/items, so the built volume is used as it is,
      // while the other branch reaches items through subFS.
      storeDescriptor = FileBlobStoreDescriptor.build(
        new AbsolutePath(mServerConfig.getBackupPath(localServer)).addChild("items")
      ).getContainer();
      newBlobsVolume = mFsFactory.build(storeDescriptor);
    }
    else
    {
      storeDescriptor = mVolumeUtils.createVolumeDescriptor(context);
      // The descriptor built from the request names the volume root and the blobs go in its items
      // subdirectory; the operation still receives the root descriptor, not the sub-volume.
      newBlobsVolume = mFsFactory.build(storeDescriptor).subFS("items");
    }

    int threads = context.getInteger("threads", MigrateBackupVolumeCommand.DEFAULT_NUM_THREADS);
    // A thread count of 0 or below is replaced by the default, e.g. threads=-2 runs with
    // DEFAULT_NUM_THREADS. The notification addresses come from the notificationMails set, and the
    // authenticated account's name is passed along.
    MigrateBackupVolumeOperation operation = mOperationFactory.create(
      context.getOrigin(),
      context.getAuthAccount().getName(),
      context.getSet("notificationMails"),
      threads > 0 ? threads : MigrateBackupVolumeCommand.DEFAULT_NUM_THREADS,
      mServerConfig.getBackupBlobsVolume(localServer),
      newBlobsVolume,
      storeDescriptor,
      decommission
    );
    // The operation is only queued, so the response goes back before any blob is moved; progress
    // is followed through the returned id.
    mOperationManager.queueOperation(operation);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + operation.getOperationInfo().getId().toString());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
