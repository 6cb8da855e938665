/*
 * Resolves single names into AsyncFile and AsyncDirectory objects of the same file system, so
 * children also use asynchronous channels.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioDirectory;

/**
 * A directory of an AsyncFS; what it resolves belongs to the AsyncFS too.
 */
class AsyncDirectory extends NioDirectory
{
  AsyncDirectory(final ZxVFS vfs, String name, final AbsolutePath path)
  {
    super(vfs, name, path);
  }

  @Override
  public File resolveFile(String name)
  {
    // Any name containing "/" is rejected, for example "a/b"; only direct children resolve.
    if (name.contains("/"))
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new AsyncFile(mNioFS, this, name);
  }

  @Override
  public Directory resolveDirectory(String name)
  {
    if (name.contains("/"))
    {
      throw new RuntimeException("Cannot handle a path.");
    }
    // The child's path is this directory's absolute path with the name added.
    return new AsyncDirectory(mNioFS, name, mAbsolutePath.addChild(name));
  }
}
