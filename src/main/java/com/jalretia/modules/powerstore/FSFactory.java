/*
 * Turns a store descriptor container into a ZxVFS, choosing the backend factory from its
 * "storeType" and remembering the result, so later calls with an equal descriptor return the same
 * instance. S3-family stores need a bucket configuration id first. An id already in the descriptor
 * is looked up in the global configuration; without one, resolveBucketConfigurationId derives an
 * id and writes it back into the descriptor. The createConfiguration flag decides whether a newly
 * derived configuration is saved globally and whether a bucket configuration is passed to the S3
 * factory at all.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.s3.S3FSFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.openio.OpenIOFSFactory;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.lib.vfs.sproxyd.SproxydFSFactory;
import com.jalretia.lib.vfs.swift.SwiftFSFactory;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.FSProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.HashMap;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that builds each VFS once per descriptor and keeps it in mFSs. The map is a plain
 * HashMap guarded by the synchronized build method.
 */
@Singleton
public class FSFactory {

  private final ConfigProvider mConfigProvider;
  private final AttributeList mAttributeList;
  private final OpenIOFSFactory mOioFSFactory;
  private final SwiftFSFactory mSwiftFSFactory;
  private final S3FSFactory mS3FSFactory;
  private final FSProvider mFsProvider;
  private final SproxydFSFactory sproxydFSFactory;
  /**
   * Keyed by the descriptor container itself, so lookups rely on the container's equality; the S3
   * branches add "bucketConfigurationId" to the descriptor before it is stored as a key.
   */
  private final HashMap<Container, ZxVFS> mFSs;

  @Inject
  public FSFactory(
          ConfigProvider configProvider,
          AttributeList attributeList,
          OpenIOFSFactory oioFSFactory,
          SwiftFSFactory swiftFSFactory,
          S3FSFactory s3FSFactory,
          FSProvider fsProvider,
          SproxydFSFactory sproxydFSFactory
  ) {
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
    mOioFSFactory = oioFSFactory;
    mSwiftFSFactory = swiftFSFactory;
    mS3FSFactory = s3FSFactory;
    mFsProvider = fsProvider;
    this.sproxydFSFactory = sproxydFSFactory;
    mFSs = new HashMap<>();
  }

  public ZxVFS build(Container storeDescriptor)
    throws ZxError
  {
    // Defaults createConfiguration to true, so a newly derived bucket configuration gets saved in
    // the global configuration.
    return this.build(storeDescriptor, true);
  }

  /**
   * @warning this method can change storeDescriptor
   */
  public synchronized ZxVFS build(Container storeDescriptor, boolean createConfiguration)
          throws ZxError {

    // Only the first call for a descriptor builds anything; after that the stored instance is
    // returned and "storeType" is not read again.
    if (!mFSs.containsKey(storeDescriptor)) {
      StoreType storeType = StoreType.fromString(storeDescriptor.getString("storeType"));
      ZxVFS vfs;
      switch (storeType) {
        case OPENIO:
          vfs = mOioFSFactory.create(OpenIOStoreDescriptor.fromContainer(storeDescriptor));
          break;
        case SWIFT:
          vfs = mSwiftFSFactory.create(SwiftStoreDescriptor.fromContainer(storeDescriptor));
          break;
        case EMC:
        case SCALITY_S3:
        case CLOUDIAN:
        case CEPH:
        case YANDEX:
        case ALIBABA:
        case MINIO:
        case CUSTOM_S3:
          // These eight S3-compatible types share one path and pass their type to
          // S3CompatibleStoreDescriptor; plain S3 below takes the same steps with
          // NewS3StoreDescriptor.
          Optional<S3BucketConfiguration> optCustomS3BucketConfiguration = Optional.empty();

          if ( storeDescriptor.has("bucketConfigurationId") )
          {
            String uuid = storeDescriptor.getString("bucketConfigurationId");
            // findAny leaves the Optional empty when no global configuration has this uuid, and
            // the factory call below then falls back to a configuration read from the descriptor
            // itself.
            optCustomS3BucketConfiguration = mConfigProvider
              .getGlobalConfig()
              .getS3BucketConfigurations()
              .stream()
              .filter( s3BucketConfiguration -> s3BucketConfiguration.getUuid().equals( uuid ) )
              .findAny();
          }
          else
          {
            // This changes the caller's descriptor. The Optional stays empty, so with
            // createConfiguration the bucket configuration is built from the descriptor that now
            // carries the resolved id.
            storeDescriptor.putString( "bucketConfigurationId", resolveBucketConfigurationId( storeDescriptor, createConfiguration ) );
          }

          // Without createConfiguration the factory gets only the descriptor, and no bucket
          // configuration.
          if(!createConfiguration) {
            vfs = mS3FSFactory.create(
              S3CompatibleStoreDescriptor.fromContainer(storeDescriptor, storeType));
          }
          else {
            vfs = mS3FSFactory.create(
              S3CompatibleStoreDescriptor.fromContainer(storeDescriptor, storeType),
              optCustomS3BucketConfiguration.orElseGet(() ->
                S3BucketConfiguration.fromContainer(storeDescriptor)));
          }
          break;
        case S3:
          Optional<S3BucketConfiguration> optS3BucketConfiguration = Optional.empty();

          if ( storeDescriptor.has("bucketConfigurationId") )
          {
            String uuid = storeDescriptor.getString("bucketConfigurationId");
            optS3BucketConfiguration = mConfigProvider
              .getGlobalConfig()
              .getS3BucketConfigurations()
              .stream()
              .filter( s3BucketConfiguration -> s3BucketConfiguration.getUuid().equals( uuid ) )
              .findAny();
          }
          else
          {
            storeDescriptor.putString( "bucketConfigurationId", resolveBucketConfigurationId( storeDescriptor, createConfiguration ) );
          }

          if(!createConfiguration) {
            vfs = mS3FSFactory.create(
              NewS3StoreDescriptor.fromContainer(storeDescriptor));
          }
          else {
            vfs = mS3FSFactory.create(
              NewS3StoreDescriptor.fromContainer(storeDescriptor),
              optS3BucketConfiguration.orElseGet(() ->
                S3BucketConfiguration.fromContainer(storeDescriptor)));
          }
          break;
        case LOCAL:
          // Local volumes need no bucket configuration: the VFS comes from FSProvider, rooted at
          // "volumeRootPath", the key FileBlobStoreDescriptor.build writes.
          vfs = mFsProvider.getVFS(new AbsolutePath(storeDescriptor.getString("volumeRootPath")));
          break;
        case SPROXYD:
          vfs = sproxydFSFactory.create(
            GenericStoreDescriptor.fromContainer( storeDescriptor ),
            createConfiguration
          );
          break;
        default:
          // A StoreType with no case here fails with UnsupportedOperationException rather than a
          // ZxError.
          throw new UnsupportedOperationException();
      }

      mFSs.put(storeDescriptor, vfs);
    }

    return mFSs.get(storeDescriptor);
  }

