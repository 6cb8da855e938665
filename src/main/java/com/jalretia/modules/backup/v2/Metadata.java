/*
 * Describes a backed-up item's metadata: its id, time-bounded states filtered by a DateSelector, a
 * sequence value for each SequenceType, and the ids of failed items. cloneLastState gives the
 * newest state's container, ready to reuse.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Metadata {
  String SEQUENCE = "sequence";
  String FAILED_ITEMS = "failedItems";

  boolean hasStateOn(DateSelector dateSelector);
  List<MetadataState> get(DateSelector dateSelector) throws
                                                     UnableToFindStateInDateError;
  List<MetadataState> getStates();

  void setSequenceMap(Map<BackupExtractor.SequenceType, String> sequenceMap);
  String getSequenceFor(BackupExtractor.SequenceType type);
  SequenceMap getSequenceMap();

  void setFailedItems(Collection<BackupItemId> failedItems);
  Collection<BackupItemId> getFailedItems();

  Container cloneLastState();

  BackupItemId getId();

  Metadata clone();
}
