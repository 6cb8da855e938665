/*
 * Stand-in for the host mail server's ZAL layer: the host's LDAPURL.
 */
package org.openzal.zal.ldap;

public class LDAPURL {
}
