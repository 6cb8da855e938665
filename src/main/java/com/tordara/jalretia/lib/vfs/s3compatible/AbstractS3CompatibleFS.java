/*
 * Base for S3-style filesystems: it supplies the client, bucket name, activity manager and error
 * wrapping that the directory and file classes use, and it decides copy support from the store
 * type.
 */
package com.tordara.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

public abstract class AbstractS3CompatibleFS implements ZxVFS {
  public abstract ActivityManager getActivityManager();

  public abstract AbstractS3CompatibleClient getClient();

  public abstract String getBucketName();

  public abstract VfsError wrapException(Throwable throwable);

  @Override
  public final boolean supportCopy() {
    // Each listed store type returns a fixed answer; a type not covered falls through to the
    // UnsupportedOperationException.
    switch (getStoreType()) {
      case SCALITY_S3:
      case CEPH:
        return true;

      case CLOUDIAN:
        return false;

      case EMC:
        return false;

      case YANDEX:
      case ALIBABA:
      case S3:
        return true;

      case CUSTOM_S3:
        return false;
    }

    throw new UnsupportedOperationException();
  }
}
