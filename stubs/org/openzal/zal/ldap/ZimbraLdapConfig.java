/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraLdapConfig.
 */
package org.openzal.zal.ldap;

public class ZimbraLdapConfig {
}
