/*
 * Stand-in for the host mail server's ZAL layer: the host's OverridenSoapService.
 */
package org.openzal.zal.soap;

public interface OverridenSoapService {
}
