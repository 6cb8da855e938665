/*
 * Parses a server version string into three integers and compares versions part by part, major
 * first; equals and hashCode follow the same three numbers.
 */
package com.jalretia.modules.docs.cluster;

/**
 * The version of a document server, major.minor.patch, ordered as numbers.
 */
public class DocsVersion implements Comparable<DocsVersion>
{
  private final int mMajor;
  private final int mMinor;
  private final int mPatch;

  public DocsVersion(int major, int minor, int patch)
  {
    mMajor = major;
    mMinor = minor;
    mPatch = patch;
  }

  /**
   * Reads "6.4.10", "6.4" or "4.0.7-2": missing parts are 0 and anything after a part's digits is
   * ignored.
   */
  public static DocsVersion parse(String version)
  {
    String[] parts = version.trim().split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < 3 && i < parts.length; i++)
    {
      // Keeps the leading digits of each part: "7-2" gives 7, "x" gives an empty string and so 0;
      // parts beyond the third are ignored.
      String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
      // A digit run too long for an int makes parseInt throw NumberFormatException.
      numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
    return new DocsVersion(numbers[0], numbers[1], numbers[2]);
  }

  public boolean isAtLeast(DocsVersion other)
  {
    return compareTo(other) >= 0;
  }

  @Override
  public int compareTo(DocsVersion other)
  {
    if (mMajor != other.mMajor)
    {
      return Integer.compare(mMajor, other.mMajor);
    }
    if (mMinor != other.mMinor)
    {
      return Integer.compare(mMinor, other.mMinor);
    }
    // For example 6.4.10 against 6.4.9 gets down to the patch and gives a positive result, since
    // parts compare as numbers and not as text.
    return Integer.compare(mPatch, other.mPatch);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof DocsVersion && compareTo((DocsVersion) o) == 0;
  }

  @Override
  public int hashCode()
  {
    return (mMajor * 31 + mMinor) * 31 + mPatch;
  }

  @Override
  public String toString()
  {
    return mMajor + "." + mMinor + "." + mPatch;
  }
}
