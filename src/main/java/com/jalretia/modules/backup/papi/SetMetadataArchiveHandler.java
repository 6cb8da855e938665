/*
 * Sets the root archiving store that holds backup metadata for the local server.
 * createVolumeDescriptor turns request parameters into a store descriptor: a local path for LOCAL,
 * or an S3-style descriptor for S3, SCALITY_S3 and MINIO. For the S3-style types it registers or
 * reuses a matching global S3 bucket configuration. handle builds a filesystem from that
 * descriptor and replies "Nothing to do" when it equals the current backup blobs volume. Otherwise
 * it saves the descriptor as the server's root archiving store descriptor.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.papi.BucketManagementUtils;
import com.jalretia.utils.PackageVendor;

import java.util.Optional;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class SetMetadataArchiveHandler extends ZEPAPIHandler
{

  private final ConfigProvider   mConfigProvider;
  private final Provisioning     mProvisioning;
  private final AttributeList  mAttributeList;
  private final FSFactory      mFsFactory;
  private final PackageVendor mPackageVendor;
  private final ServerConfig   mServerConfig;

  @Inject
  public SetMetadataArchiveHandler(
    final ConfigProvider configProvider, final Provisioning provisioning, final AttributeList attributeList,
    final FSFactory fsFactory, PackageVendor packageVendor
  ) {
    mConfigProvider = configProvider;
    mServerConfig = configProvider.getServerConfig();
    mProvisioning = provisioning;
    mAttributeList = attributeList;
    mFsFactory = fsFactory;
    mPackageVendor = packageVendor;
  }

  /**
   * Maps storeType to a descriptor; any type other than LOCAL, S3, SCALITY_S3 and MINIO throws
   * UnsupportedOperationException. The S3 family is also refused when the package vendor check at
   * the start of that branch is true.
   */
  public Container createVolumeDescriptor(ZEPAPIContext context)
          throws ZxError
  {
    StoreType storeType = StoreType.fromString( context.getParameter( "storeType" ));
    Container storeDescriptor;
    switch ( storeType ) {
      case LOCAL:
        storeDescriptor = FileBlobStoreDescriptor.build( new AbsolutePath( context.getParameter( "path" ) ) ).getContainer();
        break;
      case S3:
      case SCALITY_S3:
      case MINIO:
        if(mPackageVendor.isSoldByZimbra()) throw new UnsupportedOperationException("Unsupported backup metadata volume");

        // A container is built from the original request parameters so that a resolved
        // bucketConfigurationId can be added before the descriptor is made from it.
        final Container parameters = ZEUtils.buildContainer( context.getOriginalParameters() );
        // With no bucketConfigurationId given, credentials built from the request are matched by
        // equals against the global configurations. The first match's uuid is reused; otherwise
        // the new configuration is added globally and its own uuid is used, so repeating identical
        // credentials adds no duplicate.
        if(!parameters.has("bucketConfigurationId")) {
          final S3BucketConfiguration s3BucketConfiguration = BucketManagementUtils.buildS3Credentials(context, storeType, null);
          final Optional<S3BucketConfiguration> existing = mConfigProvider.getGlobalConfig().getS3BucketConfigurations()
                  .stream()
                  .filter(credentials -> credentials.equals(s3BucketConfiguration))
                  .findFirst();
          if(existing.isPresent()) {
            parameters.putString("bucketConfigurationId", existing.get().getUuid());
          } else {
            mConfigProvider.getGlobalConfig()
                    .addElement(mAttributeList.s3BucketConfigurations, s3BucketConfiguration);
            parameters.putString("bucketConfigurationId", s3BucketConfiguration.getUuid());
          }
        }
        // Only S3 uses NewS3StoreDescriptor; SCALITY_S3 and MINIO pass their type to the
        // S3-compatible descriptor.
        if(StoreType.S3.equals(storeType))
          storeDescriptor = NewS3StoreDescriptor.fromContainer(parameters).getContainer();
        else
          storeDescriptor = S3CompatibleStoreDescriptor.fromContainer(parameters, storeType).getContainer();
        // Every S3-family descriptor is flagged centralized, while LOCAL descriptors are not.
        storeDescriptor.putBoolean( "centralized", true );
        break;
      default:
        throw new UnsupportedOperationException("Unsupported backup metadata volume");
    }
    return storeDescriptor;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    Container storeDescriptor = createVolumeDescriptor(context);
    Server localServer = mProvisioning.getLocalServer();

    ZxVFS previousBlobsVolume = mServerConfig.getBackupBlobsVolume(localServer);


    ZxVFS newBlobsVolume = mFsFactory.build(storeDescriptor);
    // Compares against the whole built filesystem, unlike SetBackupVolumeHandler, which compares
    // against the "items" sub-filesystem.
    if (previousBlobsVolume.equals(newBlobsVolume)) {
      final ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setMessage("Nothing to do");
      resp.setOk();
      return resp;
    }

    // Reached only when the volume differs, so a repeated identical request does not rewrite the
    // configuration.
    mServerConfig.setRootArchivingStoreDescriptor( localServer, storeDescriptor );
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setOk().setMessage( "OK" );
    return resp;
  }
}
