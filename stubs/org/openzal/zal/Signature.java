/*
 * Stand-in for the host mail server's ZAL layer: the host's Signature.
 */
package org.openzal.zal;

public class Signature {
}
