/*
 * Excludes anything that is not a directory and passes directories to the child filter.
 */
package com.jalretia.lib.filters;

import java.io.File;

import org.openzal.zal.lib.Filter;

public class FilterOnlyDirectory implements Filter<File> {

  private Filter<File> mChildFilter;

  public FilterOnlyDirectory() {
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(File itemInfo) {
    // java.io.File.isDirectory is false for paths that do not exist, so missing paths are excluded
    // too.
    if(!itemInfo.isDirectory())
      return true;
    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<File> filter) {
    mChildFilter = filter;
  }
}
