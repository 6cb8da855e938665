/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPConnectionFactory.
 */
package org.openzal.zal.ldap;

public class LDAPConnectionFactory {
}
