package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

import javax.annotation.Nonnull;

/**
 * A collection of common filters. This class exposes only
 * static method to obtain {@link VfsFilter} implementations.
 */
public class VfsFilterUtils {

  private VfsFilterUtils() {
  }

  /**
   * A generic filter that accept all every possible {@link Directory} and {@link File}.
   */
  public static final VfsFilter TRUE =
    new VfsFilter() {
      @Override public boolean accept(File file) {
        return true;
      }

      @Override public boolean accept(Directory directory) {
        return true;
      }
    };

  /**
   * A generic filter that accept all every possible {@link Directory}.
   */
  public static final DirectoryFilter DIRECTORY_TRUE = DirectoryFilter.TRUE;

  /**
   * A generic filter that accept all every possible {@link File}.
   */
  public static final FileFilter FILE_TRUE = FileFilter.TRUE;

  /**
   * Builds a {@link VfsFilter} that is an OR composition of the provided filters. This filter is
   * applied for both Files and Directories.
   *
   * @param filters filters to apply with an OR composition
   *
   * @return a filter that return true if one of the filter in the array returns true.
   */
  public static VfsFilter or(@Nonnull VfsFilter[] filters) {
    // An empty array gives TRUE, so everything is accepted rather than nothing.
    if (filters.length == 0) {
      return TRUE;
    }

    return new VfsFilter() {
      // This keeps a reference to the caller's array, not a copy, so later changes to that array
      // change this filter.
      VfsFilter[] mVfsFilters = filters;

      @Override public boolean accept(File file) {
        return acceptFileOrDirectory(Optional.of(file), Optional.empty(), true);
      }

      @Override public boolean accept(Directory directory) {
        return acceptFileOrDirectory(Optional.empty(), Optional.of(directory), false);
      }

      // Exactly one Optional is present, chosen by isFile. get() is only called on that one.
      private boolean acceptFileOrDirectory(Optional<File> file,
        Optional<Directory> directory, boolean isFile) {
        boolean filterResult = false;
        // Stops at the first filter that accepts, so the filters after it are not consulted.
        for (int i = 0; !filterResult && i < mVfsFilters.length; i++) {
          if (isFile) {
            filterResult = mVfsFilters[i].accept(file.get());
          } else {
            filterResult = mVfsFilters[i].accept(directory.get());
          }
        }
        return filterResult;
      }
    };
  }
}
