package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

/**
 * Interface used to identify {@link VfsFilter} which accept {@link File}s only.
 */
public interface FileFilter extends VfsFilter {

  /**
   * A {@link FileFilter} that accepts every possible {@link File}.
   */
  FileFilter TRUE = (File file) -> true;

  /**
   * Implements directory acceptance. Always reject a {@link Directory}. This method return false for
   * every possible {@link Directory}.
   *
   * @param directory a {@link Directory}
   *
   * @return false always
   */
  @Override
  default boolean accept(Directory directory) {
    // This default rejects every directory, so a lambda need only implement the file method, as
    // TRUE does.
    return false;
  }
}
