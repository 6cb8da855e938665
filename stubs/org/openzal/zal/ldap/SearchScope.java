/*
 * Stand-in for the host mail server's ZAL layer: the host's SearchScope.
 */
package org.openzal.zal.ldap;

public class SearchScope {
}
