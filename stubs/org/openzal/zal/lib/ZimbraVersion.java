/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraVersion.
 */
package org.openzal.zal.lib;

public class ZimbraVersion {
}
