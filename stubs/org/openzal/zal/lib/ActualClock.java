/*
 * Stand-in for the host mail server's ZAL layer: the host's ActualClock.
 */
package org.openzal.zal.lib;

public class ActualClock {
}
