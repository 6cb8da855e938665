/*
 * Stand-in for the host mail server's ZAL layer: the host's InternalOverrideFactory.
 */
package org.openzal.zal;

public class InternalOverrideFactory {
}
