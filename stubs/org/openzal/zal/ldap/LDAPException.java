/*
 * Stand-in for the host mail server's ZAL layer: LDAPException, a failed LDAP request, with the
 * result code the server (or the UnboundID SDK it hands on to) gave.
 */
package org.openzal.zal.ldap;

public class LDAPException extends Exception
{
  private final ResultCode mResultCode;

  LDAPException(com.unboundid.ldap.sdk.LDAPException cause)
  {
    super(cause.getMessage(), cause);
    mResultCode = ResultCode.of(cause.getResultCode());
  }

  public ResultCode getResultCode()
  {
    return mResultCode;
  }
}
