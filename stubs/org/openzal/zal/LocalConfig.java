/*
 * Stand-in for the host mail server's ZAL layer: the host's LocalConfig.
 */
package org.openzal.zal;

public class LocalConfig {
}
