/*
 * Immutable pair of version bounds: two ranges intersect into a new one, and isValid tells whether
 * any version is left.
 */
package com.jalretia.modules.core.services.versions;

import java.util.Objects;

/**
 * An inclusive range of API versions.
 */
public class ServiceApiVersionRange
{
  private final int mMaxVersion;
  private final int mMinVersion;

  /**
   * The maximum comes first, then the minimum; nothing checks their order, so an empty range can
   * also be built directly.
   */
  public ServiceApiVersionRange(int maxVersion, int minVersion)
  {
    mMaxVersion = maxVersion;
    mMinVersion = minVersion;
  }

  /**
   * False when no version lies in the range, as for the intersection of two disjoint ranges.
   */
  public boolean isValid()
  {
    return mMinVersion <= mMaxVersion;
  }

  public ServiceApiVersionRange intersect(ServiceApiVersionRange other)
  {
    // Takes the lower maximum and the higher minimum: [1, 5] with [3, 8] gives [3, 5], while [1,
    // 2] with [4, 6] gives min 4 and max 2, which isValid rejects.
    return new ServiceApiVersionRange(Math.min(mMaxVersion, other.mMaxVersion), Math.max(mMinVersion, other.mMinVersion));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ServiceApiVersionRange))
    {
      return false;
    }
    ServiceApiVersionRange that = (ServiceApiVersionRange) o;
    return mMaxVersion == that.mMaxVersion && mMinVersion == that.mMinVersion;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mMaxVersion, mMinVersion);
  }

  @Override
  public String toString()
  {
    return "[" + mMinVersion + ", " + mMaxVersion + "]";
  }
}
