/*
 * Builds a ZxVFS for a store descriptor held in an IContainer and keeps it in a map, so later
 * calls with an equal descriptor return the same instance. build reads the store type key and
 * dispatches to the OpenIO, Swift or S3 factory or to the local FSProvider. For S3-style stores it
 * first makes sure the descriptor carries a bucket configuration id. resolveBucketConfigurationId
 * takes that id from the id itself, from a region or from a URL.
 */
package com.tordara.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.s3.NewS3StoreDescriptor;
import com.tordara.jalretia.lib.s3.S3BucketConfiguration;
import com.tordara.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.tordara.jalretia.lib.s3.S3FSFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.openio.OpenIOFSFactory;
import com.tordara.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.s3.S3FS;
import com.tordara.jalretia.lib.vfs.swift.SwiftFSFactory;
import com.tordara.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.utils.FSProvider;

import java.util.HashMap;

@Singleton
public class FSFactory {
  private final OpenIOFSFactory mOioFSFactory;
  private final SwiftFSFactory mSwiftFSFactory;
  private final S3FSFactory mS3FSFactory;
  private final FSProvider mFsProvider;
  /**
   * Cache keyed by the descriptor container, so lookups depend on IContainer equality and hashing.
   */
  private final HashMap<IContainer, ZxVFS> mFSs;
  @Inject
  public FSFactory(
    OpenIOFSFactory oioFSFactory,
    SwiftFSFactory swiftFSFactory,
    S3FSFactory s3FSFactory,
    FSProvider fsProvider
  ) {
    mOioFSFactory = oioFSFactory;
    mSwiftFSFactory = swiftFSFactory;
    mS3FSFactory = s3FSFactory;
    mFsProvider = fsProvider;
    mFSs = new HashMap<>();
  }

  public ZxVFS build(IContainer storeDescriptor) throws ZxError {
    if(!mFSs.containsKey(storeDescriptor)) {
      ZxVFS vfs;
      // An unknown type string falls back to LOCAL in StoreType.fromString, so such descriptors
      // are built as local volumes.
      StoreType storeType  = StoreType.fromString(storeDescriptor.get(StoreDescriptor.STORE_TYPE));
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
        case CUSTOM_S3:
          // Writes the resolved id into the caller's container, so the descriptor built below, and
          // any later user of the same container, sees it.
          if (!storeDescriptor.has("bucketConfigurationId")) {
            storeDescriptor.put(
              "bucketConfigurationId", IContainer.Value.from(
                resolveBucketConfigurationId(storeDescriptor)));
          }
          vfs = mS3FSFactory.create(S3CompatibleStoreDescriptor.fromContainer(storeDescriptor, storeType));
          break;
        case S3:
          // Same id resolution as the S3-compatible types, but plain S3 builds a
          // NewS3StoreDescriptor with no explicit type argument.
          if (!storeDescriptor.has("bucketConfigurationId")) {
            storeDescriptor.put(
              "bucketConfigurationId", IContainer.Value.from(
                resolveBucketConfigurationId(storeDescriptor)));
          }
          vfs = mS3FSFactory.create(NewS3StoreDescriptor.fromContainer(storeDescriptor));
          break;
        // The root path comes from the volumeRootPath key that FileBlobStoreDescriptor stores.
        case LOCAL:
          vfs = mFsProvider.getVFS(new AbsolutePath(storeDescriptor.get(
            FileBlobStoreDescriptor.VOLUME_ROOT_PATH)));
          break;
        // MINIO and SPROXYD reach this branch and raise UnsupportedOperationException.
        default:
          throw new UnsupportedOperationException();
      }
      // The entry is stored after any bucket id was added, so the key is the changed container.
      mFSs.put(storeDescriptor, vfs);
    }
    return mFSs.get(storeDescriptor);
  }

  /**
   * Resolution order is an existing bucketConfigurationId first, then a region-based
   * configuration, then a URL-based one. With none of these keys it throws ZxError
   * INVALID_CREDENTIALS. Built configurations always use HTTPS, and the prefix is empty when none
   * is given.
   */
  private String resolveBucketConfigurationId(IContainer storeDescriptor)
    throws ZxError {
    if (storeDescriptor.has("bucketConfigurationId")) {
      return storeDescriptor.get("bucketConfigurationId");
    } else if (storeDescriptor.has("region")) {
      // Region-based endpoint: the URL argument is null.
      return new S3BucketConfiguration(null,
        storeDescriptor.get("accessKey"),
        storeDescriptor.get("secret"),
        storeDescriptor.get("bucketName"),
        storeDescriptor.getOrDefault("prefix", ""),
        S3FS.Protocol.HTTPS,
        storeDescriptor.get("region"),
        null, StoreType.fromString(storeDescriptor.get(StoreDescriptor.STORE_TYPE))).getUuid();
    } else if (storeDescriptor.has("url")) {
      // URL-based endpoint: the region argument is null.
      return new S3BucketConfiguration(null,
        storeDescriptor.get("accessKey"),
        storeDescriptor.get("secret"),
        storeDescriptor.get("bucketName"),
        storeDescriptor.getOrDefault("prefix", ""),
        S3FS.Protocol.HTTPS, null, storeDescriptor.get("url"),
        StoreType.fromString(storeDescriptor.get(StoreDescriptor.STORE_TYPE))).getUuid();
    } else {
      throw new ZxError(ErrorCodes.INVALID_CREDENTIALS);
    }
  }
}
