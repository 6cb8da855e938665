/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapToSearchParamsConverter.
 */
package org.openzal.zal;

public class LdapToSearchParamsConverter {
}
