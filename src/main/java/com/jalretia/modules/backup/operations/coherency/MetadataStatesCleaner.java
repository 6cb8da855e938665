package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.MetadataState;

import java.util.List;

/**
 * Brings the states left in a metadata after some were removed back in line: in order of start,
 * each one ending where the next begins, the last one without end, and only the last one deleted,
 * exactly when the object is deleted.
 */
public class MetadataStatesCleaner
{
  public enum Type
  {
    Item
  }

  public void fix(List<MetadataState> states, boolean deleted, Type type)
  {
    states.sort(null);
    for (int i = 0; i < states.size(); i++)
    {
      MetadataState state = states.get(i);
      boolean last = i == states.size() - 1;
      if (last)
      {
        state.removeEndDate();
      }
      else
      {
        state.getContainer().putLong(MetadataState.END_DATE, states.get(i + 1).getStart());
      }
      if (last && deleted)
      {
        state.getContainer().putBoolean(MetadataState.IS_DELETED, true);
      }
      else
      {
        state.getContainer().remove(MetadataState.IS_DELETED);
      }
    }
  }
}
