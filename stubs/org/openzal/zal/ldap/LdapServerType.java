/*
 * Stand-in for the host mail server's ZAL layer: LdapServerType, which of the directory's servers
 * a ZimbraLdapConfig is for.
 */
package org.openzal.zal.ldap;

public enum LdapServerType
{
  MASTER
}
