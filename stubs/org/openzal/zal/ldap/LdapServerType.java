/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapServerType.
 */
package org.openzal.zal.ldap;

public class LdapServerType {
}
