/*
 * Stand-in for the host mail server's ZAL layer: the host's ProvisioningImp.
 */
package org.openzal.zal;

public class ProvisioningImp {
}
