/*
 * Stand-in for the host mail server's ZAL layer: the host's GlobalGrant.
 */
package org.openzal.zal;

public class GlobalGrant {
}
