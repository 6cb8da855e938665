/*
 * Stand-in for the host mail server's ZAL layer: ResultCode, the LDAP result code of a failed
 * operation, compared by its number.
 */
package org.openzal.zal.ldap;

public final class ResultCode
{
  public static final ResultCode INVALID_CREDENTIALS = new ResultCode(com.unboundid.ldap.sdk.ResultCode.INVALID_CREDENTIALS_INT_VALUE);

  private final int mValue;

  private ResultCode(int value)
  {
    mValue = value;
  }

  static ResultCode of(com.unboundid.ldap.sdk.ResultCode resultCode)
  {
    return new ResultCode(resultCode.intValue());
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ResultCode && ((ResultCode) other).mValue == mValue;
  }

  @Override
  public int hashCode()
  {
    return mValue;
  }

  @Override
  public String toString()
  {
    return com.unboundid.ldap.sdk.ResultCode.valueOf(mValue).toString();
  }
}
