package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupItemId;

/**
 * A backup metadata file whose last state is a deletion, while the object is not marked deleted.
 */
public class CoherencyCheckFileEndsWithDelButIsNotDeleted extends CoherencyCheckException
{
  private final BackupItemId mId;

  public CoherencyCheckFileEndsWithDelButIsNotDeleted(BackupItemId id)
  {
    super();
    mId = id;
    setDetail("id", id.toString());
  }

  public BackupItemId getId()
  {
    return mId;
  }
}
