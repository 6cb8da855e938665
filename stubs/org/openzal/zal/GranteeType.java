/*
 * Stand-in for the host mail server's ZAL layer: the host's GranteeType.
 */
package org.openzal.zal;

public class GranteeType {
}
