package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.List;

/**
 * Chooses, among the states of an item (oldest first), the ones a read works on.
 */
public interface DateSelector
{
  boolean hasState(List<MetadataState> states);

  List<MetadataState> getStates(List<MetadataState> states) throws UnableToFindStateInDateError;
}
