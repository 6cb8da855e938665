/*
 * Walks a directory tree, runs every registered check on each directory and file it visits, and
 * counts both. Below the root, only directories named msg in any case, or made only of digits, are
 * accepted. A false from any check makes handleDirectory return false, and the later checks are
 * not run for that directory. Checks must be added before doInspectDir, which logs a VFS error and
 * does not rethrow it.
 */
package com.jalretia.modules.powerstore.hsm;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.walker.DirectoryWalker;
import com.tordara.jalretia.lib.vfs.walker.VfsFilter;

import java.util.ArrayList;
import java.util.Collection;

public class HSMFileSystemInspector extends DirectoryWalker
{
  private ArrayList<HSMFileSystemCheck> mChecksToDo;
  private int mInspectedDirectory;
  private int mInspectedFiles;

  public HSMFileSystemInspector()
  {
    mChecksToDo =
      new ArrayList<HSMFileSystemCheck>();
    mInspectedDirectory = 0;
    mInspectedFiles = 0;
  }

  public HSMFileSystemInspector(VfsFilter filter)
  {
    super(filter, -1);
    mChecksToDo =
      new ArrayList<>();
    mInspectedDirectory = 0;
    mInspectedFiles = 0;
  }

  public void addCheckToDo(HSMFileSystemCheck check)
  {
    mChecksToDo.add(check);
  }

  @Override
  protected boolean handleDirectory(Directory directory, int depth, Collection results)
  {
    // The root at depth 0 is accepted whatever its name; at depth 1, for example, "12" and "MSG"
    // pass, while "12a" is skipped and not counted.
    if(depth > 0)
    {
      String dirName = directory.getName();
      if(!dirName.toLowerCase().equals("msg") && !dirName.matches("\\d+"))
      {
        ZELog.powerstore.debug("Skipping directory: " + directory.getPath());
        return false;
      }
    }

    // The counter is increased before the checks run, so a directory that a check rejects is still
    // counted.
    ++mInspectedDirectory;
    for(HSMFileSystemCheck check : mChecksToDo)
    {
      if(!check.doCheckDirectory(directory, depth))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void handleFile(File file, int depth, Collection results)
  {
    // Return values of doCheckFile are ignored, so every check sees every file.
    ++mInspectedFiles;
    for(HSMFileSystemCheck check : mChecksToDo)
    {
      check.doCheckFile(file);
    }
  }

  public void doInspectDir(Directory directory)
  {
    // The results list is created for each call and then discarded; checks keep their own results.
    final ArrayList results = new ArrayList();
    try
    {
      walk(directory, results);
    } catch (VfsError vfsError)
    {
      ZELog.powerstore.warn(vfsError.getMessage());
    }
  }

  /**
   * The counters are never reset, so the totals add up over every doInspectDir call on this
   * instance.
   */
  public int getInspectedFileNumber()
  {
    return mInspectedFiles;
  }

  public int getInspectedDirectoryNumber()
  {
    return mInspectedDirectory;
  }
}
