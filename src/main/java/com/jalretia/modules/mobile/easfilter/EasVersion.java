/*
 * Immutable major/minor pair, ordered by number rather than by text. Jackson reads it from and
 * writes it to "major.minor" text through the @JsonCreator constructor and the @JsonValue
 * toString. The constants cover the known versions, and the two lists give them in ascending
 * order, as objects and as text.
 */
package com.jalretia.modules.mobile.easfilter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An Exchange ActiveSync protocol version, written "major.minor" (for example "14.1").
 */
public class EasVersion implements Comparable<EasVersion>
{
  public static final EasVersion EAS_25  = new EasVersion(2, 5);
  public static final EasVersion EAS_120 = new EasVersion(12, 0);
  public static final EasVersion EAS_121 = new EasVersion(12, 1);
  public static final EasVersion EAS_140 = new EasVersion(14, 0);
  public static final EasVersion EAS_141 = new EasVersion(14, 1);
  public static final EasVersion EAS_160 = new EasVersion(16, 0);
  public static final EasVersion EAS_161 = new EasVersion(16, 1);

  /**
   * The versions are in ascending compareTo order.
   */
  public static final List<EasVersion> ALL_VERSIONS = Collections.unmodifiableList(Arrays.asList(
    EAS_25, EAS_120, EAS_121, EAS_140, EAS_141, EAS_160, EAS_161
  ));

  /**
   * Each entry equals the toString of the version at the same position in ALL_VERSIONS.
   */
  public static final List<String> ALL_VERSIONS_STRING = Collections.unmodifiableList(Arrays.asList(
    "2.5", "12.0", "12.1", "14.0", "14.1", "16.0", "16.1"
  ));

  private final int mMajor;
  private final int mMinor;

  public EasVersion(int major, int minor)
  {
    mMajor = major;
    mMinor = minor;
  }

  /**
   * Parses "major.minor"; a missing minor part counts as 0.
   */
  @JsonCreator
  public EasVersion(String version)
  {
    // A null version throws NullPointerException, and non-numeric parts throw
    // NumberFormatException; "14.1.2" fails because "1.2" is not an integer.
    String value = version.trim();
    int dot = value.indexOf('.');
    if (dot < 0)
    {
      mMajor = Integer.parseInt(value);
      mMinor = 0;
    }
    else
    {
      mMajor = Integer.parseInt(value.substring(0, dot));
      // For "14.1", the dot is at index 2, so the major part is "14" and the minor part is "1".
      mMinor = Integer.parseInt(value.substring(dot + 1));
    }
  }

  public boolean isAtLeast(EasVersion other)
  {
    return compareTo(other) >= 0;
  }

  public boolean isAtMost(EasVersion other)
  {
    return compareTo(other) <= 0;
  }

  /**
   * True when the major version is below the given one.
   */
  public boolean lessThan(int major)
  {
    // Only the major part counts: 14.1 lessThan(14) is false, while 12.1 lessThan(14) is true.
    return mMajor < major;
  }

  @Override
  public int compareTo(EasVersion other)
  {
    // Numbers are compared, not text, so 2.5 sorts before 12.0 even though "2.5" is greater than
    // "12.0" as a string.
    if (mMajor != other.mMajor)
    {
      return Integer.compare(mMajor, other.mMajor);
    }
    return Integer.compare(mMinor, other.mMinor);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof EasVersion))
    {
      return false;
    }
    EasVersion that = (EasVersion) o;
    return mMajor == that.mMajor && mMinor == that.mMinor;
  }

  @Override
  public int hashCode()
  {
    // Agrees with equals, since equal pairs give equal hashes; 14.1 gives 31 * 14 + 1 = 435.
    return 31 * mMajor + mMinor;
  }

  @JsonValue
  @Override
  public String toString()
  {
    // The minor part is always printed, so "14" parses to 14.0 and is written back as "14.0".
    return mMajor + "." + mMinor;
  }
}
