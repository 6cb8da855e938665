/*
 * Supplies a pair of filters for a volume walk. One drops the directories that VfsUtils marks as
 * system directories, and the other drops files named with the ".tmp" suffix.
 */
package com.jalretia.modules.backup.operations.externalbackup;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsUtils;

import org.openzal.zal.lib.Filter;

/**
 * What a volume migration leaves out: system directories such as "lost+found", and contents still
 * being written (".tmp").
 */
public class FileAndDirectoryFilter
{
  private static final String TMP_EXT = ".tmp";

  public Filter<Directory> getDirFilter()
  {
    return new Filter<Directory>()
    {
      @Override
      public boolean filterOut(Directory directory)
      {
        // Returning true leaves the directory out.
        return VfsUtils.skipSystemDirectory(directory);
      }

      // Child filters are ignored, so nothing is chained below these filters.
      @Override
      public void setChildFilter(Filter<Directory> filter)
      {
      }
    };
  }

  public Filter<File> getFileFilter()
  {
    return new Filter<File>()
    {
      @Override
      public boolean filterOut(File file)
      {
        // The suffix check is case-sensitive, so "blob.TMP" is kept.
        return file.getName().endsWith(TMP_EXT);
      }

      @Override
      public void setChildFilter(Filter<File> filter)
      {
      }
    };
  }
}
