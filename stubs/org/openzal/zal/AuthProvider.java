/*
 * Stand-in for the host mail server's ZAL layer: the host's AuthProvider.
 */
package org.openzal.zal;

public class AuthProvider {
}
