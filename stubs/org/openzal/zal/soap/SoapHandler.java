/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapHandler.
 */
package org.openzal.zal.soap;

public interface SoapHandler {
}
