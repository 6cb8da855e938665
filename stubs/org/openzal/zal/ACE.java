/*
 * Stand-in for the host mail server's ZAL layer: ACE, one granted right as a target keeps it in
 * its zimbraACE attribute: "<grantee id> <grantee type> <modifier><right>", the modifier being
 * one of '-' (denied), '+' or '*', or none. It also tells the target it was read from and the
 * grantee's name.
 */
package org.openzal.zal;

import java.util.Objects;

public class ACE
{
  private final String mGranteeId;
  private final String mGranteeType;
  private final String mRight;
  private final RightModifier mModifier;
  private String mGranteeName;
  private String mTargetType;
  private String mTargetName;

  /*
   * The modifier in front of a right.
   */
  public static class RightModifier
  {
    private final char mModifier;

    private RightModifier(char modifier)
    {
      mModifier = modifier;
    }

    static RightModifier fromChar(char modifier)
    {
      return "-+*".indexOf(modifier) < 0 ? null : new RightModifier(modifier);
    }

    public char getModifier()
    {
      return mModifier;
    }

    @Override
    public String toString()
    {
      return String.valueOf(mModifier);
    }
  }

  ACE(String granteeId, String granteeType, String right, RightModifier modifier)
  {
    mGranteeId = granteeId;
    mGranteeType = granteeType;
    mRight = right;
    mModifier = modifier;
  }

  /*
   * Reads a zimbraACE value; null where it is not made of three parts.
   */
  static ACE parse(String value)
  {
    String[] parts = value.trim().split(" +");
    if (parts.length != 3 || parts[2].isEmpty())
    {
      return null;
    }
    RightModifier modifier = RightModifier.fromChar(parts[2].charAt(0));
    return new ACE(parts[0], parts[1], modifier == null ? parts[2] : parts[2].substring(1), modifier);
  }

  void setTarget(Entry target)
  {
    mTargetType = target.getEntryType().getCode();
    mTargetName = target.getName();
  }

  void setGranteeName(String granteeName)
  {
    mGranteeName = granteeName;
  }

  public String granteeId()
  {
    return mGranteeId;
  }

  public String granteeType()
  {
    return mGranteeType;
  }

  public String granteeName()
  {
    return mGranteeName;
  }

  public String right()
  {
    return mRight;
  }

  public RightModifier modifier()
  {
    return mModifier;
  }

  public String targetType()
  {
    return mTargetType;
  }

  public String targetName()
  {
    return mTargetName;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ACE && toString().equals(other.toString());
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(toString());
  }

  @Override
  public String toString()
  {
    return mGranteeId + " " + mGranteeType + " " + (mModifier == null ? "" : mModifier.toString()) + mRight;
  }
}
