/*
 * Stand-in for the host mail server's ZAL layer: the host's ZalSearchResultEntry.
 */
package org.openzal.zal.ldap;

public class ZalSearchResultEntry {
}
