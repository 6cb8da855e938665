/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapServerPool.
 */
package org.openzal.zal.ldap;

public class LdapServerPool {
}
