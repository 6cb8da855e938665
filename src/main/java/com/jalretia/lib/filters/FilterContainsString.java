/*
 * Keeps files whose absolute path contains a given string and passes them to the child filter; all
 * other files are excluded.
 */
package com.jalretia.lib.filters;

import java.io.File;

import javax.annotation.Nonnull;

import org.openzal.zal.lib.Filter;

public class FilterContainsString implements Filter<File>
{
  private String mCurrentString;
  private Filter<File> mChildFilter = new FilterPassAll<>();

  public FilterContainsString(@Nonnull String current)
  {
    mCurrentString = current;
  }

  @Override
  public boolean filterOut(File file)
  {
    // The match is a case-sensitive substring test on the absolute path, so it can match any
    // directory segment as well as the file name.
    if( file.getAbsolutePath().contains( mCurrentString ) )
    {
      return mChildFilter.filterOut( file );
    }

    return true;
  }

  @Override
  public void setChildFilter(Filter<File> file)
  {
    mChildFilter = file;
  }
}
