package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

/**
 * An interface that describes a Filter for Vfs Objects. (Directories and File.) This {@code
 * VfsFilter} interface is composed by two methods.
 */
public interface VfsFilter {

  /**
   * Implements file acceptance.
   *
   * @param file the {@link File} to be verified.
   *
   * @return {@code true} if and only if {@code file} is accepted, {@code false} otherwise.
   */
  boolean accept(File file);

  /**
   * Implements directory acceptance.
   *
   * @param directory the {@link Directory} to be verified.
   *
   * @return {@code true} if and only if {@code directory} is accepted, {@code false} otherwise.
   */
  boolean accept(Directory directory);
}
