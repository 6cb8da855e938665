/*
 * Stand-in for the host mail server's ZAL layer: the host's XMPPComponent.
 */
package org.openzal.zal;

public class XMPPComponent {
}
