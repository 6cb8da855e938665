/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapResponse.
 */
package org.openzal.zal.soap;

public class SoapResponse {
}
