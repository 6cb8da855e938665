/*
 * Stand-in for the host mail server's ZAL layer: the host's ZalVersion.
 */
package org.openzal.zal;

public class ZalVersion {
}
