package com.tordara.jalretia.lib.filters;

import com.jalretia.lib.vfs.File;

import javax.annotation.Nonnull;

/**
 * FilterStartsWith class
 * This filter filters out all files which do not start with the
 * given string; the other files are passed to the child filter.
 */
public class FilterStartsWith implements Filter<File> {

  private String      mCurrentString  ;
  private Filter<File> mChildFilter    ;

  /**
   * Constructs a FilterStartsWith
   * This filter filters out files which do not start with the given string.
   *
   * @param current
   */
  public FilterStartsWith ( @Nonnull String current ){
    // Set here so a matching file always has a child to delegate to; setChildFilter must not be
    // given null.
    mChildFilter   = new FilterPassAll<File>()  ;
    mCurrentString = current       ;
  }

  /**
   * Filter out an file if the file does not start with the given
   * string.
   *
   * @param file
   */
  public boolean filterOut ( File file ) {
    // Check if file start with the given string
    if( file.getName().startsWith( mCurrentString ) ) {
      // The prefix match is case-sensitive and an empty prefix matches every name. A file kept
      // here can still be dropped by the child.
      return mChildFilter.filterOut( file );
    }
    // If the file does not start with the given string, it will be
    // filtered out.
    return true;
  }

  /**
   * Set next filter, this filter is used if this filter
   * does not match
   *
   * @param filter
   */
  public void setChildFilter ( Filter<File> filter ){
    mChildFilter = filter;
  }

}
