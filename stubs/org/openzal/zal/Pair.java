/*
 * Stand-in for the host mail server's ZAL layer: the host's Pair.
 */
package org.openzal.zal;

public class Pair<F, S> {
}
