/*
 * Stand-in for the host mail server's ZAL layer: the host's Utils.
 */
package org.openzal.zal;

public class Utils {
}
