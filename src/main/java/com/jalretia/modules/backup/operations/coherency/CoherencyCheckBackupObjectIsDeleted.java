/*
 * Coherency-check error raised when a backup object is marked deleted while the visited live entry
 * is not, carrying the object's type label and ID.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.modules.backup.v2.BackupItemId;

import java.util.Objects;

public class CoherencyCheckBackupObjectIsDeleted extends CoherencyCheckException
{
  private final String mType;
  private final BackupItemId mId;

  public String getType()
  {
    return mType;
  }

  public BackupItemId getId()
  {
    return mId;
  }

  public CoherencyCheckBackupObjectIsDeleted(String type, BackupItemId id)
  {
    super(ErrorCodes.BACKUP_OBJECT_IS_DELETED);
    // The ID and type are also stored as string details under the error code, so reports carry
    // them.
    setDetail("id", id.toString());
    setDetail("type", type);
    mType = type;
    mId = id;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(o == null || getClass() != o.getClass())
    {
      return false;
    }
    // Equality also requires the base exception to be equal, so two instances with the same type
    // and ID can still differ.
    if(!super.equals(o))
    {
      return false;
    }
    CoherencyCheckBackupObjectIsDeleted that = (CoherencyCheckBackupObjectIsDeleted) o;
    return Objects.equals(mType, that.mType) && Objects.equals(mId, that.mId);
  }

  @Override
  public int hashCode()
  {
    // The hash mixes the base hash with the type and ID, matching the fields compared in equals.
    return Objects.hash(super.hashCode(), mType, mId);
  }
}
