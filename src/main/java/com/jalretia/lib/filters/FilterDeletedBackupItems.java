/*
 * Excludes backup items that are deleted in the selected state, and items whose state cannot be
 * found. All other items go to the child filter.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.modules.backup.v2.BackupItem;

import org.openzal.zal.lib.Filter;

public class FilterDeletedBackupItems implements Filter<BackupItem>
{
  private Filter<BackupItem> mChildFilter = new FilterPassAll<>();

  @Override
  public boolean filterOut( BackupItem itemInfo )
  {
    try {
      if(itemInfo.isDeletedMostRecentInSelectedState())
        return true;
    }
    catch (UnableToFindStateInDateError unableToFindStateInDateError) {
      // An item with no state at the selected date is treated like a deleted one and dropped.
      return true;
    }
    return mChildFilter.filterOut( itemInfo );
  }

  @Override
  public void setChildFilter( Filter<BackupItem> chatItemFilter )
  {
    mChildFilter = chatItemFilter;
  }
}
