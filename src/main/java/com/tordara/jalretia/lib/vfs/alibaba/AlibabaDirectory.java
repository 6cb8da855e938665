/*
 * Treats a directory of the Alibaba-backed file system as a prefix key. Children are built as
 * AlibabaDirectory or AlibabaFile over the same AlibabaFS. Creating the directory writes an empty
 * object at its key. Existence checks run as tasks on the file system's activity manager.
 */
package com.tordara.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.model.ObjectMetadata;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import java.io.ByteArrayInputStream;

public class AlibabaDirectory extends AbstractS3CompatibleDirectory {

  private final AlibabaFS mAlibabaFS;

  public AlibabaDirectory(final AlibabaFS alibabaFS, final AbsolutePath absolutePath) {
    super(absolutePath);
    mAlibabaFS = alibabaFS;
  }

  @Override
  protected AbstractS3CompatibleDirectory createDirectory(final AbsolutePath path) {
    return new AlibabaDirectory(mAlibabaFS, path);
  }

  @Override
  protected AbstractS3CompatibleFile createFile(final AbsolutePath path) {
    return new AlibabaFile(mAlibabaFS, path);
  }

  @Override
  protected AbstractS3CompatibleFS getFS() {
    return mAlibabaFS;
  }

  @Override
  protected void create(final String directoryKey) {
    // A zero-length body with an explicit content length of 0 makes the directory key an empty
    // marker object.
    final ObjectMetadata objectMetadata = new ObjectMetadata();
    objectMetadata.setContentLength(0);
    mAlibabaFS
      .getClient()
      .upload(
        getDirectoryKey(),
        new ByteArrayInputStream(new byte[0]),
        objectMetadata
      );

  }

  @Override
  public Future<Boolean, VfsError> exists() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();

    // The root of an unprefixed bucket maps to the empty key, so it is reported as existing at
    // once, with no request.
    if ("".equals(getDirectoryKey(mPath))) {
      // Root folder has no object of its own, return true
      promise.setSuccess(true);
    } else {
      // The check runs later on the activity manager, and any exception becomes the promise's
      // failure instead of being thrown here.
      mAlibabaFS.getActivityManager().addActivity(() -> {
        try {
          ZELog.powerstore.debug("Check " + getDirectoryKey(mPath) + " exists.");
          promise.setSuccess(mAlibabaFS.getClient().checkExists(getDirectoryKey(mPath)));
        } catch (Exception e) {
          promise.setFailure(e);
        }
      });
    }
    return promise;
  }

  @Override
  public int hashCode() {
    // The hash combines the file system and the path, the same two fields that equals compares.
    int result = mAlibabaFS != null ? mAlibabaFS.hashCode() : 0;
    result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final AlibabaDirectory alibabaDirectory = (AlibabaDirectory) o;

    if (mAlibabaFS != null ? !mAlibabaFS.equals(alibabaDirectory.mAlibabaFS) :
      alibabaDirectory.mAlibabaFS != null) {
      return false;
    }
    return mPath != null ? mPath.equals(alibabaDirectory.mPath) :
      alibabaDirectory.mPath == null;
  }
}
