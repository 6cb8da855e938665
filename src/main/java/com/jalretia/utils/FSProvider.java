/*
 * Resolves absolute paths against a virtual file system. It first makes them relative to the VFS
 * root path, then asks the root for the file or directory.
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;

import javax.annotation.Nonnull;

public class FSProvider
{
  @Nonnull
  private final ZxVFS mVfs;
  private static final String ZIMBRA_CONF = "/opt/zimbra/conf";
  private static final String JALRETIA_LIB = "/opt/zimbra/lib/ext/jalretia";

  @Inject
  public FSProvider(
    @Nonnull ZxVFS vfs)
  {
    mVfs = vfs;
  }

  @Nonnull
  public Directory getDirectory(
    @Nonnull AbsolutePath path)
  {
    return mVfs.getRoot().resolveDirectory(toRelative(path));
  }

  @Nonnull
  public File getFile(
    @Nonnull AbsolutePath path)
  {
    return mVfs.getRoot().resolveFile(toRelative(path));
  }

  @Nonnull
  private RelativePath toRelative(AbsolutePath path) {
    return path.relativeTo(mVfs.getRoot().getPath());
  }

  public long getAvailableSpace()
  {
    return mVfs.getAvailableSpace();
  }

  @Nonnull
  public ZxVFS getVFS()
  {
    return mVfs;
  }

  /**
   * Returns a sub file system built from the path's string form, not resolved through toRelative.
   */
  @Nonnull
  public ZxVFS getVFS(final AbsolutePath path) {
    return mVfs.subFS(path.toString());
  }

}
