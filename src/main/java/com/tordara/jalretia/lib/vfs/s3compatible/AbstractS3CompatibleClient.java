package com.tordara.jalretia.lib.vfs.s3compatible;

import java.io.InputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Base for clients tied to one bucket. Operations that take no explicit bucket work on the bucket
 * given to the constructor.
 */
public abstract class AbstractS3CompatibleClient {
  protected final String mBucketName;

  public AbstractS3CompatibleClient(String bucketName) {
    mBucketName = bucketName;
  }

  public abstract boolean checkAvailability();

  public abstract ObjectMetadataWrapper getMetadata(String key);

  public Iterator<String> getKeysWithPrefixIncludeAllSubKeys(String keyPrefix) {
    return getKeysWithPrefix(keyPrefix, true);
  }

  public Iterator<String> getKeysWithPrefix(String keyPrefix) {
    return getKeysWithPrefix(keyPrefix, false);
  }

  // Implement a keys iterator so that we can do iteration without
  // having to create a temporary list.
  protected abstract Iterator<String> getKeysWithPrefix(
    String keyPrefix, boolean includeAllSubKeys);

  public abstract long copy(String source_key,
    String source_bucket,
    String dest_key,
    String dest_bucket);

  /**
   * This is copy-then-delete in the same bucket, not an atomic move. If the copy throws, the
   * source is kept; if the delete fails, both keys exist.
   */
  public void move(String src, String dst) {
    copy(src, getBucketName(), dst, getBucketName());
    delete(src);
  }

  public abstract boolean checkExists(@Nonnull String key);

  public abstract void delete(Iterator<String> keysIterator);

  public abstract void delete(String key);

  public abstract void createBucket();

  /**
   * Empty the current bucket.
   */
  public void emptyBucket() {
    // A null prefix stands for the whole bucket.
    emptyBucket(null);
  }

  public void emptyBucket(String keyPrefix) {
    emptyBucket(keyPrefix, false);
  }

  public abstract void abortMultipartUpload(String key, String uploadId);

  /**
   * Empty the current bucket.
   *
   * @param keyPrefix           empty only a section of the bucket
   * @param abortMultiparts     delete ongoing multiparts
   */
  public abstract void emptyBucket(String keyPrefix, boolean abortMultiparts);

  /*****************************************************************************************************
   * Read operations
   ****************************************************************************************************/

  public abstract InputStream get(String key);

  public String getBucketName() {
    return mBucketName;
  }
}
