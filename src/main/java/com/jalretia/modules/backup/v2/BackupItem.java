package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

public interface BackupItem extends BackupObject
{
  /**
   * Whether the last state chosen by the visit's date selector is a deleted one.
   */
  boolean isDeletedMostRecentInSelectedState() throws UnableToFindStateInDateError;
}
