/*
 * Stand-in for the host mail server's ZAL layer: the host's OverridenSoapHandler.
 */
package org.openzal.zal.soap;

public interface OverridenSoapHandler {
}
