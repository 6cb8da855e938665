/*
 * Stand-in for the host mail server's ZAL layer: LdapConnType, how a connection to the directory
 * is made: plain, over TLS from the start (ldaps), plain then StartTLS, or over a unix socket (ldapi).
 */
package org.openzal.zal.ldap;

public enum LdapConnType
{
  PLAIN,
  LDAPS,
  STARTTLS,
  LDAPI
}
