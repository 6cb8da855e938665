package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.MetadataState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Selects the states a purge keeps under a retention of some days: those still current at the
 * limit (now less the retention), that is without an end or ended after it, except a deletion
 * made before it. An object left with no state is purged whole. A retention of zero days or less
 * keeps everything.
 */
public class PurgeDaysSelector implements DateSelector
{
  private static final long sMILLIS_IN_DAY = 24L * 60L * 60L * 1000L;

  private final int  mDays;
  private final long mLimit;

  public PurgeDaysSelector(int days)
  {
    this(days, System.currentTimeMillis());
  }

  public PurgeDaysSelector(int days, long now)
  {
    mDays = days;
    mLimit = now - days * sMILLIS_IN_DAY;
  }

  /**
   * States that ended before this time are no longer kept.
   */
  public long getLimit()
  {
    return mDays <= 0 ? Long.MIN_VALUE : mLimit;
  }

  private boolean keeps(MetadataState state)
  {
    if (mDays <= 0)
    {
      return true;
    }
    if (state.isDeleted())
    {
      return state.getStart() >= mLimit;
    }
    return state.getEnd() > mLimit;
  }

  @Override
  public boolean hasState(List<MetadataState> states)
  {
    for (MetadataState state : states)
    {
      if (keeps(state))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<MetadataState> getStates(List<MetadataState> states) throws UnableToFindStateInDateError
  {
    List<MetadataState> kept = new ArrayList<>();
    for (MetadataState state : states)
    {
      if (keeps(state))
      {
        kept.add(state);
      }
    }
    if (kept.isEmpty())
    {
      throw new UnableToFindStateInDateError(toString());
    }
    return kept;
  }

  @Override
  public String toString()
  {
    return mDays <= 0 ? "all dates" : "since " + new Date(mLimit);
  }
}
