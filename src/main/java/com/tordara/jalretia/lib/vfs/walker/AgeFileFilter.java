package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

/**
 * A {@link VfsFilter} that filters only existing files that have a "modified time"
 * older than a given start time.
 */
public class AgeFileFilter implements FileFilter {

  private final long mStartTime;

  /**
   * Builds a {@link AgeFileFilter} instance that cuts files using a filter on the modification
   * time.
   *
   * @param startTime the time that identify older files
   */
  public AgeFileFilter(long startTime) {
    mStartTime = startTime;
  }

  /**
   * Every directory is accepted. The age check applies to files only.
   */
  @Override public boolean accept(Directory file) {
    return true;
  }

  /**
   * Null is rejected with IllegalArgumentException. A missing file is never accepted, and one
   * modified exactly at the start time is rejected because the comparison is strict.
   */
  @Override public boolean accept(File file) {
    if (file == null) {
      throw new IllegalArgumentException("No specified file");
    }

    try {
      if (!file.exists().syncAndGet()) {
        return false;
      }
      return file.lastModified().syncAndGet() < mStartTime;
    } catch (VfsError vfsError) {
      // TODO: manage exception
      throw new RuntimeException(vfsError);
    }
  }
}
