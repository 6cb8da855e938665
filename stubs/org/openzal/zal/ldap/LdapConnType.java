/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapConnType.
 */
package org.openzal.zal.ldap;

public class LdapConnType {
}
