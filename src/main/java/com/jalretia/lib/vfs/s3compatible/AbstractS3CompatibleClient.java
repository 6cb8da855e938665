/*
 * Provides a base for clients of S3-compatible storage that are bound to one bucket. Subclasses
 * implement the storage operations, while the overloads here route to them with fixed flags or a
 * null prefix.
 */
package com.jalretia.lib.vfs.s3compatible;

import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.VfsError;

import java.io.InputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

public abstract class AbstractS3CompatibleClient
{
  protected final String mBucketName;

  public AbstractS3CompatibleClient(String bucketName)
  {
    mBucketName = bucketName;
  }

  public abstract boolean checkAvailability();

  public abstract ObjectMetadataWrapper getMetadata(String key);

  /**
   * Lists keys under the prefix with sub-keys included, by passing true to the abstract listing
   * method.
   */
  public Iterator<String> getKeysWithPrefixIncludeAllSubKeys(String key)
  {
    return getKeysWithPrefix(key, true);
  }

  public Iterator<String> getKeysWithPrefix(String key)
  {
    return getKeysWithPrefix(key, false);
  }

  protected abstract Iterator<String> getKeysWithPrefix(String prefix, boolean includeAllSubKeys);

  public abstract long copy(AbstractS3CompatibleFile source, AbstractS3CompatibleFile destination) throws VfsError;

  /**
   * Copies first and deletes the source only after copy returns, so if copy throws, the source is
   * kept.
   */
  public void move(AbstractS3CompatibleFile source, AbstractS3CompatibleFile destination) throws VfsError
  {
    copy(source, destination);
    delete(source.getFileKey());
  }

  public abstract boolean checkExists(@Nonnull String key);

  public abstract void delete(Iterator<String> keys);

  public abstract void delete(String key);

  public abstract void createBucket();

  public void emptyBucket()
  {
    // Passes a null prefix with sub-keys excluded; the subclass decides what a null prefix means.
    emptyBucket(null);
  }

  public void emptyBucket(String prefix)
  {
    emptyBucket(prefix, false);
  }

  public abstract void abortMultipartUpload(String key, String id);

  public abstract void emptyBucket(String prefix, boolean includeSubKeys);

  public abstract InputStream get(String key);

  public abstract InputStream get(String key, int start);

  public String getBucketName()
  {
    return mBucketName;
  }

  public abstract void touch(String key);
}
