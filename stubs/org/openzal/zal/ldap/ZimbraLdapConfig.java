/*
 * Stand-in for the host mail server's ZAL layer: ZimbraLdapConfig, where the directory's servers
 * are and how to reach them, read from LocalConfig: ldap_master_url (space-separated URLs),
 * ldap_starttls_supported and ssl_allow_untrusted_certs ("1" or "true").
 */
package org.openzal.zal.ldap;

import org.openzal.zal.LocalConfig;

public class ZimbraLdapConfig
{
  public ZimbraLdapConfig(LdapServerType serverType)
  {
  }

  public String getLdapURL()
  {
    return LocalConfig.get("ldap_master_url").trim();
  }

  public LdapConnType getConnType()
  {
    String url = getLdapURL().toLowerCase();
    if (url.startsWith("ldaps://"))
    {
      return LdapConnType.LDAPS;
    }
    if (url.startsWith("ldapi://"))
    {
      return LdapConnType.LDAPI;
    }
    return isTrue("ldap_starttls_supported") ? LdapConnType.STARTTLS : LdapConnType.PLAIN;
  }

  public boolean sslAllowUntrustedCerts()
  {
    return isTrue("ssl_allow_untrusted_certs");
  }

  private static boolean isTrue(String key)
  {
    String value = LocalConfig.get(key).trim();
    return "1".equals(value) || "true".equalsIgnoreCase(value);
  }
}
