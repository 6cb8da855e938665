/*
 * Stand-in for the host mail server's ZAL layer: the host's JarUtils.
 */
package org.openzal.zal.tools;

public class JarUtils {
}
