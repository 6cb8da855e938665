/*
 * Stand-in for the host mail server's ZAL layer: the host's Config.
 */
package org.openzal.zal;

public class Config {
}
