/*
 * Updates the storage-class options of the S3 backup volume on the local server. The handler
 * refuses volumes that are not S3. It rejects requests that would combine infrequent access with
 * intelligent tiering, whether already configured or both requested. It also rejects a threshold
 * when infrequent access is neither enabled on the volume nor requested. It then clones the
 * current backup archiving store descriptor, overwrites only the options present in the request,
 * and saves the clone as the server's backupArchivingStore attribute.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.BackupIsNotUsingAnS3VolumeError;
import com.jalretia.lib.Error.CannotSpecifyThresholdWithoutInfrequentAccessError;
import com.jalretia.lib.Error.CannotUseBothInfrequentAccessAndIntelligentTieringError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.TextUtils;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class UpdateS3BackupVolumeHandler extends ZEPAPIHandler {

  private final Provisioning provisioning;
  private final AttributeList attributeList;
  private final ServerConfig serverConfig;

  @Inject
  public UpdateS3BackupVolumeHandler(
    final ConfigProvider configProvider,
    final Provisioning provisioning, final AttributeList attributeList
  ) {
    serverConfig = configProvider.getServerConfig();
    this.provisioning = provisioning;
    this.attributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    Server localServer = provisioning.getLocalServer();

    ZxVFS backupBlobsVolume = serverConfig.getBackupBlobsVolume(localServer);
    // The cast below relies on this check, since only a volume with store type S3 gets past it.
    if(! (backupBlobsVolume.getStoreType() == StoreType.S3) ) {
      throw new BackupIsNotUsingAnS3VolumeError();
    }
    S3FS s3BackupBlobsVolume = (S3FS) backupBlobsVolume;

    // Presence and value are tracked separately: presence decides which keys get written, while
    // the validity checks read values that default to false.
    boolean infrequentAccessIsPresent = context.containsParameter("useInfrequentAccess");
    boolean infrequentAccessThresholdIsPresent = context.containsParameter("infrequentAccessThreshold");
    boolean intelligentTieringIsPresent = context.containsParameter("useIntelligentTiering");

    if( isUsingBothInfrequentAccessAndIntelligentTiering(context, s3BackupBlobsVolume) ) {
      throw new CannotUseBothInfrequentAccessAndIntelligentTieringError();
    }
    // For example, a threshold sent without useInfrequentAccess, on a volume without infrequent
    // access, fails here; the same threshold with useInfrequentAccess=true in the request passes.
    if(!s3BackupBlobsVolume.useInfrequentAccess() && !context.getBoolean("useInfrequentAccess", false) && infrequentAccessThresholdIsPresent) {
      throw new CannotSpecifyThresholdWithoutInfrequentAccessError();
    }

    // Edits go to a clone made by DeepCopy.cloneContainer, and the whole edited descriptor is
    // written back by setAttribute at the end.
    Container backupArchivingStoreDescriptor = DeepCopy.cloneContainer(serverConfig.getBackupArchivingStoreDescriptor(localServer));


    // The value is written whether true or false, so this request can also turn infrequent access
    // off.
    if(infrequentAccessIsPresent) {
      final boolean useInfrequentAccess = context.getBoolean("useInfrequentAccess");
      backupArchivingStoreDescriptor.putBoolean("useInfrequentAccess", useInfrequentAccess);
      if(useInfrequentAccess && !backupArchivingStoreDescriptor.has("infrequentAccessThreshold")) {
        // intentionally left empty
      }
    }
    if(infrequentAccessThresholdIsPresent) {
      // The threshold text is converted by TextUtils.stringSizeToBytes and stored as a long byte
      // count.
      backupArchivingStoreDescriptor.putLong(
        "infrequentAccessThreshold",
        TextUtils.stringSizeToBytes(context.getParameter("infrequentAccessThreshold"))
      );
    }
    if(intelligentTieringIsPresent) {
      backupArchivingStoreDescriptor.putBoolean(
              "useIntelligentTiering",
              context.getBoolean("useIntelligentTiering")
      );
    }

    serverConfig.setAttribute(localServer, attributeList.backupArchivingStore, backupArchivingStoreDescriptor);
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    return resp.setMessage("ok").setOk();
  }

  @VisibleForTesting
  static boolean isUsingBothInfrequentAccessAndIntelligentTiering(ZEPAPIContext context, S3FS backupBlobsVolume) {
    boolean useInfrequentAccess = backupBlobsVolume.useInfrequentAccess();
    boolean useIntelligentTiering = backupBlobsVolume.useIntelligentTiering();
    boolean useInfrequentAccessSpecified = context.getBoolean("useInfrequentAccess", false);
    boolean useIntelligentTieringSpecified = context.getBoolean("useIntelligentTiering", false);
    return (useInfrequentAccess && useIntelligentTieringSpecified) ||
    (useIntelligentTiering && useInfrequentAccessSpecified) ||
    (useInfrequentAccessSpecified && useIntelligentTieringSpecified);
  }
}
