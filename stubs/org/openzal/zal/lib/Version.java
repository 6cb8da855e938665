/*
 * Stand-in for the host mail server's ZAL layer: Version, a dotted version number
 * (major.minor.micro) that compares part by part.
 */
package org.openzal.zal.lib;

import java.util.Arrays;

public class Version implements Comparable<Version>
{
  private final int[] mParts;

  public Version(int... parts)
  {
    mParts = Arrays.copyOf(parts, Math.max(parts.length, 3));
  }

  /*
   * "8.8.15_GA" gives 8, 8, 15: each part is read up to its first non-digit; missing or unreadable
   * parts count as 0.
   */
  public Version(String version)
  {
    String[] parts = version == null ? new String[0] : version.trim().split("\\.");
    int[] numbers = new int[Math.max(parts.length, 3)];
    for (int i = 0; i < parts.length; i++)
    {
      String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
      numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
    mParts = numbers;
  }

  public int getMajor()
  {
    return mParts[0];
  }

  public int getMinor()
  {
    return mParts[1];
  }

  public int getMicro()
  {
    return mParts[2];
  }

  /*
   * Compares only as many parts as are given.
   */
  private int compareParts(int... parts)
  {
    for (int i = 0; i < parts.length; i++)
    {
      int mine = i < mParts.length ? mParts[i] : 0;
      if (mine != parts[i])
      {
        return mine < parts[i] ? -1 : 1;
      }
    }
    return 0;
  }

  public boolean is(int... parts)
  {
    return compareParts(parts) == 0;
  }

  public boolean isAtLeast(int... parts)
  {
    return compareParts(parts) >= 0;
  }

  public boolean isAtLeast(Version version)
  {
    return compareTo(version) >= 0;
  }

  public boolean lessThan(int... parts)
  {
    return compareParts(parts) < 0;
  }

  @Override
  public int compareTo(Version other)
  {
    return compareParts(other.mParts);
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof Version && compareTo((Version) other) == 0 && ((Version) other).compareTo(this) == 0;
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(Arrays.copyOf(mParts, 3));
  }

  @Override
  public String toString()
  {
    return mParts[0] + "." + mParts[1] + "." + mParts[2];
  }
}
