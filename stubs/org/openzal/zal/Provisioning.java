/*
 * Stand-in for the host mail server's ZAL layer: the host's Provisioning.
 */
package org.openzal.zal;

public class Provisioning {
}
