package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

/**
 * Interface used to identify {@link VfsFilter} which accept {@link Directory}s only.
 */
public interface DirectoryFilter extends VfsFilter {

  /**
   * A {@link DirectoryFilter} that accepts every possible {@link Directory}.
   */
  DirectoryFilter TRUE = (Directory directory) -> true;

  /**
   * Implements file acceptance. Always reject a {@link File}. This method return false for
   * every possible {@link File}.
   *
   * @param file a {@link File}
   *
   * @return false always
   */
  @Override
  default boolean accept(File file) {
    // This default rejects every file, so a lambda need only implement the directory method, as
    // TRUE does.
    return false;
  }
}
