/*
 * Stand-in for the host mail server's ZAL layer: the host's Targetby.
 */
package org.openzal.zal;

public class Targetby {
}
