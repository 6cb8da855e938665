/*
 * Object size and last-modified time, used by file size() and lastModified().
 */
package com.tordara.jalretia.lib.vfs.s3compatible;

public interface ObjectMetadataWrapper {
  long getContentLength();

  long getLastModifiedTime();
}
