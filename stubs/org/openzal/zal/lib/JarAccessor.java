/*
 * Stand-in for the host mail server's ZAL layer: the host's JarAccessor.
 */
package org.openzal.zal.lib;

public class JarAccessor {
}
