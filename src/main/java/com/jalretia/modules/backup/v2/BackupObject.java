package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

/**
 * An account or item read from a store: its id and its metadata as selected by the visit's date
 * selector.
 */
public interface BackupObject
{
  BackupItemId getId();

  Metadata getMetadata();

  /**
   * True when the most recent selected state is a deleted one; false when there is none.
   */
  boolean isDeleted();

  /**
   * Whether the last state chosen by the visit's date selector is a deleted one.
   */
  boolean isDeletedMostRecentInSelectedState() throws UnableToFindStateInDateError;

  /**
   * True for a mail, drive or chat item, false for an account.
   */
  default boolean isItem()
  {
    return !getId().isAccount();
  }
}
