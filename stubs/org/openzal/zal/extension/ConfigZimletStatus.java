/*
 * Stand-in for the host mail server's ZAL layer: the host's ConfigZimletStatus.
 */
package org.openzal.zal.extension;

public class ConfigZimletStatus {
}
