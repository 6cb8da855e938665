package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;

import java.util.Collection;

public interface MetadataState extends Comparable<MetadataState>, Cloneable {
  /**
   * Keys inside the state container; cloneLastState() strips both date keys.
   */
  String START_DATE = "start_date";
  String END_DATE = "end_date";
  String IS_DELETED = "deleted";
  String TYPE = "type";

  long getStart();
  long getEnd();
  Container getContainer();
  boolean isDeleted();

  /**
   * This method lets you remove the end_date key.
   */
  void removeEndDate();
  MetadataState replaceDigest( BackupItemId fileId, String digest );
  MetadataState removeDigest( BackupItemId fileId, String digest );

  void addRevision( Container revision );
  void setRevisions( Collection<Container> revisions );
  Collection<Container> getRevisions();

  boolean contentEquals(MetadataState other);

  /**
   * This method creates a new state with newContainer overwriting old content.
   *
   * @param newContainer - the container with new data
   * @return a new state U = [ old data | newContainer ].
   */
  MetadataState update(Container newContainer);

  /**
   * Declared without a throws clause, so callers need not catch CloneNotSupportedException.
   */
  MetadataState clone();
}
