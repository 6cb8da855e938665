/*
 * Exception carrying the type and the id of a backup entry whose newest kept state differs from
 * the server's, both also set as report details. Equality and hash code use the type and the
 * entry's id, not the whole entry, so two reports for the same entry compare equal even when they
 * hold different BackupObject instances.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.modules.backup.v2.BackupObject;

import java.util.Objects;

/**
 * Thrown when the newest state the backup keeps of an entry differs from the one the server has.
 */
public class CoherencyCheckBackupObjectZimbraMetadataException extends CoherencyCheckException
{
  private final String       mType;
  private final BackupObject mEntry;

  public CoherencyCheckBackupObjectZimbraMetadataException(String type, BackupObject entry)
  {
    super(ErrorCodes.GENERIC_ERROR);
    setDetail("details", ": backup " + type + " " + entry.getId() + " differs from the server");
    setDetail("id", entry.getId().toString());
    setDetail("type", type);
    mType = type;
    mEntry = entry;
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
    CoherencyCheckBackupObjectZimbraMetadataException that = (CoherencyCheckBackupObjectZimbraMetadataException) o;
    // Compares ids rather than the entries, matching hashCode below.
    return Objects.equals(mType, that.mType) && Objects.equals(mEntry.getId(), that.mEntry.getId());
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mType, mEntry.getId());
  }
}
