/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapTransport.
 */
package org.openzal.zal.soap;

public class SoapTransport {
}
