/*
 * Stand-in for the host mail server's ZAL layer: the host's DistributionList.
 */
package org.openzal.zal;

public class DistributionList {
}
