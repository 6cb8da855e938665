/*
 * Stand-in for the host mail server's ZAL layer: LdapServerPool, the URLs of the directory servers
 * a ZimbraLdapConfig names.
 */
package org.openzal.zal.ldap;

import org.openzal.zal.exceptions.LdapException;

import java.util.ArrayList;
import java.util.List;

public class LdapServerPool
{
  private final List<LDAPURL> mUrls = new ArrayList<LDAPURL>();

  public LdapServerPool(ZimbraLdapConfig config) throws LdapException
  {
    for (String url : config.getLdapURL().split("\\s+"))
    {
      if (!url.isEmpty())
      {
        mUrls.add(new LDAPURL(url));
      }
    }
  }

  public List<LDAPURL> getUrls()
  {
    return new ArrayList<LDAPURL>(mUrls);
  }
}