  /**
   * Resolves an id in this order: "bucketConfigurationId", then "uuid", then a configuration built
   * from the credentials. build calls it only when "bucketConfigurationId" is absent, so the first
   * branch is not taken from there.
   */
  private String resolveBucketConfigurationId(Container storeDescriptor, boolean createConfig) throws ZxError {
    if(storeDescriptor.has( "bucketConfigurationId" )) {
      return storeDescriptor.getString("bucketConfigurationId");
    } else if(storeDescriptor.has( "uuid" )) {
      return storeDescriptor.getString("uuid");
    } else {
      S3BucketConfiguration s3BucketConfiguration;
      // A non-blank region wins over a url. A region gives an HTTPS configuration with no
      // endpoint; a url gives one with that endpoint, no region, and signature version "V2" unless
      // the descriptor names another. With neither, the call fails with INVALID_CREDENTIALS.
      if(storeDescriptor.has( "region" ) && StringUtils.isNotBlank( storeDescriptor.getString("region") )) {
        s3BucketConfiguration = new S3BucketConfiguration(
          null,
          storeDescriptor.getString( "accessKey" ),
          storeDescriptor.getString( "secret" ),
          storeDescriptor.getString( "bucketName" ),
          storeDescriptor.optString( "prefix", "" ),
          S3FS.Protocol.HTTPS,
          storeDescriptor.getString( "region" ),
          null,
          StoreType.fromString(storeDescriptor.getString("storeType"))
        );
      } else if(storeDescriptor.has( "url" ) && StringUtils.isNotBlank( storeDescriptor.getString("url") )) {
        s3BucketConfiguration = new S3BucketConfiguration(
          null,
          storeDescriptor.getString( "accessKey" ),
          storeDescriptor.getString( "secret" ),
          storeDescriptor.getString( "bucketName" ),
          storeDescriptor.optString( "prefix", "" ),
          S3FS.Protocol.HTTPS,
          null,
          storeDescriptor.getString( "url" ),
          StoreType.fromString(storeDescriptor.getString("storeType")),
          storeDescriptor.optString( "signatureVersion", "V2" )
        );
      } else {
        throw new ZxError(ErrorCodes.INVALID_CREDENTIALS);
      }

      // An equal configuration already in the global list, by S3BucketConfiguration.equals, is
      // reused by its uuid instead of being added a second time.
      Optional<S3BucketConfiguration> existing = mConfigProvider
        .getGlobalConfig()
        .getS3BucketConfigurations()
        .stream()
        .filter( it -> it.equals(s3BucketConfiguration) )
        .findFirst();

      if(existing.isPresent()) {
        return existing.get().getUuid();
      } else {
        // When createConfig is false, the returned uuid belongs to a configuration that is not
        // saved in the global configuration.
        if(createConfig) {
          mConfigProvider
            .getGlobalConfig()
            .addElement(mAttributeList.s3BucketConfigurations, s3BucketConfiguration);
        }
        return s3BucketConfiguration.getUuid();
      }
    }
  }
}
