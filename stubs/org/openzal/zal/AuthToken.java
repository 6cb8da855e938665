/*
 * Stand-in for the host mail server's ZAL layer: the host's AuthToken.
 */
package org.openzal.zal;

public class AuthToken {
}
