/*
 * hasState and getStates both use find, which scans every state and keeps the last one that
 * started at or before mTime. End dates are not consulted.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Selects the state that was current at the given time: the newest one started at or before it.
 */
public class OnTimeDateSelector implements DateSelector
{
  private final long mTime;

  public OnTimeDateSelector(long time)
  {
    mTime = time;
  }

  private MetadataState find(List<MetadataState> states)
  {
    MetadataState found = null;
    for (MetadataState state : states)
    {
      // The comparison is inclusive. For starts 100, 200 and 300, a time of 250 or 200 gives the
      // state starting at 200, and a time of 50 gives null.
      if (state.getStart() <= mTime)
      {
        found = state;
      }
    }
    return found;
  }

  @Override
  public boolean hasState(List<MetadataState> states)
  {
    return find(states) != null;
  }

  @Override
  public List<MetadataState> getStates(List<MetadataState> states) throws UnableToFindStateInDateError
  {
    MetadataState state = find(states);
    if (state == null)
    {
      if (states.isEmpty())
      {
        throw new UnableToFindStateInDateError(new Date(mTime).toString());
      }
      // When every state starts after mTime, the error also gives the oldest start, which is the
      // earliest time that has a state.
      throw new UnableToFindStateInDateError(new Date(mTime).toString(), new Date(states.get(0).getStart()).toString());
    }
    return Collections.singletonList(state);
  }

  @Override
  public String toString()
  {
    return new Date(mTime).toString();
  }
}
