/*
 * Stand-in for the host mail server's ZAL layer: the host's ZalSearchResult.
 */
package org.openzal.zal.ldap;

public class ZalSearchResult {
}
