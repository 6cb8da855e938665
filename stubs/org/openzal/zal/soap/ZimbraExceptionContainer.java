/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimbraExceptionContainer.
 */
package org.openzal.zal.soap;

public class ZimbraExceptionContainer {
}
