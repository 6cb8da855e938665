/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPException.
 */
package org.openzal.zal.ldap;

public class LDAPException {
}
