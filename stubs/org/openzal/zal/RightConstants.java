/*
 * Stand-in for the host mail server's ZAL layer: the host's RightConstants.
 */
package org.openzal.zal;

public class RightConstants {
}
