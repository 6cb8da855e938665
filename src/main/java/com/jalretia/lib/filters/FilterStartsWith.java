/*
 * Keeps only files whose name begins with a fixed prefix, hands matching files to a replaceable
 * child filter and filters out all others.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.vfs.File;

import javax.annotation.Nonnull;

import org.openzal.zal.lib.Filter;

public class FilterStartsWith implements Filter<File>
{
   private String                   mCurrentString;
   private Filter<File> mChildFilter;

   public FilterStartsWith(@Nonnull String current)
   {
      mChildFilter = new FilterPassAll<File>();
      mCurrentString = current;
   }

   @Override
   public boolean filterOut(File aBoundInfo)
   {
      // The prefix test is case-sensitive; an empty prefix matches every name, which leaves the
      // decision to the child filter alone.
      if (aBoundInfo.getName().startsWith(mCurrentString))
      {
         return mChildFilter.filterOut(aBoundInfo);
      }
      else
      {
         return true;
      }
   }

   @Override
   public void setChildFilter(Filter<File> aChildFilter)
   {
      mChildFilter = aChildFilter;
   }
}
