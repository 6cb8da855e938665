/*
 * Deletes a stored bucket configuration by UUID, but only after a chain of checks. The
 * configuration must exist and its store type must equal the requested one. It must not be the
 * split-backup archive configuration. No server may reference it from its S3 stores or from the
 * bucketConfigurationId field of its other stores' containers. The first failed check returns a
 * response that is not ok, with an "error" message. removeConfiguration is reached only when all
 * checks pass.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.papi.BucketManagementUtils;

import java.util.Iterator;
import java.util.Objects;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class DeleteBucketHandler extends ZEPAPIHandler
{
  private final BucketManagementUtils mBucketManagementUtils;
  private final ConfigProvider        mConfigProvider;
  private final Provisioning          mProvisioning;

  @Inject
  public DeleteBucketHandler(BucketManagementUtils bucketManagementUtils, ConfigProvider configProvider,
                             Provisioning provisioning)
  {
    this.mBucketManagementUtils = bucketManagementUtils;
    this.mConfigProvider = configProvider;
    this.mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
      StoreType storeType;
      try {
          storeType = StoreType.fromString(context.getParameter("storeType"));
      } catch (Exception e) {
          throw new IllegalArgumentException("Invalid StoreType value '" + context.getParameter("storeType") + "'");
      }

      // This UUID is the key for the lookup, the split-backup comparison and the per-server
      // reference scan below.
      String bucketConfigToDelete = context.getParameter("bucketConfigurationId");

      S3BucketConfiguration s3Credentials;
      // A null result means no configuration has this UUID. It is checked first because the
      // store-type check dereferences the result.
      s3Credentials = mBucketManagementUtils.retrieveByUuidConfigurationFromConfigOrNull(bucketConfigToDelete);
      if(Objects.isNull(s3Credentials)){
        final ZEPAPIResponse response = new ZEPAPIResponse();
        response.setOk(false).json().put("error", "No bucket configuration found associated with the uuid " + bucketConfigToDelete);
        return response;
      }
      // The caller must name the configuration's actual store type, so a request for the right
      // UUID but the wrong type deletes nothing.
      if(storeType != s3Credentials.getStoreType()){
        final ZEPAPIResponse response = new ZEPAPIResponse();
        response.setOk(false).json().put("error", "Bucket configuration with uuid " + bucketConfigToDelete + " has store type '" + s3Credentials.getStoreType().toString() + "' not '" + storeType.toString() + "'");
        return response;
      }
      ZEPAPIResponse response = new ZEPAPIResponse();
      // hasValue is checked before get, so an absent split-backup configuration simply skips this
      // guard.
      Optional<String> splitBackupArchiveBucketConfigId = mBucketManagementUtils.currentBackupArchiveConfiguration();
      if (splitBackupArchiveBucketConfigId.hasValue() &&
        splitBackupArchiveBucketConfigId.get().equals(bucketConfigToDelete)) {
        response.setOk(false).json()
          .put("error", "Unable to delete bucket configuration " + bucketConfigToDelete + ": it is used for split backup");
        return response;
      }

      final ServerConfig serverConfig = mConfigProvider.getServerConfig();
      boolean deletable = true;
      // deletable starts true and the loop stops at the first server that references the UUID.
      // With no servers at all, the configuration is deleted.
      final Iterator<Server> iterator = mProvisioning.getAllServers().iterator();
      while (iterator.hasNext() && deletable) {
        final Server server = iterator.next();
        // S3 stores are checked by their bucketConfigurationId. Only if none match are the generic
        // stores checked. Their container is read only when it has the bucketConfigurationId key,
        // so stores without one never block deletion.
        deletable = serverConfig.getS3Stores(server).stream()
          .noneMatch(store -> bucketConfigToDelete.equals(store.getBucketConfigurationId()));
        if (deletable) {
          deletable = serverConfig.getStores(server).stream()
            .noneMatch(store -> store.getContainer().has("bucketConfigurationId") && bucketConfigToDelete.equals(store.getContainer().getString("bucketConfigurationId")));
        }
      }
      if (deletable) {
        mBucketManagementUtils.removeConfiguration(bucketConfigToDelete);
        // The message uses the UUID of the configuration that was looked up, which equals the
        // requested id.
        response.json().put("response", new JSONObject().put("message", "Bucket configuration '" + s3Credentials.getUuid() + "' deleted"));
        response.setOk();
      }else{
        response.setOk(false).json().put("error", "Unable to delete bucket configuration " + bucketConfigToDelete + ": it is still used");
      }
      return response;
  }
}
