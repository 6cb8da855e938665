/*
 * Stand-in for the host mail server's ZAL layer: the host's Clock.
 */
package org.openzal.zal.lib;

public interface Clock extends com.tordara.jalretia.lib.clock.Clock {
}
