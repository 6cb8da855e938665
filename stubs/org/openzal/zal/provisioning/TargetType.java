/*
 * Stand-in for the host mail server's ZAL layer: the host's TargetType.
 */
package org.openzal.zal.provisioning;

public class TargetType {
}
