package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.walker.DirectoryWalker;
import com.tordara.jalretia.lib.vfs.walker.VfsFilter;

import java.util.Collection;
import java.util.Set;

/**
 * Collects the paths of the files the filter accepts that are not among the expected ones, at any
 * depth below the start directory.
 */
public class UnexpectedFilesWalker extends DirectoryWalker<String>
{
  private final Set<String> mExpectedPaths;

  public UnexpectedFilesWalker(VfsFilter filter, Set<String> expectedPaths)
  {
    super(filter, -1);
    mExpectedPaths = expectedPaths;
  }

  @Override
  protected void handleFile(File file, int depth, Collection<String> results)
  {
    String path = file.getPath().toString();
    if (!mExpectedPaths.contains(path))
    {
      results.add(path);
    }
  }

  /**
   * A missing start directory holds nothing unexpected.
   */
  public void doInspectDirectory(Directory directory, Collection<String> results) throws VfsError
  {
    if (directory.exists().syncAndGet())
    {
      walk(directory, results);
    }
  }
}
