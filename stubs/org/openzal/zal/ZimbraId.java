/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraId.
 */
package org.openzal.zal;

public class ZimbraId {
}
