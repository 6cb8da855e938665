/*
 * Sets or decommissions the external backup volume of the local server. A decommission flag
 * disables the feature and returns at once. Otherwise the handler builds a filesystem from the
 * request's store descriptor and compares its "items" sub-filesystem with the currently configured
 * backup blobs volume, replying ok without changes when they match. A different volume is checked
 * for conflicts with existing storage before its descriptor is written to the server's
 * backupArchivingStore attribute. The reply then tells the operator to run a deep SmartScan with
 * remote metadata upload to archive every account's metadata.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.VolumeUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.VolumeManager;

public class SetBackupVolumeHandler extends ZEPAPIHandler {

  private final Provisioning    mProvisioning;
  private final AttributeList   mAttributeList;
  private final FSFactory       mFsFactory;
  private final VolumeUtils     mVolumeUtils;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final VolumeManager mVolumeManager;
  private final ServerConfig      mServerConfig;

  @Inject
  public SetBackupVolumeHandler(
          final ConfigProvider configProvider,
          final Provisioning provisioning,
          final AttributeList attributeList,
          final FSFactory fsFactory,
          final VolumeUtils volumeUtils,
          StoreAccessorProvider storeAccessorProvider,
          VolumeManager volumeManager
  ) {
    mServerConfig = configProvider.getServerConfig();
    mProvisioning = provisioning;
    mAttributeList = attributeList;
    mFsFactory = fsFactory;
    mVolumeUtils = volumeUtils;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    // Built before the decommission check, so this runs on every request, decommission ones
    // included.
    Container storeDescriptor = mVolumeUtils.createVolumeDescriptor(context);
    Server localServer = mProvisioning.getLocalServer();

    if (context.getBoolean("backup_volume_decommission", false)) {
      mServerConfig.backupArchiveDecommission(localServer);
      final ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setMessage("External backup volume feature disabled.");
      resp.setOk();
      return resp;
    }

    ZxVFS previousBlobsVolume = mServerConfig.getBackupBlobsVolume(localServer);

    ZxVFS newBlobsVolume = mFsFactory.build(storeDescriptor, false);
    // The configured blobs volume is compared with the "items" sub-filesystem of the new store,
    // not with its root, so re-sending the current volume is answered as already in use.
    if(previousBlobsVolume.equals(newBlobsVolume.subFS("items"))) {
      final ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setMessage("This volume is already used as external backup volume.");
      resp.setOk();
      return resp;
    }
    // Placed before setAttribute, so any failure in the conflict check leaves the server
    // configuration unchanged.
    VfsUtils.checkNewStorageConflicts(mProvisioning, mStoreAccessorProvider, mVolumeManager, mServerConfig, mFsFactory, newBlobsVolume);

    // The request's descriptor is stored, not the built filesystem; the filesystem served only for
    // the comparison and conflict check.
    mServerConfig.setAttribute(localServer, mAttributeList.backupArchivingStore, storeDescriptor);
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setMessage("You must run 'zxsuite "+ ModuleName.BACKUP.getModuleCommandName()+" doSmartScan start deep true remote_metadata_upload true' in order to archive all accounts metadata (only modified accounts will be archived during scheduled SmartScan).");
    resp.setOk();
    return resp;
  }
}
