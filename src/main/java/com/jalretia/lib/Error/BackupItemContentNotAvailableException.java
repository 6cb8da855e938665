/*
 * Coherency-check failure for one backup item whose content digest cannot be resolved. The first
 * constructor records the digest, date string and age in days. The second also records the file
 * path and uses a different code, CONTENT_NOT_FOUND_WITH_FILE_INFO. The item id and digest are
 * kept as fields for callers. Equality and hashing add only the digest to whatever the superclass
 * compares.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.backup.v2.BackupItemId;

/**
 * Raised when a BackupItem refers to a digest whose content is not available.
 */
public class BackupItemContentNotAvailableException extends CoherencyCheckException
{
  /**
   * Identifies the affected item; it is exposed by getId but is not part of equals or hashCode.
   */
  private final BackupItemId mId;
  /**
   * Kept alongside the "digest" detail so getDigest, equals and hashCode can read it directly.
   */
  private final String       mDigest;

  public BackupItemContentNotAvailableException(
      BackupItemId id,
      String digest,
      String strDate,
      long corrupttionDaysAge
  )
  {
    super(ErrorCodes.CONTENT_NOT_FOUND);
    mId = id;
    setDetail("digest", digest);
    setDetail("date", strDate);
    // The age is stored as a long detail, for example 3 for content missing for three days.
    setDetail("age", corrupttionDaysAge);
    mDigest = digest;
  }

  public BackupItemContentNotAvailableException(
      BackupItemId id,
      AbsolutePath filePath,
      String digest,
      String strDate,
      long corruptionDaysAge
  )
  {
    super(ErrorCodes.CONTENT_NOT_FOUND_WITH_FILE_INFO);
    mId = id;
    setDetail("digest", digest);
    // filePath.toString() is called, so this constructor needs a non-null path.
    setDetail("file", filePath.toString());
    setDetail("date", strDate);
    setDetail("age", corruptionDaysAge);
    mDigest = digest;
  }

  public String getDigest()
  {
    return mDigest;
  }

  public BackupItemId getId()
  {
    return mId;
  }

  /**
   * Two instances are equal only when they have the same runtime class, pass super.equals and have
   * equal digests, where two null digests count as equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o != null && getClass() == o.getClass())
    {
      if (!super.equals(o))
      {
        return false;
      }
      BackupItemContentNotAvailableException that = (BackupItemContentNotAvailableException) o;
      // Null-safe comparison: a null digest matches only another null digest.
      if (mDigest != null ? !mDigest.equals(that.mDigest) : that.mDigest != null)
      {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Stays consistent with equals by combining the superclass hash with the digest's hash, using 0
   * for a null digest; for example, a super hash of 7 and a null digest give 217.
   */
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (mDigest != null ? mDigest.hashCode() : 0);
    return result;
  }
}
