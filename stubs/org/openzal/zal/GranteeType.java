/*
 * Stand-in for the host mail server's ZAL layer: GranteeType, who a right is granted to, with the
 * code that grants store.
 */
package org.openzal.zal;

public enum GranteeType
{
  GT_USER("usr"),
  GT_GROUP("grp");

  private final String mCode;

  GranteeType(String code)
  {
    mCode = code;
  }

  public String getCode()
  {
    return mCode;
  }

  public static GranteeType fromCode(String code)
  {
    for (GranteeType type : values())
    {
      if (type.mCode.equals(code))
      {
        return type;
      }
    }
    throw new org.openzal.zal.exceptions.InvalidRequestException("invalid grantee type " + code);
  }
}
