package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.modules.backup.v2.BackupItemId;

import java.util.Objects;

/**
 * Thrown when the backup keeps an entry as live that the server no longer has. Type and id are set
 * as report details and take part in equals and hashCode.
 */
public class CoherencyCheckBackupObjectIsNotDeleted extends CoherencyCheckException
{
  private final String       mType;
  private final BackupItemId mId;

  public CoherencyCheckBackupObjectIsNotDeleted(String type, BackupItemId id)
  {
    super(ErrorCodes.GENERIC_ERROR);
    setDetail("details", ": backup " + type + " " + id + " is not deleted but the server does not have it");
    setDetail("id", id.toString());
    setDetail("type", type);
    mType = type;
    mId = id;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    CoherencyCheckBackupObjectIsNotDeleted that = (CoherencyCheckBackupObjectIsNotDeleted) o;
    return Objects.equals(mType, that.mType) && Objects.equals(mId, that.mId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mType, mId);
  }
}
