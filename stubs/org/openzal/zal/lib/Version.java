/*
 * Stand-in for the host mail server's ZAL layer: the host's Version.
 */
package org.openzal.zal.lib;

public class Version {
}
