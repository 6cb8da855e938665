/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapService.
 */
package org.openzal.zal.soap;

public interface SoapService {
}
