/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPURL, one directory server's URL
 * (parsed by the UnboundID SDK); equal when the URLs are.
 */
package org.openzal.zal.ldap;

import org.openzal.zal.exceptions.LdapException;

public class LDAPURL
{
  private final com.unboundid.ldap.sdk.LDAPURL mUrl;

  public LDAPURL(String url) throws LdapException
  {
    try
    {
      mUrl = new com.unboundid.ldap.sdk.LDAPURL(url);
    }
    catch (com.unboundid.ldap.sdk.LDAPException e)
    {
      throw new LdapException("Invalid LDAP URL " + url + ": " + e.getMessage());
    }
  }

  public String getHost()
  {
    return mUrl.getHost();
  }

  public int getPort()
  {
    return mUrl.getPort();
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof LDAPURL && ((LDAPURL) other).mUrl.equals(mUrl);
  }

  @Override
  public int hashCode()
  {
    return mUrl.hashCode();
  }

  @Override
  public String toString()
  {
    return mUrl.toString();
  }
}
