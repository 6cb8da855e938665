/*
 * Coherency error for orphaned content, identified by its digest path and digest string. Equality
 * requires superclass equality and the same path and digest, and the hash code mixes all three.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.vfs.AbsolutePath;

public class CoherencyCheckFoundOrphanedContent
    extends CoherencyCheckException
{
  private final AbsolutePath mDigestPath;
  private final String mDigest;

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
    if (!super.equals(o))
    {
      return false;
    }

    CoherencyCheckFoundOrphanedContent that = (CoherencyCheckFoundOrphanedContent) o;

    if (mDigestPath != null ? !mDigestPath.equals(that.mDigestPath) : that.mDigestPath != null)
    {
      return false;
    }
    if (mDigest != null ? !mDigest.equals(that.mDigest) : that.mDigest != null)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Null fields contribute 0, matching the null-tolerant checks in equals.
    result = 31 * result + (mDigestPath != null ? mDigestPath.hashCode() : 0);
    result = 31 * result + (mDigest != null ? mDigest.hashCode() : 0);
    return result;
  }

  public AbsolutePath getDigestPath()
  {
    return mDigestPath;
  }

  public String getDigest()
  {
    return mDigest;
  }

  public CoherencyCheckFoundOrphanedContent(AbsolutePath digestPath, String digest)
  {
    super(ErrorCodes.ORPHANED_DIGEST);
    // The path string, not the digest, is stored under the "digest" detail. A null digestPath
    // throws before the fields are set.
    setDetail("digest", digestPath.toString());
    mDigestPath = digestPath;
    mDigest = digest;
  }
}
