/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraContext.
 */
package org.openzal.zal.soap;

public class ZimbraContext {
}
