/*
 * Stand-in for the host mail server's ZAL layer: ACE, one granted right as a target keeps it in
 * its zimbraACE attribute: "<grantee id> <grantee type> <modifier><right>", the modifier being
 * "-" for a denied right and empty otherwise.
 */
package org.openzal.zal;

import java.util.Objects;

public class ACE
{
  private final String mGranteeId;
  private final String mGranteeType;
  private final String mRight;
  private final String mModifier;

  ACE(String granteeId, String granteeType, String right, String modifier)
  {
    mGranteeId = granteeId;
    mGranteeType = granteeType;
    mRight = right;
    mModifier = modifier == null ? "" : modifier;
  }

  /*
   * Reads a zimbraACE value; null where it is not made of three parts.
   */
  static ACE parse(String value)
  {
    String[] parts = value.trim().split(" +");
    if (parts.length != 3)
    {
      return null;
    }
    String right = parts[2];
    String modifier = "";
    if (right.startsWith("-") || right.startsWith("+"))
    {
      modifier = right.substring(0, 1);
      right = right.substring(1);
    }
    return new ACE(parts[0], parts[1], right, modifier);
  }

  public String granteeId()
  {
    return mGranteeId;
  }

  public String granteeType()
  {
    return mGranteeType;
  }

  public String right()
  {
    return mRight;
  }

  public String modifier()
  {
    return mModifier;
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
    return mGranteeId + " " + mGranteeType + " " + mModifier + mRight;
  }
}
