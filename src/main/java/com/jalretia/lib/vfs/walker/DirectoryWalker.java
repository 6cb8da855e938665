package com.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.vfs.walker.VfsFilter;
import com.tordara.jalretia.lib.vfs.walker.VfsFilterUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Walks a directory tree depth first. Each directory is handed to handleDirectory, which decides
 * whether the walk enters it; the files of an entered directory go to handleFile, then its
 * subdirectories are walked. The filter leaves out files and directories it does not accept, and
 * the depth limit (negative for none) stops the walk below that depth; the start is depth 0.
 */
public abstract class DirectoryWalker<T>
{
  private final VfsFilter mFilter;
  private final int       mDepthLimit;

  protected DirectoryWalker()
  {
    this(VfsFilterUtils.TRUE, -1);
  }

  protected DirectoryWalker(VfsFilter filter, int depthLimit)
  {
    mFilter = filter == null ? VfsFilterUtils.TRUE : filter;
    mDepthLimit = depthLimit;
  }

  protected final void walk(Directory startDirectory, Collection<T> results) throws VfsError
  {
    walk(startDirectory, 0, results);
  }

  private void walk(Directory directory, int depth, Collection<T> results) throws VfsError
  {
    if (!handleDirectory(directory, depth, results))
    {
      return;
    }
    int childDepth = depth + 1;
    if (mDepthLimit >= 0 && childDepth > mDepthLimit)
    {
      return;
    }
    for (Iterator<File> files = directory.fileIterator().syncAndGet(); files.hasNext(); )
    {
      File file = files.next();
      if (mFilter.accept(file))
      {
        handleFile(file, childDepth, results);
      }
    }
    for (Iterator<Directory> directories = directory.directoryIterator().syncAndGet(); directories.hasNext(); )
    {
      Directory child = directories.next();
      if (mFilter.accept(child))
      {
        walk(child, childDepth, results);
      }
    }
  }

  /**
   * Whether to enter the directory; every directory is entered unless overridden.
   */
  protected boolean handleDirectory(Directory directory, int depth, Collection<T> results) throws VfsError
  {
    return true;
  }

  protected void handleFile(File file, int depth, Collection<T> results) throws VfsError
  {
  }
}
