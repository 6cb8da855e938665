/*
 * Stand-in for the host mail server's ZAL layer: the host's SoapServiceManager.
 */
package org.openzal.zal.soap;

public class SoapServiceManager {
}
