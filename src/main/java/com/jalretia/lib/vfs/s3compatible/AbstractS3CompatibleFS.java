package com.jalretia.lib.vfs.s3compatible;

import com.amazonaws.services.s3.model.StorageClass;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

/**
 * A file system over one bucket of an S3-style object store. Files are objects keyed by their path
 * without the leading "/", and a directory is an empty marker object whose key ends with "/".
 */
public abstract class AbstractS3CompatibleFS implements ZxVFS
{
  public abstract ActivityManager getActivityManager();

  public abstract AbstractS3CompatibleClient getClient();

  public abstract String getBucketName();

  public abstract VfsError wrapException(Throwable throwable);

  public abstract AbstractS3CompatibleDirectory buildDirectoryInstance(AbsolutePath path);

  public abstract AbstractS3CompatibleFile buildFileInstance(AbsolutePath path);

  public abstract boolean useInfrequentAccess();

  public abstract long getInfrequentAccessThreshold();

  public abstract boolean useIntelligentTiering();

  /**
   * Whether the store copies objects itself; decided by the store type alone.
   */
  @Override
  public final boolean supportCopy()
  {
    switch (getStoreType())
    {
      case SCALITY_S3:
      case CEPH:
      case MINIO:
        return true;

      case CLOUDIAN:
      case EMC:
      case CUSTOM_S3:
        return false;

      case YANDEX:
      case ALIBABA:
      case S3:
        return true;
    }

    throw new UnsupportedOperationException();
  }

  /**
   * A copy from this file system to the destination can be done by the store when both are of
   * one kind, the store copies, and one client reaches both buckets.
   */
  public boolean supportCopy(AbstractS3CompatibleFS destination)
  {
    return supportCopy()
      && getClass().equals(destination.getClass())
      && getClient().equals(destination.getClient());
  }

  /**
   * The storage class of a new object: intelligent tiering when it is on, infrequent access when
   * it is on and the object has at least the threshold size, standard otherwise.
   */
  public String getStorageClassForObjectWithSize(long size)
  {
    if (useIntelligentTiering())
    {
      return StorageClass.IntelligentTiering.toString();
    }
    if (useInfrequentAccess() && size >= getInfrequentAccessThreshold())
    {
      return StorageClass.StandardInfrequentAccess.toString();
    }
    return StorageClass.Standard.toString();
  }

  /**
   * The object key of the path, e.g. "/a/b" gives "a/b".
   */
  @Override
  public String normalizePath(AbsolutePath path)
  {
    return AbstractS3CompatibleFile.getFileKey(path);
  }
}
