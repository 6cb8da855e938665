/*
 * Stand-in for the host mail server's ZAL layer: the host's ZalBuildInfo.
 */
package org.openzal.zal;

public class ZalBuildInfo {
}
