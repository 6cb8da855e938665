/*
 * Stand-in for the host mail server's ZAL layer: the host's Zimbra.
 */
package org.openzal.zal.extension;

public class Zimbra {
}
