/*
 * Adapts an OSS ObjectMetadata to the S3-compatible metadata interface, passing the content length
 * straight through.
 */
package com.tordara.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.model.ObjectMetadata;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;

/**
 * Length and last modification of an OSS object.
 */
public class AlibabaMetadataWrapper implements ObjectMetadataWrapper {
  private final ObjectMetadata mMetadata;

  public AlibabaMetadataWrapper(ObjectMetadata metadata) {
    mMetadata = metadata;
  }

  @Override
  public long getContentLength() {
    return mMetadata.getContentLength();
  }

  @Override
  public long getLastModifiedTime() {
    // An object without a last-modified date reports 0 rather than failing; otherwise the date's
    // epoch milliseconds are returned.
    return mMetadata.getLastModified() == null ? 0L : mMetadata.getLastModified().getTime();
  }
}
