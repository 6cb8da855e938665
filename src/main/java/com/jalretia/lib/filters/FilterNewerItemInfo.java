/*
 * Excludes items whose sequence is below a threshold and passes the rest to the child filter.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class FilterNewerItemInfo implements Filter<ItemInfo> {

  private Filter<ItemInfo> mChildFilter;
  private final int mSequence;

  public FilterNewerItemInfo(
    int sequence
  ) {
    mSequence = sequence;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo) {
    // With mSequence 10, sequence 9 is excluded, while 10 and above go to the child.
    if(itemInfo.sequence < mSequence)
      return true;
    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter) {
    mChildFilter = filter;
  }
}
