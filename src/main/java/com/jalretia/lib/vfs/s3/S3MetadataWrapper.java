/*
 * Holds the content length and last-modified time of one S3 object, taken once from the SDK's
 * ObjectMetadata or given directly.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;

/**
 * What is known about one S3 object: its length and last modification.
 */
public class S3MetadataWrapper implements ObjectMetadataWrapper
{
  /**
   * Both values are primitives copied at construction, so later changes to the source metadata are
   * not seen.
   */
  private final long   mContentLength;
  private final long   mLastModifiedTime;

  public S3MetadataWrapper(ObjectMetadata metadata)
  {
    // A missing last-modified date becomes 0 rather than being dereferenced.
    this(
      metadata.getContentLength(),
      metadata.getLastModified() == null ? 0L : metadata.getLastModified().getTime(),
      metadata.getStorageClass()
    );
  }

  public S3MetadataWrapper(long contentLength, long lastModifiedTime, String storageClass)
  {
    mContentLength = contentLength;
    mLastModifiedTime = lastModifiedTime;
  }

  @Override
  public long getContentLength()
  {
    return mContentLength;
  }

  @Override
  public long getLastModifiedTime()
  {
    return mLastModifiedTime;
  }
}
