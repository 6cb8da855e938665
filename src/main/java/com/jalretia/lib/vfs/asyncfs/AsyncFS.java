package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioFS;

/**
 * VFS over a local directory whose files are read and written through asynchronous file channels:
 * a read or write returns at once and its future completes when the channel is done.
 */
public class AsyncFS extends NioFS
{
  private final AsyncDirectory mRoot;

  public AsyncFS(final AbsolutePath realRoot)
  {
    super(realRoot);
    mRoot = new AsyncDirectory(this, "/", realRoot);
  }

  @Override
  public Directory getRoot()
  {
    return mRoot;
  }

  @Override
  public ZxVFS subFS(String path)
  {
    return new AsyncFS(mRoot.resolveDirectory(new RelativePath(path)).getPath());
  }
}
