/*
 * Date selector that picks only the last state in the list. The list is ordered oldest first, so
 * that is the newest state. An empty list is an error.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.Collections;
import java.util.List;

/**
 * Selects the newest state alone.
 */
public class MostRecentDateSelector implements DateSelector
{
  /**
   * The selector holds no state, so this one instance can be shared.
   */
  public static final MostRecentDateSelector sInstance = new MostRecentDateSelector();

  @Override
  public boolean hasState(List<MetadataState> states)
  {
    return !states.isEmpty();
  }

  @Override
  public List<MetadataState> getStates(List<MetadataState> states) throws UnableToFindStateInDateError
  {
    // Callers such as ModifiedItemVisitor call hasState first, so this exception is reached only
    // when they skip that check.
    if (states.isEmpty())
    {
      throw new UnableToFindStateInDateError("most recent");
    }
    return Collections.singletonList(states.get(states.size() - 1));
  }

  @Override
  public String toString()
  {
    return "most recent";
  }
}
