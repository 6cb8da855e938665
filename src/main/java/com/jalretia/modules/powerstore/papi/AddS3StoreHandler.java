/*
 * Registers an S3 store on the local server. It first checks the local store cache, then resolves
 * a bucket configuration either by finding a stored one by UUID or by building one from request
 * parameters and adding it to global config. The store descriptor refers to the bucket only
 * through that configuration's UUID and is added to the local server's s3Stores attribute.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.tordara.jalretia.modules.powerstore.StoreType;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class AddS3StoreHandler extends ZEPAPIHandler
{
  private final LocalStoreCacheImpl mLocalStoreCache;
  private final Server              mLocalServer;
  private final GlobalConfig        mGlobalConfig;
  private final ServerConfig        mServerConfig;
  private final AttributeList       mAttributeList;

  @Inject
  public AddS3StoreHandler( Provisioning provisioning, ConfigProvider configProvider, LocalStoreCacheImpl localStoreCache, AttributeList attributeList )
  {
    mLocalServer = provisioning.getLocalServer();
    mServerConfig = configProvider.getServerConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
    mLocalStoreCache = localStoreCache;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    try {
      // The cache check runs before any config is read or written, so its ZxError ends the request
      // with nothing changed.
      mLocalStoreCache.check();
    } catch (ZxError e) {
      throw e;
    }

    ZEPAPIResponse response = new ZEPAPIResponse();

    S3BucketConfiguration bucketConfiguration = null;
    // An id selects an already stored configuration; an unknown id yields INVALID_CREDENTIALS.
    if(context.containsParameter("bucketConfigurationId")) {
      bucketConfiguration = getS3Credentials(context.getParameter("bucketConfigurationId"));
    }
    else {
      bucketConfiguration = buildS3Credentials(context);
      // When an equal configuration is already stored, use the stored one
      if (!mGlobalConfig.addElement(mAttributeList.s3BucketConfigurations, bucketConfiguration)) {
        for (S3BucketConfiguration existingBucketConfiguration : mGlobalConfig.getS3BucketConfigurations()) {
          if (bucketConfiguration.equals(existingBucketConfiguration)) {
            bucketConfiguration = existingBucketConfiguration;
          }
        }
      }
    }

    // Fields come from the request name, an empty string, the bucket UUID, a false flag, the
    // infrequent-access flag (default false), its threshold (default
    // DEFAULT_INFREQUENT_ACCESS_THRESHOLD) and the server prefix (default empty).
    S3StoreDescriptor s3Store =
        new S3StoreDescriptor(
            context.getParameter( "name" ),
            "",
            bucketConfiguration.getUuid(),
            false,
            context.getBoolean("useInfrequentAccess", false),
            context.getLong("infrequentAccessThreshold", NewS3StoreDescriptor.DEFAULT_INFREQUENT_ACCESS_THRESHOLD),
            context.getParameter("serverPrefix", StringUtils.EMPTY)
        );


    mServerConfig.addElement(
        mLocalServer,
        mAttributeList.s3Stores,
        s3Store );

    return response.setOk();
  }

  /**
   * "region" takes precedence over "url": with a region, access key, secret and bucket name have
   * no defaults and the store type defaults to S3; with only a url, those three default to empty,
   * the type defaults to CUSTOM_S3 and the signature version to "V2". For example, just url and
   * bucketName give a CUSTOM_S3 configuration with empty keys and signature V2. Both cases use
   * HTTPS and an empty default prefix.
   */
  private S3BucketConfiguration buildS3Credentials(ZEPAPIContext context) throws ZxError {
    S3BucketConfiguration s3BucketConfiguration = null;
    if (context.containsParameter("region")) {
      s3BucketConfiguration = new S3BucketConfiguration(
          null,
          context.getParameter("accessKey"),
          context.getParameter("secret"),
          context.getParameter("bucketName"),
          context.getParameter("prefix", StringUtils.EMPTY),
          S3FS.Protocol.HTTPS,
          context.getParameter("region"),
          null,
          context.containsParameter("storeType") ? StoreType.fromString(context.getParameter("storeType")) : StoreType.S3);
    } else if (context.containsParameter("url")) {
      s3BucketConfiguration = new S3BucketConfiguration(
          null,
          context.getParameter("accessKey", StringUtils.EMPTY),
          context.getParameter("secret", StringUtils.EMPTY),
          context.getParameter("bucketName", StringUtils.EMPTY),
          context.getParameter("prefix", StringUtils.EMPTY),
          S3FS.Protocol.HTTPS,
          null,
          context.getParameter("url"),
          context.containsParameter("storeType") ? StoreType.fromString(context.getParameter("storeType")) : StoreType.CUSTOM_S3,
          context.getParameter("signatureVersion", "V2"));
    }
    // Without a region or a url no configuration is built, and this is reported as
    // INVALID_CREDENTIALS.
    if (s3BucketConfiguration == null) {
      throw new ZxError(ErrorCodes.INVALID_CREDENTIALS);
    }
    return s3BucketConfiguration;
  }

  /**
   * Searches the global S3 bucket configurations in order by UUID string and returns the first
   * match.
   */
  private S3BucketConfiguration getS3Credentials(String bucketConfigurationId) throws ZxError {
    for (S3BucketConfiguration bucketConfiguration : mGlobalConfig.getS3BucketConfigurations()) {
      if (bucketConfiguration.getUuid().equals(bucketConfigurationId)) {
        return bucketConfiguration;
      }
    }
    throw new ZxError(ErrorCodes.INVALID_CREDENTIALS);
  }
}
