/*
 * Stand-in for the host mail server's ZAL layer: the host's CustomAuth.
 */
package org.openzal.zal;

public abstract class CustomAuth {
}
