/*
 * Stand-in for the host mail server's ZAL layer: the host's Identity.
 */
package org.openzal.zal;

public class Identity {
}
