/*
 * Date selector that returns the state list unchanged and reports a state whenever the list is
 * non-empty, so an empty history selects nothing.
 */
package com.jalretia.modules.backup.v2;

import java.util.List;

/**
 * Selects every state.
 */
public class AllDatesSelector implements DateSelector
{
  @Override
  public boolean hasState(List<MetadataState> states)
  {
    return !states.isEmpty();
  }

  @Override
  public List<MetadataState> getStates(List<MetadataState> states)
  {
    return states;
  }

  @Override
  public String toString()
  {
    return "all dates";
  }
}
