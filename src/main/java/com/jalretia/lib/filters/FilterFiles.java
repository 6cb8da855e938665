/*
 * Keeps virtual-filesystem files whose name both starts with a prefix and ends with a suffix,
 * passing them to the child filter; all others are excluded.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.vfs.File;

import org.openzal.zal.lib.Filter;

public class FilterFiles implements Filter<File>
{
  private final String mPrefix;
  private final String mSuffix;
  private Filter<File> mChildFilter;

  public FilterFiles(
    String prefix,
    String suffix
  )
  {
    mPrefix = prefix;
    mSuffix = suffix;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut( File itemInfo )
  {
    String fileName = itemInfo.getName();
    // Only the name is tested, not the path. With prefix "db-" and suffix ".tar.gz", "db-5.tar.gz"
    // goes to the child and "db-5.tar" is excluded.
    if(fileName.startsWith(mPrefix) && fileName.endsWith(mSuffix))
    {
      return mChildFilter.filterOut( itemInfo );
    }

    return true;
  }

  @Override
  public void setChildFilter( Filter<File> file )
  {
    mChildFilter = file;
  }
}
