/*
 * Parses and builds ACE strings of the form "granteeId granteeType [modifier]rightName", where the
 * modifier is +, - or * or is absent. The parsing constructor and buildACEString round-trip a
 * string, except that runs of spaces come back as single spaces.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.Error.InvalidACEStringError;
import com.jalretia.lib.Error.InvalidGranteeTypeError;
import com.jalretia.lib.Error.InvalidRightModifierError;
import com.jalretia.lib.Error.ZxError;

public class ZxZimbraACE
{
  private final String mRightName;
  private final String mRightModifier;
  private final String mGranteeId;
  private final String mGranteeType;

  public ZxZimbraACE(String aceString) throws ZxError
  {
    if (aceString == null)
    {
      throw new NullPointerException();
    }

    // Exactly three tokens are required. Leading spaces produce an empty first token, so such a
    // string also fails.
    String[] parts = aceString.split("[ ]+"); // Split by 1 or more spaces
    if (parts.length != 3)
    {
      throw new InvalidACEStringError(aceString);
    }

    // The third token is never empty after the split, so taking its first character cannot fail.
    // "abc usr +sendAs" gives modifier + and right sendAs, while "abc usr sendAs" gives an empty
    // modifier and right sendAs.
    String modifier = parts[2].substring(0, 1);
    String right;

    if (!isValidModifier(modifier))
    {
      modifier = "";
      right = parts[2];
    }
    else
    {
      right = parts[2].substring(1);
    }

    mRightModifier = modifier;
    mRightName = right;
    mGranteeId = parts[0];
    mGranteeType = parts[1];
  }

  public ZxZimbraACE(
      String granteeId,
      String granteeType,
      String rightName
  ) throws ZxError
  {
    this(granteeId, granteeType, rightName, "");
  }

  /**
   * Unlike the parsing constructor, this one rejects grantee types other than usr and modifiers
   * other than +, -, * or empty. A null modifier counts as empty, and the right name is not
   * checked.
   */
  public ZxZimbraACE(
      String granteeId,
      String granteeType,
      String rightName,
      String rightModifier
  ) throws ZxError
  {
    if (rightModifier == null)
    {
      rightModifier = "";
    }
    if (!isValidGranteeType(granteeType))
    {
      throw new InvalidGranteeTypeError(granteeType);
    }
    if (!isValidModifier(rightModifier))
    {
      throw new InvalidRightModifierError(rightModifier);
    }

    mRightModifier = rightModifier;
    mRightName = rightName;
    mGranteeId = granteeId;
    mGranteeType = granteeType;
  }

  @Override
  public String toString()
  {
    return buildACEString();
  }

  /**
   * Joins the fields with single spaces and puts no space between modifier and right, giving for
   * example "abc usr -invite".
   */
  public String buildACEString()
  {
    return mGranteeId + " " + mGranteeType + " " + mRightModifier + mRightName;
  }

  public String getGranteeId()
  {
    return mGranteeId;
  }

  public String getGranteeType()
  {
    return mGranteeType;
  }

  public String getRightModifier()
  {
    return mRightModifier;
  }

  public String getRightName()
  {
    return mRightName;
  }

  private static boolean isValidModifier(String modifier)
  {
    return modifier.equals("+") || modifier.equals("-") || modifier.equals("") || modifier.equals("*");
  }

  private static boolean isValidGranteeType(String granteeType)
  {
    return granteeType.equals("usr");
  }
}
