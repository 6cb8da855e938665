/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPConnection.
 */
package org.openzal.zal.ldap;

public class LDAPConnection {
}
